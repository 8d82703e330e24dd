package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The video centre's pull-to-refresh list, backed by a VideoListAdapter3 (banner gallery, then
 * the app's videos in the chosen sort order).
 */
public class GameVideoList extends PullToRefreshView {
	private VideoListAdapter3 adapter;
	// a sort picked while a refresh ran: reload in that order once the refresh ends
	private boolean sortPending;

	public GameVideoList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAdapter();
	}

	private void setupAdapter() {
		// In edit mode adapter stays null, so the list must not be used there.
		if (!isInEditMode()) {
			adapter = new VideoListAdapter3(this);
			setAdapter(adapter);
		}
	}

	/**
	 * Sets the sort mode (1 newest, 2 most played, 3 most liked, 4 all) and reloads from page 0,
	 * after the refresh that runs, if any.
	 */
	public void setSortMode(int mode) {
		adapter.setSortMode(mode);
		// performPulling returns false while a refresh runs. The new sort is then applied from
		// stopPulling.
		sortPending = !performPulling(true);
	}

	@Override
	public void stopPulling() {
		super.stopPulling();
		// The refresh that just ended used the old sort, so one more runs in the new order.
		if (sortPending) {
			sortPending = false;
			performPulling(true);
		}
	}

	public void resume() {
		adapter.onResume();
	}

	public void pause() {
		adapter.onPause();
	}

	/**
	 * A touch that starts on the banner gallery belongs to the gallery, so the list may only be
	 * pulled from a touch that starts below it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// This is only checked on ACTION_DOWN, so the decision holds for the whole gesture. Y
			// is measured from the list's top.
			adapter.updateCanPullRefresh(ev.getY() - adapter.getListView().getTop());
		}
		return super.onInterceptTouchEvent(ev);
	}

}
