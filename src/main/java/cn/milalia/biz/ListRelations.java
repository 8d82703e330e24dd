/*
 * Fetches user info from userInfoUrl on a SafeThread, for either the signed-in user or another
 * user. Both the requester's id (myid) and the profile owner's id (userid) are sent. The
 * response's "result" entry goes to the callback with status 1, or the throwable goes with status
 * 0 via onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ListRelations extends SafeThread {
        
        final Handler.Callback callback;
        final String userId;

        ListRelations(String name, Handler.Callback callback, String userId) {
            super(name);
            this.callback = callback;
            this.userId = userId;
        }
        
        @Override
        protected void runTask() throws IOException  {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            String myId = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("myid", myId);
            // A null userId means the caller's own profile: with myId "42" and userId null, both
            // myid and userid become "42".
            String herId = userId != null ? userId : myId;
            parameters.put("userid", herId);
            
            HashMap<String, Object> response = MilaLiaApi.post(MilaLiaApi.userInfoUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, response.get("result"), callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
