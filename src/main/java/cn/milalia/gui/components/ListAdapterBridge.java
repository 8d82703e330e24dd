/*
 * Exposes a BaseListAdapter as an Android BaseAdapter by forwarding count, items, ids, view types
 * and views to it unchanged. This makes it usable wherever a standard adapter is expected. It
 * keeps no state besides the wrapped adapter.
 */
package cn.milalia.gui.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ListAdapterBridge extends BaseAdapter {

	private BaseListAdapter adapter;

	public ListAdapterBridge(BaseListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}
}
