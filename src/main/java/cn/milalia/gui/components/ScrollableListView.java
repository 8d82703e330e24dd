/*
 * A ListView drawn with a transparent cache hint, an empty selector and no dividers, which hooks
 * the scrollbar offset computation to pass each computed vertical offset to a ScrollStateTracker
 * built over this list.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollableListView extends ListView implements Scrollable {
	boolean atTop;

	public ScrollableListView(Context context) {
		super(context);
		initView(context);
	}
	
	public ScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public ScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context) {
		setCacheColorHint(Color.TRANSPARENT);
		setSelector(new ColorDrawable());
		setDividerHeight(0);
		
		scrollListener = new ScrollStateTracker(this);
	}

	public boolean isAtTop() {
		return atTop;
	}
	
	private cn.milalia.gui.components.OnScrollListener scrollListener;
	
	/**
	 * 借助滚动偏移量的计算来感知ListView滚动位置的变化，
	 * 并将新的偏移量通知给滚动监听器。
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		int offset = super.computeVerticalScrollOffset();
		// The listener is null until initView runs, so any offset computed during the superclass
		// constructor is returned without being reported.
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, 0, offset, 0, 0);
		}
		return offset;
	}
}
