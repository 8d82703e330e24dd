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
		// -1 is the "yes" button; cancel just closes the page.
		if(which == -1) {
			owner.activity.startActivity(intent);
		}
		owner.finish();
	}
	
}
