/*
 * SMS SDK event handler that binds the verified number to the account after verification. It reads
 * country and phone from the event data and calls MilaLiaApi.bindPhone with a BindPhoneCallback
 * that carries that phone and a fresh progress dialog.
 */
package cn.milalia.gui;

import android.app.Dialog;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.SmsSdkWrapper;
import cn.milalia.gui.components.ProgressDialogs;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/* 验证码事件监听器，验证完毕后绑定手机号 */
class SmsSendListener extends SmsSdkWrapper.SmsEventHandler {
	
	final ProfileConfigActivity owner; // 宿主对象
	
	SmsSendListener(ProfileConfigActivity owner) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		this.owner = owner;
	}

	@Override
	public void onAfterEvent(int event, int result, Object data) {
		// Only the result code is checked, not the event type. -1 is taken as success, and any
		// other result does nothing.
		if (result == -1) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) data;
			String country = (String) map.get("country"); // 国家代码 
			String phone = (String) map.get("phone"); // 手机号码
			
			Dialog dialog = ProgressDialogs.createDialog(owner.activity);
			ProgressDialogHandler h = new BindPhoneCallback(this, owner.activity, phone);
			h.setDialog(dialog);
			MilaLiaApi.bindPhone(country, phone, h);
		}
	}
	
}
