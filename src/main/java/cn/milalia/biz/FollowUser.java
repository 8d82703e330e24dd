/*
 * Posts a follow request to MilaLiaApi.followUrl on a SafeThread. The stored user id from
 * UserPrefs is sent as fromId and the constructor's toId as the target. The callback gets status 1
 * with no payload on success, or status 0 with the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class FollowUser extends SafeThread {
        
        final Handler.Callback callback;
        final String toId;

        FollowUser(String name, Handler.Callback callback, String toId) {
            super(name);
            this.callback = callback;
            this.toId = toId;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            // Read when the task runs, not when it is constructed.
            String fromId = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("fromId", fromId);
            parameters.put("toId", toId);
            
            MilaLiaApi.post(MilaLiaApi.followUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
