/*
 * Carries the share text through the submit request started from the upload text. It then hands
 * the reply and that text to onUploadResult, which starts the upload.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

class ShareTextCallback extends ProgressDialogHandler {
	
	final String shareText;
	final SharePanel panel;

	ShareTextCallback(SharePanel panel, Context context,
			String shareText) {
		super(context);
		this.panel = panel;
		this.shareText = shareText;
	}

	@Override
	public void onSuccess(Object data) {
		panel.onUploadResult(data, shareText);
	}
	
}
