/*
 * Dialog button handler for the video page. Only the positive button re-enables MilaLiaApi and
 * starts playback; any other button does nothing.
 */
package cn.milalia.gui;

import android.content.DialogInterface;

import cn.milalia.biz.MilaLiaApi;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final VideoDetailsPage owner;
	
	ConfirmClickListener(VideoDetailsPage owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			MilaLiaApi.setEnabled(true);
			owner.playVideo();
		}
	}
	
}
