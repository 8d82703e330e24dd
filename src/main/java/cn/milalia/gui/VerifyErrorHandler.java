/*
 * Handler callback posted by PhoneVerifyCallback when a number is already registered. It reaches
 * the profile page through the verifier's owner and shows the srec_error_desc_422 toast.
 */
package cn.milalia.gui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.framework.utils.ResourceUtil;

/* 显示手机号被注册了的错误消息 */
class VerifyErrorHandler implements Handler.Callback {
	
	final PhoneVerifyCallback parent;
	
	VerifyErrorHandler(PhoneVerifyCallback parent) {
		this.parent = parent;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// 提示错误消息(手机号被注册了)
		int resId = ResourceUtil.getStringResId(parent.owner.activity, "srec_error_desc_422");
		Toast.makeText(parent.owner.activity, resId, Toast.LENGTH_SHORT).show();
		return false;
	}
	
}
