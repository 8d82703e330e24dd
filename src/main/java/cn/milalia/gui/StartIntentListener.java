/*
 * Dialog button handler that starts the stored intent from the video page's activity, but only
 * when the positive button is pressed.
 */
package cn.milalia.gui;

import android.content.DialogInterface;
import android.content.Intent;

class StartIntentListener implements DialogInterface.OnClickListener {
	
	final VideoDetailsPage owner;
	final Intent intent;
	
	StartIntentListener(VideoDetailsPage owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			owner.activity.startActivity(intent);
		}
	}
	
}
