/*
 * Receives the app info reply requested when the panel opens. It passes the map to bindContent,
 * which attaches the click handlers and fills in the share text.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.HashMap;

class ShareInfoCallback extends ProgressDialogHandler {

	final SharePanel panel;

	ShareInfoCallback(SharePanel panel, Context context) {
		super(context);
		this.panel = panel;
	}

	@Override
	public void onSuccess(Object data) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> appInfo = (HashMap<String, Object>) data;
		panel.bindContent(appInfo);
	}
	
}
