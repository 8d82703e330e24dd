package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

/**
 * After a share-triggered submission, stores the result first so videoUrl is set, then starts the
 * share.
 */
class ShareToPlatformCallback extends ProgressDialogHandler {
	
	final String shareText;
	final int wrapperType;
	final String shareType;
	final SharePanel panel;

	ShareToPlatformCallback(SharePanel panel,
			Context context, String shareText, 
			int wrapperType, String shareType) {
		super(context);
		this.panel = panel;
		this.shareText = shareText;
		this.wrapperType = wrapperType;
		this.shareType = shareType;
	}

	@Override
	public void onSuccess(Object data) {
		// onUploadResult has already started the upload (or asked about mobile data).
		panel.onUploadResult(data, shareText);
		panel.sendShare(wrapperType, shareType, shareText);
	}
	
}
