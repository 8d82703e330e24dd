/*
 * First step of the avatar change. When the image upload succeeds, it takes the avatar URL from
 * the result map and sends it to MilaLiaApi.updateAvatar with an AvatarRefreshCallback that shares
 * the same progress dialog. When the upload fails, it logs the error, dismisses the dialog if it
 * is still showing and shows the srec_upload_avatar_failed toast.
 */
package cn.milalia.gui;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

/* 上传头像回调 */
class AvatarUploadCallback extends ProgressDialogHandler {
	
	final ProfileConfigActivity owner; // 宿主对象
	final Dialog dialog;
	
	AvatarUploadCallback(ProfileConfigActivity owner, Context context, Dialog dialog) {
		super(context);
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public void onSuccess(Object result) {
		// 头像上传成功，更新服务器上的头像
		@SuppressWarnings("unchecked")
		HashMap<String, Object> userInfo = (HashMap<String, Object>) result;
		String avatarUrl = (String) userInfo.get("avatar");
		ProgressDialogHandler callback = new AvatarRefreshCallback(this, owner.activity);
		callback.setDialog(dialog);
		// A failure of this second request reports its own message key, separate from the
		// upload-failure toast in onError.
		callback.setErrorMessage("srec_update_avatar_failed");
		MilaLiaApi.updateAvatar(avatarUrl, callback);
	}
	
	@Override
	public void onError(Throwable t) {
		ErrorLogger.logError(t);
		
		// 提示失败
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		int resId = ResourceUtil.getStringResId(owner.activity, "srec_upload_avatar_failed");
		Toast.makeText(owner.activity, resId, Toast.LENGTH_SHORT).show();
	}
	
}
