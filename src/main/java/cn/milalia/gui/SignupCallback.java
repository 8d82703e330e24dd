/*
 * Finishes sign-up the same way: on success the activity gets a map with status 200 and closes, so
 * registering also leaves the screen.
 */
package cn.milalia.gui;

import android.content.Context;

import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;

class SignupCallback extends ProgressDialogHandler {
	
	final SigninActivity signupActivity;

	SignupCallback(SigninActivity signupActivity, Context ctx) {
		super(ctx);
		this.signupActivity = signupActivity;
	}

	@Override
	public void onSuccess(Object data) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("status", 200);
		signupActivity.setResult(result);
		signupActivity.finish();
	}

}
