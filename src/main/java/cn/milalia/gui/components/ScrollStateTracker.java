/*
 * Sets the list's atTop flag only when both the new and old vertical offsets are zero or less.
 */
package cn.milalia.gui.components;

class ScrollStateTracker implements OnScrollListener {

	final ScrollableListView listView;
	
	ScrollStateTracker(ScrollableListView listView) {
		this.listView = listView;
	}
	
	@Override
	public void onScrollChanged(Scrollable view, int l, int t, int oldl, int oldt) {
		listView.atTop = t <= 0 && oldt <= 0;
	}

}
