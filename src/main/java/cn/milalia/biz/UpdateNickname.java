/*
 * Posts the stored user's new nickname to nicknameUrl on a SafeThread and then updates two local
 * copies of it. After post returns, UserPrefs gets the nickname both as its own entry and inside
 * the cached signed-in user map. The callback then gets status 1 with no payload, or status 0 with
 * the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class UpdateNickname extends SafeThread {
        
        final Handler.Callback callback;
        final String nickname;

        UpdateNickname(String name, Handler.Callback callback, String nickname) {
            super(name);
            this.callback = callback;
            this.nickname = nickname;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            parameters.put("nickname", nickname);
            
            MilaLiaApi.post(MilaLiaApi.nicknameUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            // Persist nickname
            UserPrefs.getInstance(MilaLiaApi.appContext).setNickname(nickname);
            // Read-modify-write of the whole cached user map: other fields are kept and only
            // "nickname" is replaced before it is stored again.
            HashMap<String, Object> user = UserPrefs.getInstance(MilaLiaApi.appContext).getSignInUser();
            user.put("nickname", nickname);
            UserPrefs.getInstance(MilaLiaApi.appContext).setSignInUser(user);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
