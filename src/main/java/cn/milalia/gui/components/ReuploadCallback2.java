/*
 * Handles the reply to a reupload confirmed in the reupload prompt. On success it stores the new
 * upload URL and vid on the panel's current video, saves that record and runs the network check
 * that leads to a fresh upload. On failure it resets the panel's upload button.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

class ReuploadCallback2 extends ProgressDialogHandler {
	
	/**
	 * The panel is reached through this listener's handler, because the callback keeps no panel
	 * reference of its own.
	 */
	final ReuploadClickListener2 clickListener;

	ReuploadCallback2(ReuploadClickListener2 l, Context context) {
		super(context);
		this.clickListener = l;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		// A key missing from the reply map stores null in the record.
		HashMap<String, String> res = (HashMap<String, String>) data;
		clickListener.handler.panel.videoInfo.uploadUrl = res.get("uploadUrl");
		clickListener.handler.panel.videoInfo.vid = res.get("vid");
		// Saved before checkNetworkAndUpload so the record already holds the new upload URL that
		// startUpload reads.
		clickListener.handler.panel.videoInfo.addOrUpdate(clickListener.handler.panel.context);
		clickListener.handler.panel.checkNetworkAndUpload();
	}

	/**
	 * Shows the failure toast and resets the upload state, on failure only: after success it
	 * would undo the retry that just started.
	 */
	@Override
	public void onError(Throwable t) {
		super.onError(t);
		int id = ResourceUtil.getStringRes(clickListener.handler.panel.context, "srec_upload_failed");
		Toast.makeText(clickListener.handler.panel.context, id, Toast.LENGTH_SHORT).show();
		clickListener.handler.panel.uploading = false;
		int uploadVideo = ResourceUtil.getStringRes(clickListener.handler.panel.context, "srec_upload_video");
		clickListener.handler.panel.uploadText.setText(uploadVideo);
	}
	
}
