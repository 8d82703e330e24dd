/*
 * Background task that posts the appkey, duid, stored userid, current password and new password to
 * the change-password URL. After the post returns, it saves the new password locally and
 * dispatches result 1 with no data. onError dispatches 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ChangePasswordTask extends SafeThread {
	
	final Handler.Callback callback;
	final String password;
	final String newPassword;
	
	ChangePasswordTask(String name, String password, String newPassword, Handler.Callback callback) {
		super(name);
		this.password = password;
		this.newPassword = newPassword;
		this.callback = callback;
	}

	@Override
	protected void runTask() throws IOException {
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("appkey", MilaLiaApi.appKey);
		String duid = MilaLiaApi.getDuid();
		requestData.put("duid", duid);
		String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
		requestData.put("userid", userid);
		requestData.put("password", password);
		requestData.put("newpassword", newPassword);
		
		MilaLiaApi.post(MilaLiaApi.changePasswordUrl(), requestData, duid, MilaLiaApi.getToken(), false);
		
		UserPrefs prefs = UserPrefs.getInstance(MilaLiaApi.appContext);
		// This line is reached only after post returns without throwing, so a failed request
		// leaves the stored password unchanged.
		prefs.setPassword(newPassword);
		
		MilaLiaApi.dispatchResult(1, null, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
