/*
 * Sends removeId and the stored user id to unfollowUrl on a SafeThread. On success the callback
 * gets status 1 with no payload, since the response is discarded. onError gives it status 0 with
 * the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class RemoveFollower extends SafeThread {
        
        final String removeId;
        final Handler.Callback callback;

        /**
         * Parameter order differs from FollowUser: removeId comes before the callback here.
         */
        RemoveFollower(String name, String removeId, Handler.Callback callback) {
            super(name);
            this.removeId = removeId;
            this.callback = callback;
        }
        
        @Override
        protected void runTask() throws IOException  {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            parameters.put("removeid", removeId);
            
            MilaLiaApi.post(MilaLiaApi.unfollowUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
