/*
 * Receives the result map of a page opened for result and passes it unchanged to the adapter's
 * onProfileChanged.
 */
package cn.milalia.gui.components;

import cn.milalia.framework.FakeActivity;

import java.util.HashMap;

class ItemsResultCallback extends FakeActivity {

	final VideoListAdapter2 adapter;

	ItemsResultCallback(VideoListAdapter2 listAdapter) {
		super();
		adapter = listAdapter;
	}

	@Override
	public void onResult(HashMap<String, Object> result) {
		adapter.onProfileChanged(result);
	}

}
