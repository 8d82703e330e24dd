/*
 * Posts the app key, device id, signed-in user id and current time to the record-event address on
 * its own thread, then passes 1 to the callback, or 0 with the throwable on any failure.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reports that a recording started (/event/record).
 */
final class ApiRequestTask extends SafeThread {

	final Handler.Callback callback;

	ApiRequestTask(String name, Handler.Callback callback) {
		super(name);
		this.callback = callback;
	}

	@Override
	protected void runTask() throws IOException {
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("appkey", MilaLiaApi.appKey);
		String duid = MilaLiaApi.getDuid();
		requestData.put("duid", duid);
		// Null when no user is signed in; the map then carries a null userid.
		requestData.put("userid", UserPrefs.getInstance(MilaLiaApi.appContext).getUserid());
		requestData.put("timestamp", System.currentTimeMillis());

		MilaLiaApi.post(MilaLiaApi.recordEventUrl(), requestData, duid, MilaLiaApi.getToken(), false);

		MilaLiaApi.dispatchResult(1, null, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
