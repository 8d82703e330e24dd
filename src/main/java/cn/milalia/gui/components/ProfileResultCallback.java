/*
 * Receives the result map of a page opened for result and passes it to handleRefreshResult, which
 * refreshes only when changed is true.
 */
package cn.milalia.gui.components;

import cn.milalia.framework.FakeActivity;

import java.util.HashMap;

class ProfileResultCallback extends FakeActivity {
		
	final VideoListAdapter3 adapter;

	ProfileResultCallback(VideoListAdapter3 listAdapter) {
		super();
		adapter = listAdapter;
	}

	@Override
	public void onResult(HashMap<String, Object> result) {
		adapter.handleRefreshResult(result);
	}

}
