/*
 * Success handler for the nickname update started in ProfileConfigActivity.saveNickname: it sets
 * resultType to 2, so onFinish reports a change, and shows the srec_nickname_changed toast.
 */
package cn.milalia.gui;

import android.content.Context;
import android.widget.Toast;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

/* 修改用户昵称回调 */
class NicknameSaveCallback extends ProgressDialogHandler {
	
	final ProfileConfigActivity owner; // 宿主对象
	
	NicknameSaveCallback(ProfileConfigActivity owner, Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	public void onSuccess(Object result) {
		owner.resultType = 2;
		// 提示成功
		int resId = ResourceUtil.getStringResId(owner.activity, "srec_nickname_changed");
		Toast.makeText(owner.activity, resId, Toast.LENGTH_SHORT).show();
	}

}
