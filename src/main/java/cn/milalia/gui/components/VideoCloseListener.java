/*
 * Handles a dialog's answer for a video view: the positive button dismisses the dialog, shows
 * loading and plays segment 3, while any other button calls the view's close listener if one is
 * set.
 */
package cn.milalia.gui.components;

import android.content.DialogInterface;

import cn.milalia.framework.utils.ErrorLogger;

class VideoCloseListener implements DialogInterface.OnClickListener {

	final SimpleVideoView videoView;
	
	VideoCloseListener(SimpleVideoView videoView) {
		this.videoView = videoView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			videoView.controller.showLoading();
			try {
				videoView.playSegment(3);
			} catch (Throwable t) {
				// On failure the loading indicator is hidden again and the error is logged, not
				// thrown.
				videoView.controller.hideLoading();
				ErrorLogger.log(t);
			}
		} else if (videoView.closeListener != null) {
			videoView.closeListener.onClose(videoView);
		}
	}

}
