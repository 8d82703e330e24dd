/*
 * Signs a user in. runTask gets the duid and token, posts the nickname and password to the login
 * endpoint, and stores the returned session in UserPrefs. It then dispatches the user map with
 * status 1. Throwables passed to onError are dispatched with status 0.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class SigninTask extends SafeThread {
	final Handler.Callback callback;
	final String nickname;
	final String password;

	SigninTask(String name, Handler.Callback callback, String nickname, String password) {
		super(name);
		this.callback = callback;
		this.nickname = nickname;
		this.password = password;
	}

	@Override
	protected void runTask() throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", MilaLiaApi.appKey);

		String duid = MilaLiaApi.getDuid();
		req.put("duid", duid);

		req.put("nickname", nickname);
		req.put("password", password);

		String url = MilaLiaApi.loginUrl();
		String token = MilaLiaApi.getToken();
		HashMap<String, Object> resp = MilaLiaApi.post(url, req, duid, token, false);
		HashMap<String, Object> res = (HashMap<String, Object>) resp.get("result");

		// The authtoken is stored here, and buildHeaders adds it to every later request. The login
		// password is kept in UserPrefs along with the user map.
		UserPrefs.getInstance(MilaLiaApi.appContext).setAuthToken((String) res.get("authtoken"));
		HashMap<String, Object> user = (HashMap<String, Object>) res.get("user");
		UserPrefs.getInstance(MilaLiaApi.appContext).setUserid((String) user.get("id"));
		UserPrefs.getInstance(MilaLiaApi.appContext).setNickname(nickname);
		UserPrefs.getInstance(MilaLiaApi.appContext).setPassword(password);
		UserPrefs.getInstance(MilaLiaApi.appContext).setSignInUser(user);

		MilaLiaApi.dispatchResult(1, user, callback);
	}

	@Override
	protected void onError(Throwable t) {
		MilaLiaApi.dispatchResult(0, t, callback);
	}
}
