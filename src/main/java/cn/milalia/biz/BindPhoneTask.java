/*
 * Background task that posts the appkey, duid, stored userid, country and phone to the bind-phone
 * URL. On success it writes the new phone into the saved signed-in user and dispatches result 1
 * with no data to the callback. onError dispatches 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class BindPhoneTask extends SafeThread {

	final Handler.Callback callback;
	final String country;
	final String phone;
	
	BindPhoneTask(String name, String country, String phone, Handler.Callback callback) {
		super(name);
		this.country = country;
		this.phone = phone;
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
		requestData.put("country", country);
		requestData.put("phone", phone);
		
		// If post throws, the lines below never run, so the locally stored phone only changes
		// after the server call returns.
		MilaLiaApi.post(MilaLiaApi.bindPhoneUrl(), requestData, duid, MilaLiaApi.getToken(), false);
		
		// 更新本地信息
		UserPrefs prefs = UserPrefs.getInstance(MilaLiaApi.appContext);
		// The whole signed-in user map is read, edited and written back, so its other entries are
		// kept.
		HashMap<String, Object> userInfo = prefs.getSignInUser();
		userInfo.put("phone", phone);
		prefs.setSignInUser(userInfo);
		
		MilaLiaApi.dispatchResult(1, null, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
