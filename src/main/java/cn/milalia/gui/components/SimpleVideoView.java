/*
 * Builds a video view from a centered SurfaceView driven by SrecPlayer, with an
 * SrecVideoController overlay whose buttons call back into handleMessage with codes 1 to 6. The
 * caller supplies per-quality statuses and URIs. play() then picks a starting quality from the
 * network type, and playSegment falls back to a lower quality whose status is 1 before preparing
 * the player. A quality switch saves the position, re-prepares the new URI and seeks back in
 * onPrepared.
 */
package cn.milalia.gui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

import cn.milalia.framework.utils.DeviceInfo;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

public class SimpleVideoView extends RelativeLayout
                             implements MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnPreparedListener,
                                        Handler.Callback,
                                        SrecPlayer.OnProgressChangeListener {
	private SrecPlayer player;
	SrecVideoController controller;
	private SurfaceView surfaceView;
	/**
	 * Holds a status for each quality index 0 to 3, where 1 means playable; setStatuses always
	 * puts 1 in the fourth slot. It must be set before play or playSegment.
	 */
	private int[] statuses;
	/**
	 * Indexed the same way as statuses and read for whichever quality the controller currently
	 * holds.
	 */
	private Uri[] uris;
	private OnFullScreenListener fullScreenListener;
	OnCloseListener closeListener;
	private boolean stopped;
	/**
	 * The playback position to restore after a quality switch; 0 means onPrepared does no seek.
	 */
	private int savedPosition;

	public SimpleVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public SimpleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public SimpleVideoView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		setBackgroundColor(Color.BLACK);
		
		if (!isInEditMode()) {
			surfaceView = new SurfaceView(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
												   LayoutParams.MATCH_PARENT);
			params.addRule(CENTER_IN_PARENT);
			addView(surfaceView, params);
			
			player = new SrecPlayer(context);
			player.setSurfaceView(surfaceView);
			player.setPreparedListener(this);
			player.setProgressListener(this);
			player.setCompletionListener(this);
			
			controller = new SrecVideoController(context);
			// Each controller callback carries the code handleMessage switches on: 1 close, 2
			// quality change, 3 play/pause, 4 and 6 full screen on and off, 5 seek.
			controller.setBackCallback(1, this);
			controller.setQualityCallback(2, this);
			controller.setPlayCallback(3, this);
			controller.setFullScreenCallback(4, 6, this);
			controller.setProgressCallback(5, this);
			addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	public void setStopped() {
		stopped = true;
	}
	
	public void setAllStatuses(int status) {
		setStatuses(status, status, status);
	}
	
	public void setVideoSize(int width, int height) {
		player.fitVideoSize(width, height);
		LayoutParams params = (LayoutParams) controller.getLayoutParams();
		// The controller is stretched to the full width but given the requested height, while the
		// surface is fitted to both.
		params.width = LayoutParams.MATCH_PARENT;
		params.height = height;
		controller.setLayoutParams(params);
	}
	
	public void setStatuses(int low, int medium, int high) {
		statuses = new int[]{low, medium, high, 1};
	}
	
	public void setErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		player.setErrorListener(onErrorListener);
	}
	
	public void setVideoUri(Uri uri) {
		setVideoUris(uri, uri, uri, uri);
	}
	
	public void setVideoUris(Uri low, Uri medium, Uri high, Uri act) {
		uris = new Uri[]{low, medium, high, act};
	}
	
	public void setCloseListener(OnCloseListener onCloseListener) {
		closeListener = onCloseListener;
	}
	
	public void setFullScreenListener(OnFullScreenListener onFullScreenListener) {
		fullScreenListener = onFullScreenListener;
	}
	
	public void setTitle(String title) {
		controller.setTitle(title);
	}
	
	public void setControllerShown(boolean shown) {
		controller.setFullScreenVisible(shown);
	}
	
	public void play() {
		// A stopped view always plays the original file (quality 3) and skips the quality
		// counting.
		if (stopped) {
			controller.showLoading();
			try {
				playSegment(3);
			} catch (Throwable t) {
				controller.hideLoading();
				ErrorLogger.log(t);
			}
		} else {
			// Hides the fluency option for every quality whose status is not 1 and counts the
			// rest; for example, {1,0,0,1} leaves 2.
			int effectiveCount = statuses.length;
			for (int i = 0; i < statuses.length; i++) {
				if (statuses[i] != 1) {
					controller.hideFluencyItem(i);
					effectiveCount--;
				}
			}
			
			// When only the original slot is playable (for example, {2,2,2,1} gives 1), a
			// non-cancelable dialog is shown and both of its buttons go to VideoCloseListener.
			if (effectiveCount <= 1) {
				VideoCloseListener dialogListener = new VideoCloseListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(ResourceUtil.getStringRes(getContext(), "srec_video_processing"));
				builder.setPositiveButton(ResourceUtil.getStringRes(getContext(), "srec_yes"), dialogListener);
				builder.setNegativeButton(ResourceUtil.getStringRes(getContext(), "srec_cancel"), dialogListener);
				builder.setCancelable(false);
				builder.show();
			} else {
				controller.setFluencyVisible(true);
				controller.showLoading();
				try {
					String connType = DeviceInfo.getInstance(getContext()).getNetworkType();
					// Any network type other than ethernet or wifi starts at quality 0, while
					// those two start at 2; playSegment may still step down from either.
					if (!"ethernet".equals(connType) && !"wifi".equals(connType)) {
						playSegment(0);
					} else {
						playSegment(2);
					}
				} catch (Throwable t) {
					controller.hideLoading();
					ErrorLogger.log(t);
				}
			}
		}
	}
	
	/*
	 * 分别用0，1，2，3来表示流畅、标准、高清、原画（实体视频文件）四种格式
	 */
	public void playSegment(int quality) throws IOException {
		// Walks down from the selected quality to the first lower index with status 1. For
		// example, selecting 2 with {1,3,3,1} checks 1 and then picks 0. If the walk passes below
		// 0, the selected quality and its status are restored.
		controller.selectQuality(quality);
		int status = getCurrentStatus();
		
		if (status != 1) {
			int lowerQuality = controller.getQuality();
			while (status != 1) {
				lowerQuality--;
				if (lowerQuality >= 0) {
					status = statuses[lowerQuality];
				} else {
					lowerQuality = controller.getQuality();
					status = getCurrentStatus();
					break;
				}
			}
			controller.selectQuality(lowerQuality);
		}
		
		if (status != 1) {
			// A status outside 0..5 is shown with the message for status 0, and the controls are
			// locked instead of playing.
			if (status > 5 || status < 0) {
				status = 0;
			}
			controller.lockControls();
			controller.setMessage(ResourceUtil.getStringRes(getContext(), "srec_video_status_" + status));
			controller.hideLoading();
		} else {
			player.setDataSource(getCurrentUri());
			player.prepare();
		}
	}

	public void postPlayPause() {
		// Goes through MessageDispatcher with code 3, the same play/pause path the controller's
		// play button uses.
		MessageDispatcher.sendEmptyMessage(3, this);
	}
	
	public void release() {
		try {
			player.stop();
			player.release();
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}

	public Uri getCurrentUri() {
		return uris[controller.getQuality()];
	}
	
	public int getCurrentStatus() {
		return statuses[controller.getQuality()];
	}
	
	public void triggerClose() {
		controller.triggerClose();
	}
	
	@Override
	public void onProgressChange(int progress) {
		controller.updateProgress(progress);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (closeListener != null) {
				closeListener.onClose(this);
			}
			break;
		case 3:
			try {
				// A pause request made during preparation is stored, so SrecPlayer.onPrepared does
				// not start playback.
				if (player.isPreparing()) {
					player.setStartPaused();
					controller.showPlayIcon();
				} else if (player.isPlaying()) {
					player.pause();
					controller.showPlayIcon();
				} else {
					player.start();
					controller.showPauseIcon();
				}
			} catch (Throwable t) {
				ErrorLogger.log(t);
			}
			break;
		case 2:
			try {
				controller.showLoading();
				// The position is read before stop and reset. It stays 0 if the player was still
				// preparing or had been released, so no seek follows.
				savedPosition = player.getPosition();
				player.stop();
				player.reset();
				player.setDataSource(getCurrentUri());
				player.prepare();
			} catch (Throwable t) {
				ErrorLogger.log(t);
			}
			break;
		case 5:
			try {
				player.seekTo(msg.arg1);
			} catch (Throwable t) {
				ErrorLogger.log(t);
			}
			break;
		case 6:
			if (fullScreenListener != null) {
				fullScreenListener.onToView(this);
				controller.setFullScreenState(false);
			}
			break;
		case 4:
			if (fullScreenListener != null) {
				fullScreenListener.onFullScreen(this);
				controller.setFullScreenState(true);
			}
			break;
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp.isPlaying()) {
			mp.pause();
		}
		controller.showPlayIcon();
		// Rewinds to the start and resets the progress bar so the next play begins at zero.
		mp.seekTo(0);
		controller.updateProgress(0);
		controller.performClick();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		controller.hideLoading();
		if (savedPosition != 0) {
			mp.seekTo(savedPosition);
			savedPosition = 0;
		}
		controller.setProgressAndDuration(mp.getCurrentPosition(), mp.getDuration());
		// Fits the surface to this view's current size once the video dimensions are known.
		player.fitVideoSize(getWidth(), getHeight());
	}
}
