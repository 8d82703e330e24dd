/*
 * Finishes sign-in: when the request succeeds, the activity gets a result map holding status 200
 * and closes. Only success is overridden here.
 */
package cn.milalia.gui;

import android.content.Context;

import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;

class SigninCallback extends ProgressDialogHandler {
	
	final SigninActivity signinActivity;

	SigninCallback(SigninActivity signinActivity, Context ctx) {
		super(ctx);
		this.signinActivity = signinActivity;
	}

	@Override
	public void onSuccess(Object data) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("status", 200);
		signinActivity.setResult(result);
		signinActivity.finish();
	}

}
