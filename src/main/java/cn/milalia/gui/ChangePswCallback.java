/*
 * Completion handler for the password change request. On success it shows a confirmation toast,
 * hands the owner a result map whose "type" is 3, and closes the screen.
 */
package cn.milalia.gui;

import android.content.Context;
import android.widget.Toast;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

class ChangePswCallback extends ProgressDialogHandler {
	
	final ChangePswActivity owner;
	
	ChangePswCallback(ChangePswActivity owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		int id = ResourceUtil.getStringRes(owner.activity, "srec_password_changed");
		Toast.makeText(owner.activity, id, Toast.LENGTH_SHORT).show();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("type", 3);
		owner.setResult(res);
		owner.finish();
	}
	
}
