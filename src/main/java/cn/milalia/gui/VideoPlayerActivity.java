/*
 * Full-screen player for one video URI. onCreate builds a VideoPlayerView without controls and
 * starts playback, and the view calls adjustOrientation once the media is prepared.
 * onConfigurationChanged resizes the video to the display when the orientation differs from the
 * one recorded at that point. A playback error raises a single non-cancelable dialog that offers
 * another installed player or just closing, and both paths end in finish through the listener
 * classes.
 */
package cn.milalia.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;

import cn.milalia.MilaLiaActivity;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.OnCloseListener;
import cn.milalia.gui.components.SimpleVideoView;

import java.util.List;

/**
 * 视频回放界面
 */
public class VideoPlayerActivity extends MilaLiaActivity implements MediaPlayer.OnErrorListener,
		OnCloseListener {
	
	private Uri videoUri;
	private SimpleVideoView videoView;
	/**
	 * Set after the first error dialog, so later errors are handled without another dialog.
	 */
	private boolean errorShown;
	/**
	 * Orientation seen when the media was prepared; onConfigurationChanged compares against it.
	 */
	private int orientation;
	
	/* 根据视频的宽高调整屏幕方向 */
	public void adjustOrientation(MediaPlayer mp) {
		int[] size = new int[2];
		size[0] = mp.getVideoWidth();
		size[1] = mp.getVideoHeight();
		orientation = this.getOrientation();
		// Example: a 1280x720 video on a portrait screen requests landscape, and a 720x1280 video
		// on a landscape screen requests portrait. Equal sides keep the current orientation.
		if(orientation == Configuration.ORIENTATION_PORTRAIT && size[0] > size[1]) {
			requestLandscapeOrientation();
		} else if(orientation == Configuration.ORIENTATION_LANDSCAPE && size[0] < size[1]) {
			requestPortraitOrientation();
		}
	}

	/**
	 * 设置视频地址
	 * @param uri 视频地址
	 */
	
	public void setVideoUri(Uri uri) {
		this.videoUri = uri;
	}

	@Override
	public void onClose(SimpleVideoView view) {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change away from the recorded orientation resizes the video to the new display
		// width and height.
		if(orientation != newConfig.orientation) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			videoView.setVideoSize(dm.widthPixels, dm.heightPixels);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// videoView初始化
		videoView = new VideoPlayerView(this, activity);
		videoView.setControllerShown(false);
		videoView.setStopped();
		videoView.setCloseListener(this);
		videoView.setErrorListener(this);
		activity.setContentView(videoView);
		
		// 开始播放
		videoView.setVideoUri(videoUri);
		videoView.setAllStatuses(1);
		videoView.play();
	}

	@Override
	public void onDestroy() {
		// The view's player is released before the base class tears the page down.
		videoView.release();
		super.onDestroy();
	}

	// 播放失败
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(!errorShown) {
			// 提示用户无法播放，是否使用其他播放器播放
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The fallback intent reuses the URI the view is playing, typed as video/mp4. The
			// yes/cancel dialog is offered only when some activity can handle that intent.
			i.setDataAndType(videoView.getCurrentUri(), "video/mp4");
			@SuppressWarnings("deprecation")
			List<ResolveInfo> ris = activity.getPackageManager().queryIntentActivities(i, 1);
			if(ris != null && ris.size() > 0) {
				DialogInterface.OnClickListener listener = new VideoOpenClickListener(this, i);
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				int resId = ResourceUtil.getStringResId(activity, "srec_faile_to_play_try_skip_out");
				ad.setMessage(resId);
				resId = ResourceUtil.getStringResId(activity, "srec_yes");
				ad.setPositiveButton(resId, listener);
				resId = ResourceUtil.getStringResId(activity, "srec_cancel");
				ad.setNegativeButton(resId, listener);
				ad.setCancelable(false);
				ad.show();
			} else {
				DialogInterface.OnClickListener listener = new VideoExitClickListener(this);
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				int resId = ResourceUtil.getStringResId(activity, "srec_faile_to_play");
				ad.setMessage(resId);
				resId = ResourceUtil.getStringResId(activity, "srec_ok");
				ad.setPositiveButton(resId, listener);
				ad.setCancelable(false);
				ad.show();
			}
			errorShown = true;
		}
		// Returning true tells MediaPlayer the error was handled, so its completion listener is
		// not called.
		return true;
	}

	@Override
	public void onPause() {
		// A playing video is paused with the page.
		if(videoView.isPlaying()) {
			videoView.postPlayPause();
		}
		super.onPause();
	}

}
