/*
 * Base for a page inside a PullToRefreshView: it keeps the view and the view's context, subclasses
 * supply the header, scroll target and refresh hooks, and refresh() starts a pull on that view.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

public abstract class RefreshablePage {
	private Context context;
	private PullToRefreshView view;

	public RefreshablePage(PullToRefreshView view) {
		this.context = view.getContext();
		this.view = view;
	}
	public Context getContext() {
		return context;
	}
	
	public abstract Scrollable getScrollable();
	
	public abstract View createHeaderView();
	public abstract void onRefresh();
	public void onRefreshComplete() {}
	public abstract void onPullProgress(int progress);
	public abstract boolean isScrolledToTop();
	
	protected PullToRefreshView getRefreshView() {
		return view;
	}
	
	public void refresh() {
		view.performPulling(true);
	}
}
