/*
 * Toast texts are looked up by resource name on the owning panel's context. The success report
 * sends a video id taken from the panel's videoUrl, the platform's user id, the platformId given
 * at construction and the share content as text.
 */
package cn.milalia.gui.components;

import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareSdkWrapper.PlatformActionCallback;
import cn.milalia.biz.ShareSdkWrapper.PlatformWrapper;
import cn.milalia.biz.ShareSdkWrapper.ShareParamsWrapper;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

/**
 * Shows a toast for each share outcome and, on success, reports the share to MilaLiaApi.
 */
class ShareResultCallback extends PlatformActionCallback {

	final SharePanel owner;
	final ShareParamsWrapper shareContent;
	final int platformId;
	
	ShareResultCallback(SharePanel owner, ShareParamsWrapper shareContent, int platformId) {
		this.owner = owner;
		this.shareContent = shareContent;
		this.platformId = platformId;
	}
	
	@Override
	public void onComplete(PlatformWrapper platform, int action, HashMap<String,Object> res) {
		int resId = ResourceUtil.getStringRes(owner.context, "srec_share_success");
		Toast.makeText(owner.context, resId, Toast.LENGTH_SHORT).show();
		try {
			String srecid = null;
			// The id is the text after the last slash, so a/b/xyz gives xyz; an empty URL or one
			// with no slash sends null.
			if (!TextUtils.isEmpty(owner.videoUrl)) {
				int p = owner.videoUrl.lastIndexOf('/');
				if (p > -1) {
					srecid = owner.videoUrl.substring(p + 1);
				}
			}
			MilaLiaApi.afterShared(srecid, platform.getDb().getUserId(), platformId, shareContent.toString(), null);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}
	
	@Override
	public void onError(PlatformWrapper platform, int action, Throwable t) {
		ErrorLogger.log(t);
		int resId = ResourceUtil.getStringRes(owner.context, "srec_share_failed");
		Toast.makeText(owner.context, resId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCancel(PlatformWrapper platform, int action) {
		int resId = ResourceUtil.getStringRes(owner.context, "srec_share_cancel");
		Toast.makeText(owner.context, resId, Toast.LENGTH_SHORT).show();
	}
}
