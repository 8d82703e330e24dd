/*
 * Carries the chosen platform and the share text through the submit request made when a share
 * button is pressed with no link yet. On success it records the reply and then shares the returned
 * link to that platform.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

class ShareToPlatformCallback extends ProgressDialogHandler {
	
	final String shareText;
	final int platformId;
	final String platformName;
	final SharePanel panel;

	ShareToPlatformCallback(SharePanel panel,
			Context context, String shareText, 
			int platformId, String platformName) {
		super(context);
		this.panel = panel;
		this.shareText = shareText;
		this.platformId = platformId;
		this.platformName = platformName;
	}

	@Override
	public void onSuccess(Object data) {
		// onUploadResult has already started the upload (or asked about mobile data).
		panel.onUploadResult(data, shareText);
		panel.sendShare(platformId, platformName, shareText);
	}
	
}
