/*
 * Handles the sign-in that MainActivity starts. Success builds the main layout. An error opens
 * SigninActivity with the same background, and its result returns to MainActivity.onResult.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

class InitCallback extends ProgressDialogHandler {
	
	final MainActivity owner;
	
	InitCallback(MainActivity owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		owner.initLayout();
	}
	
	@Override
	public void onError(Throwable t) {
		// 接口错误，再登录一次
		SigninActivity signin = new SigninActivity();
		signin.setBackground(owner.background);
		signin.showForResult(owner.activity, null, owner);
	}
	
}
