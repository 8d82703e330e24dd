/*
 * Only the positive button acts here, and it starts the upload directly with no second network
 * check. Cancel leaves the panel state unchanged.
 */
package cn.milalia.gui.components;

import android.content.DialogInterface;

import cn.milalia.biz.MilaLiaApi;

class WifiWarningListener implements DialogInterface.OnClickListener {
	
	final SharePanel panel;

	WifiWarningListener(SharePanel panel) {
		this.panel = panel;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			MilaLiaApi.setEnabled(true);
			panel.startUpload();
		}
	}
	
}
