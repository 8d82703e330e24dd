/*
 * Runs when SharePanel.onUploadError meets an UploadOffsetNotFoundException and posts message 1
 * here. It shows a prompt asking whether to upload again, and one ReuploadClickListener2 handles
 * both buttons.
 */
package cn.milalia.gui.components;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import cn.milalia.framework.utils.ResourceUtil;

class ReuploadHandler implements Handler.Callback {
	
	final SharePanel panel;

	ReuploadHandler(SharePanel panel) {
		this.panel = panel;
	}

	public boolean handleMessage(Message msg) {
		ReuploadClickListener2 lsn = new ReuploadClickListener2(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(panel.context);
		int id = ResourceUtil.getStringRes(panel.context, "srec_need_to_reupload");
		builder.setMessage(id);
		int y = ResourceUtil.getStringRes(panel.context, "srec_yes");
		builder.setPositiveButton(y, lsn);
		int cn = ResourceUtil.getStringRes(panel.context, "srec_cancel");
		builder.setNegativeButton(cn, lsn);
		// Not cancelable, so the prompt closes only through one of its two buttons, and the
		// listener handles both.
		builder.setCancelable(false);
		builder.show();
		return false;
	}
	
}
