/*
 * Success handler for the MilaLiaApi.bindPhone call started by SmsSendListener: it keeps the
 * number it was built with and shows it in the owner's phoneText using the srec_bine_phone_x
 * format.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

/* 手机号绑定回调 */
class BindPhoneCallback extends ProgressDialogHandler {
	
	final SmsSendListener parent;
	final String phone;
	
	BindPhoneCallback(SmsSendListener parent, Context context, String phone) {
		super(context);
		this.parent = parent;
		this.phone = phone;
	}

	@Override
	public void onSuccess(Object result) {
		int resId = ResourceUtil.getStringResId(parent.owner.activity, "srec_bine_phone_x");
		String t = parent.owner.activity.getString(resId, phone);
		parent.owner.phoneText.setText(t);
	}

}
