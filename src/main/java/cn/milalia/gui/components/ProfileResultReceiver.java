/*
 * Passes whatever result map arrives at onResult straight to MyProfileAdapter.onUserChanged, so
 * the adapter can react to what the opened page returned.
 */
package cn.milalia.gui.components;

import cn.milalia.framework.FakeActivity;

import java.util.HashMap;

class ProfileResultReceiver extends FakeActivity {

    final MyProfileAdapter host;

    ProfileResultReceiver(MyProfileAdapter profileAdapter) {
        this.host = profileAdapter;
    }

    @Override
    public void onResult(HashMap<String, Object> data) {
        this.host.onUserChanged(data);
    }
}
