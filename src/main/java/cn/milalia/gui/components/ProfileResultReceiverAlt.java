/*
 * Forwards each result map it receives to MyProfileAdapter.onUserChanged, just as
 * ProfileResultReceiver does.
 */
package cn.milalia.gui.components;

import cn.milalia.framework.FakeActivity;

import java.util.HashMap;

class ProfileResultReceiverAlt extends FakeActivity {
    final MyProfileAdapter host;

    ProfileResultReceiverAlt(MyProfileAdapter profileAdapter) {
        this.host = profileAdapter;
    }

    @Override
    public void onResult(HashMap<String, Object> data) {
        this.host.onUserChanged(data);
    }
}
