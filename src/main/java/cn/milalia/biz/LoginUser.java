/*
 * Posts a nickname and password to signupUrl on a SafeThread, then stores the returned user
 * locally. The response's "result" map must hold a "user" map whose "id" is a String. That id, the
 * nickname, the password and the whole user map are written to UserPrefs before the callback gets
 * the user map with status 1. onError sends status 0 and the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class LoginUser extends SafeThread {
        
        final String nickname;
        final String password;
        final Handler.Callback callback;

        LoginUser(String name, String nickname, String password,
                Handler.Callback callback) {
            super(name);
            this.nickname = nickname;
            this.password = password;
            this.callback = callback;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            parameters.put("nickname", nickname);
            parameters.put("password", password);
            
            HashMap<String, Object> result = MilaLiaApi.post(MilaLiaApi.signupUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            // If "result" or "user" is missing, this line throws NullPointerException, so nothing
            // is persisted and status 1 is never dispatched.
            HashMap<String, Object> user = (HashMap<String, Object>)((HashMap<String, Object>)result.get("result")).get("user");
            // Persist user information
            UserPrefs.getInstance(MilaLiaApi.appContext).setUserid((String)user.get("id"));
            UserPrefs.getInstance(MilaLiaApi.appContext).setNickname(nickname);
            UserPrefs.getInstance(MilaLiaApi.appContext).setPassword(password);
            UserPrefs.getInstance(MilaLiaApi.appContext).setSignInUser(user);
            MilaLiaApi.dispatchResult(1, user, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
