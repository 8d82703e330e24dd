/*
 * Receives the result map of a page opened for result and passes it to the adapter's
 * refreshIfChanged.
 */
package cn.milalia.gui.components;

import cn.milalia.framework.FakeActivity;

import java.util.HashMap;

class PageResultCallback extends FakeActivity {
	
	final VideoListAdapter adapter;

	PageResultCallback(VideoListAdapter listAdapter) {
		super();
		adapter = listAdapter;
	}

	@Override
	public void onResult(HashMap<String, Object> result) {
		adapter.refreshIfChanged(result);
	}

}
