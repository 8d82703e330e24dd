/*
 * Background task that reads the API URL and write token from the polyv config and calls
 * uploadVideoFile with the local file's length, title and "mp4" to obtain a vid. It then submits
 * the video info with that vid. The map returned by submitVideoInfo, extended with uploadUrl and
 * vid, is dispatched as result 1. onError dispatches 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.utils.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

final class SubmitVideoTask extends SafeThread {

	final String filePath;
	final String title;
	final HashMap params;
	final Handler.Callback callback;
	
	SubmitVideoTask(String name, Handler.Callback callback, String path, String title, HashMap params) {
		super(name);
		this.callback = callback;
		this.filePath = path;
		this.title = title;
		this.params = params;
	}
	
	@Override
	protected void runTask() throws IOException {
		// 上传到polyv，取得vid后提交视频信息
		
		HashMap<String, String> polyvConfig = MilaLiaApi.getPolyvConfig();
		String apiUrl = polyvConfig.get("polyvApi_files");
		ErrorLogger.debug("submitVideo                url: " + apiUrl);
		
		String writeToken = polyvConfig.get("writetoken");
		// Only the file's length is passed here. File.length() gives 0 for a missing file.
		String vid = MilaLiaApi.uploadVideoFile(apiUrl, new File(filePath).length(), writeToken, title, null, "mp4");
		ErrorLogger.debug("submitVideo                vid: " + vid);
		// This is plain concatenation, so any separator between the API URL and the vid must
		// already be in the configured value.
		String uploadUrl = apiUrl + vid;
		HashMap<String, Object> data = MilaLiaApi.submitVideoInfo(filePath, title, params, vid);
		data.put("uploadUrl", uploadUrl);
		data.put("vid", vid);
		MilaLiaApi.dispatchResult(1, data, callback);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
