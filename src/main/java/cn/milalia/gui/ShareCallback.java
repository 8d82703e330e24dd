/*
 * Result handler for a share made through ShareSdkWrapper from the video page. Cancel and error
 * show toasts, and errors are logged too. Completion reports the share to MilaLiaApi.afterShared
 * and then shows a success toast.
 */
package cn.milalia.gui;

import android.widget.Toast;

import cn.milalia.biz.ShareSdkWrapper;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.biz.MilaLiaApi;

import java.util.HashMap;

class ShareCallback extends ShareSdkWrapper.PlatformActionCallback {
	
	final VideoDetailsPage owner;
	final ShareSdkWrapper.ShareParamsWrapper shareData;
	final ShareSdkWrapper shareHelper;
	
	ShareCallback(VideoDetailsPage owner, ShareSdkWrapper.ShareParamsWrapper shareData, ShareSdkWrapper shareHelper) {
		this.owner = owner;
		this.shareData = shareData;
		this.shareHelper = shareHelper;
	}
	
	@Override
	public void onCancel(ShareSdkWrapper.PlatformWrapper platform, int action) {
		int id = ResourceUtil.getStringRes(owner.activity, "srec_share_cancel");
		Toast.makeText(owner.activity, id, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onError(ShareSdkWrapper.PlatformWrapper platform, int action, Throwable t) {
		ErrorLogger.logError(t);
		int id = ResourceUtil.getStringRes(owner.activity, "srec_share_failed");
		Toast.makeText(owner.activity, id, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onComplete(ShareSdkWrapper.PlatformWrapper platform, int action, HashMap<String, Object> res) {
		// Sends the video id, the platform user id, the platform's numeric id and the share
		// parameters as a string. A failure here is only logged, so the success toast still shows.
		try {
			String uid = platform.getDb().getUserId();
			String shareParams = shareData.toString();
			int pi = shareHelper.platformNameToId(platform.getName());
			MilaLiaApi.afterShared(owner.iVideoId, uid, pi, shareParams, null);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
		
		int id = ResourceUtil.getStringRes(owner.activity, "srec_share_success");
		Toast.makeText(owner.activity, id, Toast.LENGTH_SHORT).show();
	}
	
}
