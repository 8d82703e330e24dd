/*
 * SimpleVideoView subclass that, after the base class handles preparation, lets the owning
 * VideoPlayerActivity choose the screen orientation from the video's size.
 */
package cn.milalia.gui;

import android.content.Context;
import android.media.MediaPlayer;

import cn.milalia.gui.components.SimpleVideoView;

/* 视频播放器 */
class VideoPlayerView extends SimpleVideoView {
	
	final VideoPlayerActivity owner; // 宿主界面
	
	VideoPlayerView(VideoPlayerActivity owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		super.onPrepared(mp);
		owner.adjustOrientation(mp); 
	}
	
}
