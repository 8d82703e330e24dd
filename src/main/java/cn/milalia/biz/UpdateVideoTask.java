/*
 * Background task that gets a new vid the same way as a new submission. It uses the polyv config's
 * API URL and write token and calls uploadVideoFile with the file length, title and "mp4". It then
 * links that vid to the existing videoId through updatePolyvInfo. A new map holding only uploadUrl
 * and vid is dispatched as result 1, and onError dispatches 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.utils.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

final class UpdateVideoTask extends SafeThread {

	final String filePath;
	final String title;
	final String videoId;
	final Handler.Callback callback;
	
	UpdateVideoTask(String name, Handler.Callback callback, String path, String title, String videoId) {
		super(name);
		this.callback = callback;
		this.filePath = path;
		this.title = title;
		this.videoId = videoId;
	}
	
	@Override
	protected void runTask() throws IOException {
		// 上传到polyv，取得vid
		
		HashMap<String, String> polyvConfig = MilaLiaApi.getPolyvConfig();
		String apiUrl = polyvConfig.get("polyvApi_files");
		ErrorLogger.debug("updateVid                url: " + apiUrl);
		
		String writeToken = polyvConfig.get("writetoken");
		String vid = MilaLiaApi.uploadVideoFile(apiUrl, new File(filePath).length(), writeToken, title, null, "mp4");
		ErrorLogger.debug("updateVid                vid: " + vid);
		// This is plain concatenation, so any separator has to come from the configured API URL.
		String uploadUrl = apiUrl + vid;
		MilaLiaApi.updatePolyvInfo(videoId, vid);
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("uploadUrl", uploadUrl);
		data.put("vid", vid);
		MilaLiaApi.dispatchResult(1, data, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
