/*
 * Applies one page of videos returned by the server to a VideoListAdapter3 and stops the
 * pull-to-refresh animation when the request finishes. The reply map must hold an Integer
 * pageindex, an Integer total and, optionally, a list of item maps.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.ArrayList;
import java.util.HashMap;

class PageLoadCallback2 extends ProgressDialogHandler {
	
	final VideoListAdapter3 adapter;

	PageLoadCallback2(VideoListAdapter3 listAdapter, Context context) {
		super(context);
		adapter = listAdapter;
	}

	public void onSuccess(Object data) {
		HashMap<String, Object> result = (HashMap<String, Object>) data;
		int requestPageIndex = ((Integer) result.get("pageindex")).intValue();
		// Only the reply for the page the adapter is waiting for is applied. Example: pageIndex 2
		// and a reply for page 2 append its items and move pageIndex to 3; a later reply for page
		// 2 is then ignored. Page 0 first clears the old items, and a null list counts as empty.
		if (requestPageIndex == adapter.pageIndex) {

			if (requestPageIndex == 0) {
				adapter.items.clear();
			}

			adapter.pageIndex = requestPageIndex + 1;
			adapter.totalCount = ((Integer) result.get("total")).intValue();

			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
					.get("list");
			if (list == null) {
				list = new ArrayList<HashMap<String,Object>>();
			}
			adapter.items.addAll(list);
			adapter.refreshList();
		}
	}

	@Override
	public void onFinish() {
		adapter.getRefreshView().stopPulling();
	}
}
