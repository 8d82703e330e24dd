/*
 * Dialog listener that closes the owning player page on any button; onError uses it when no other
 * player can open the failed video.
 */
package cn.milalia.gui;

import android.content.DialogInterface;

/* 点击确定则关闭当前页 */
class VideoExitClickListener implements DialogInterface.OnClickListener {
	
	final VideoPlayerActivity owner; // 宿主对象
	
	VideoExitClickListener(VideoPlayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.finish();
	}
	
}
