/*
 * Hosts a ScrollableListView in a pull-to-refresh page, with this page as the list's data source
 * through ListAdapterBridge. ListScrollListener reads the package fields flinging,
 * stopScrollListener and adapter directly and reports positions back through onScrolled.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

public abstract class ScrollableListPage extends BaseListAdapter {

	ScrollableListView listView;
	ListAdapterBridge adapter;
	boolean flinging;
	OnListStopScrollListener stopScrollListener;

	public ScrollableListPage(PullToRefreshView view) {
		super(view);
		// The list must exist before the scroll listener and adapter are attached. createListView
		// can be overridden, but it runs during construction, before subclass fields are set.
		listView = createListView(getContext());
		listView.setOnScrollListener(new ListScrollListener(this));
		adapter = new ListAdapterBridge(this);
		listView.setAdapter(adapter);
	}

	protected ScrollableListView createListView(Context context) {
		return new ScrollableListView(context);
	}

	public void setDivider(Drawable divider) {
		listView.setDivider(divider);
	}
	
	public void setDividerHeight(int divider) {
		listView.setDividerHeight(divider);
	}
	
	public void onScrolled(Scrollable view, 
                        int firstVisibleItem,
                        int visibleItemCount,
                        int totalItemCount) {}
	
	@Override
	public Scrollable getScrollable() {
		return listView;
	}
	
	public ListView getListView() {
		return listView;
	}
	
	@Override
	public boolean isScrolledToTop() {
		// Set by ScrollStateTracker from the list's scroll offsets.
		return listView.isAtTop();
	}

	@Override
	public void refresh() {
		super.refresh();
		// After the pull starts, rows are redrawn at once from the current data.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only redraws the rows, without a refresh.
	 */
	final void refreshList() {
		adapter.notifyDataSetChanged();
	}
}
