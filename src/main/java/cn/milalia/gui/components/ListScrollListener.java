/*
 * Forwards list scroll events to a ScrollableListPage and keeps the latest visible range so it can
 * be reported when scrolling stops.
 */
package cn.milalia.gui.components;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {

	private int firstVisibleItem;
	private int visibleItemCount;
	final ScrollableListPage owner;
	
	ListScrollListener(ScrollableListPage owner) {
		this.owner = owner;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		owner.onScrolled(owner.listView, firstVisibleItem, 
				visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// True only during a fling; any other state clears it.
		owner.flinging = scrollState == SCROLL_STATE_FLING;
		if (scrollState == SCROLL_STATE_IDLE) {
			// When scrolling settles, a stop listener, if set, gets the range from the last
			// onScroll; otherwise the rows are just redrawn.
			if (owner.stopScrollListener != null) {
				owner.stopScrollListener.onListStopScrolling(firstVisibleItem, visibleItemCount);
			} else if (owner.adapter != null) {
				owner.adapter.notifyDataSetChanged();
			}
		}
	}

}
