/*
 * A pull-to-refresh view whose adapter is a MyProfileAdapter built outside edit mode; refresh
 * clears that adapter's video list.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;

public class SrecMyProfileView extends PullToRefreshView {
	private MyProfileAdapter refresher;

	public SrecMyProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupRefresher(context);
	}

	public SrecMyProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupRefresher(context);
	}
	
	private void setupRefresher(Context context) {
		if (!isInEditMode()) {
			// refresh needs this adapter, so it works only on a view built outside edit mode.
			refresher = new MyProfileAdapter(this);
			setAdapter(refresher);
		}
	}
	
	public void refresh() {
		refresher.clearVideoList();
	}
}
