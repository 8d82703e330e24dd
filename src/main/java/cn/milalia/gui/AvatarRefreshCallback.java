/*
 * Second step of the avatar change, run when the server accepts the new avatar URL: it sets the
 * owner's resultType to 1 and reloads avatarView from the avatar stored for the signed-in user in
 * UserPrefs, falling back to the default user icon.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

/* 上传头像，更新头像地址回调 */
class AvatarRefreshCallback extends ProgressDialogHandler {
	
	final AvatarUploadCallback parent;
	
	AvatarRefreshCallback(AvatarUploadCallback parent, Context context) {
		super(context);
		this.parent = parent;
	}
	
	@Override
	public void onSuccess(Object result) {
		parent.owner.resultType = 1;
		
		// 更新头像
		HashMap<String, Object> user = UserPrefs.getInstance(parent.owner.activity).getSignInUser();
		int defaultImg = ResourceUtil.getDrawableResId(parent.owner.activity, "srec_default_user_icon");
		parent.owner.avatarView.loadImage((String) user.get("avatar"), defaultImg);
	}
	
}
