package cn.milalia.gui;

import android.content.DialogInterface;
import android.content.Intent;

/* 点击“是”则使用其他播放器播放，然后关闭当前页 */
class VideoOpenClickListener implements DialogInterface.OnClickListener {
	
	final VideoPlayerActivity owner; // 宿主对象
	final Intent intent;
	
	VideoOpenClickListener(VideoPlayerActivity owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The "yes" button opens the other player; cancel just closes the page.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			owner.activity.startActivity(intent);
		}
		owner.finish();
	}
	
}
