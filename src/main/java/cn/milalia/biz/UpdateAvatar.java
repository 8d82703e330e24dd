/*
 * Posts the stored user's new avatar value to avatarUrl on a SafeThread, then mirrors the change
 * locally. The cached signed-in user map is read, given the new "avatar" value and written back to
 * UserPrefs only after post returns, so a failed request leaves the cached profile untouched. The
 * callback then gets status 1 with no payload, or status 0 with the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class UpdateAvatar extends SafeThread {

    final String avatar;
    final Handler.Callback callback;

    UpdateAvatar(String name, String avatar, Handler.Callback callback) {
        super(name);
        this.avatar = avatar;
        this.callback = callback;
    }
    
    @Override
    protected void runTask() throws IOException {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("appkey", MilaLiaApi.appKey);
        String duid = MilaLiaApi.getDuid();
        parameters.put("duid", duid);
        String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
        parameters.put("userid", userid);
        parameters.put("avatar", avatar);
        
        MilaLiaApi.post(MilaLiaApi.avatarUrl(), parameters, duid, MilaLiaApi.getToken(), false);
        // Persist avatar
        HashMap<String, Object> user = UserPrefs.getInstance(MilaLiaApi.appContext).getSignInUser();
        user.put("avatar", avatar);
        UserPrefs.getInstance(MilaLiaApi.appContext).setSignInUser(user);
        MilaLiaApi.dispatchResult(1, null, callback);
    }

    @Override
    protected void onError(Throwable e) {
        MilaLiaApi.dispatchResult(0, e, callback);
    }
    
}
