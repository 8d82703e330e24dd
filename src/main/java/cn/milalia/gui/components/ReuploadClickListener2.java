/*
 * Answers the reupload prompt. The positive button asks MilaLiaApi.updateVideo to register the
 * video again from its path, text and id, and ReuploadCallback2 carries on from the reply. Any
 * other button shows the upload-failed toast and resets the panel.
 */
package cn.milalia.gui.components;

import android.content.DialogInterface;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;

class ReuploadClickListener2 implements DialogInterface.OnClickListener {
	
	final ReuploadHandler handler;

	ReuploadClickListener2(ReuploadHandler h) {
		this.handler = h;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			ReuploadCallback2 hi = new ReuploadCallback2(this, handler.panel.context);
			MilaLiaApi.updateVideo(handler.panel.videoInfo.path, handler.panel.videoInfo.text, 
					handler.panel.videoInfo.videoId, hi);
		} else {
			int id = ResourceUtil.getStringRes(handler.panel.context, "srec_upload_failed");
			Toast.makeText(handler.panel.context, id, Toast.LENGTH_SHORT).show();
			handler.panel.uploading = false;
			int uploadVideo = ResourceUtil.getStringRes(handler.panel.context, "srec_upload_video");
			handler.panel.uploadText.setText(uploadVideo);
		}
	}
	
}
