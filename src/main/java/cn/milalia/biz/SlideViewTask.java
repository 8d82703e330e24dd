/*
 * Background task that posts the appkey, duid and slide id to the slide-view URL. It dispatches
 * result 1 with no data once the post returns, and onError dispatches 0 with the throwable. The
 * response body is ignored.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class SlideViewTask extends SafeThread {
	
	final Handler.Callback callback;
	final String slideId;
	
	SlideViewTask(String name, String slideId, Handler.Callback callback) {
		super(name);
		this.slideId = slideId;
		this.callback = callback;
	}

	@Override
	protected void runTask() throws IOException {
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("appkey", MilaLiaApi.appKey);
		String duid = MilaLiaApi.getDuid();
		requestData.put("duid", duid);
		requestData.put("slideid", slideId);
		
		MilaLiaApi.post(MilaLiaApi.slideViewUrl(), requestData, duid, MilaLiaApi.getToken(), false);
		
		MilaLiaApi.dispatchResult(1, null, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
