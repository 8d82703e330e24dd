/*
 * Gives a refreshable page the data methods of a list adapter; subclasses provide rows, count, ids
 * and items, and by default every row has the single view type 0.
 */
package cn.milalia.gui.components;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListAdapter extends RefreshablePage {

	public BaseListAdapter(PullToRefreshView container) {
		super(container);
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	public abstract int getCount();

	public abstract long getItemId(int position);
	
	public abstract Object getItem(int position);
	
	public int getViewTypeCount() {
		return 1;
	}
	public int getItemViewType(int position) {
		return 0;
	}

}
