/*
 * Pre-send hook for the SMS verification page. Before a code goes out, it asks MilaLiaApi whether
 * the number is already registered. For a registered number it posts a VerifyErrorHandler and
 * returns true.
 */
package cn.milalia.gui;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.SmsSdkWrapper;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;

/* 发送验证码前检查手机号是否已被注册 */
class PhoneVerifyCallback extends SmsSdkWrapper.SendMessageHandlerProxy {
	
	final ProfileConfigActivity owner; // 宿主对象
	
	PhoneVerifyCallback(ProfileConfigActivity owner) throws ClassNotFoundException {
		this.owner = owner;
	}
	
	// 返回true则不继续发送验证码，当手机号码被注册了，则不需要接着发送验证码了
	@Override
	public boolean shouldSendMessage(String country, String phone) {
		// 检查手机号是否被注册
		boolean registered;
		try {
			registered = MilaLiaApi.checkPhoneRegistered(phone);
		} catch(Throwable t) {
			ErrorLogger.logError(t);
			// A failed check counts as unregistered, so the code is still sent.
			registered = false;
		}
		if(registered) {
			// 如果已经注册则提示已被注册错误
			MessageDispatcher.post(1, new VerifyErrorHandler(this));
		}
		return registered;
	}
	
}
