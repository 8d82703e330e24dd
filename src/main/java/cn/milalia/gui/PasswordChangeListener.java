/*
 * Dialog listener that, on the positive button, opens ChangePswActivity with the profile page's
 * background and makes the profile page its result target, so the page's onResult receives the
 * outcome.
 */
package cn.milalia.gui;

import android.content.DialogInterface;

/* 点击“是”切换到修改密码页面 */
class PasswordChangeListener implements DialogInterface.OnClickListener {
	
	final ProfileConfigActivity owner; // 宿主对象
	
	PasswordChangeListener(ProfileConfigActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other buttons do nothing.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			ChangePswActivity changePsw = new ChangePswActivity();
			changePsw.setBackground(owner.background);
			changePsw.showForResult(owner.activity, null, owner);
		}
	}
	
}
