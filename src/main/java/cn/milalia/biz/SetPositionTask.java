/*
 * Background task that posts the appkey, duid and position number to the banner URL. It dispatches
 * result 1 with the "result" entry of the returned map, or 0 with the throwable from onError.
 * Unlike the account tasks, it sends no userid.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class SetPositionTask extends SafeThread {
	
	final Handler.Callback callback;
	final int position;
	
	SetPositionTask(String name, int position, Handler.Callback callback) {
		super(name);
		this.position = position;
		this.callback = callback;
	}

	@Override
	protected void runTask() throws IOException {
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("appkey", MilaLiaApi.appKey);
		String duid = MilaLiaApi.getDuid();
		requestData.put("duid", duid);
		requestData.put("position", position);
		
		// 结果
		HashMap<String, Object> result = MilaLiaApi.post(MilaLiaApi.bannerUrl(), requestData, duid, MilaLiaApi.getToken(), false);
		
		// Whatever "result" holds is dispatched unchanged, including null when the key is absent.
		MilaLiaApi.dispatchResult(1, result.get("result"), callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
