/*
 * Wraps one MediaPlayer for a SurfaceView. prepare runs asynchronously, and onPrepared forwards to
 * the listener, starts progress polling through MessageDispatcher, and starts playback unless a
 * pause was requested meanwhile. Surface callbacks pause and detach the display when the surface
 * goes away, then reattach and resume when it returns. The released and preparing flags gate
 * surface handling and position reads.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.MessageDispatcher;

public class SrecPlayer implements
								MediaPlayer.OnPreparedListener,
								SurfaceHolder.Callback {
	MediaPlayer mediaPlayer;
	private MediaPlayer.OnPreparedListener preparedListener;
	/**
	 * Set when the surface is destroyed during playback, so that surfaceCreated resumes playback.
	 */
	private boolean resumeOnSurface;
	private SurfaceView surfaceView;
	private Context context;
	private Handler.Callback progressCallback;
	OnProgressChangeListener progressListener;
	boolean released;
	private boolean preparing;
	private boolean startPaused;
	
	public SrecPlayer(Context context) {
		this.context = context;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		progressCallback = new ProgressPollCallback(this);
	}
	
	public void prepare() {
		if (!mediaPlayer.isPlaying()) {
			// Clearing startPaused drops any pause request left over from an earlier preparation.
			preparing = true;
			startPaused = false;
			mediaPlayer.prepareAsync();
		}
	}
	
	public void seekTo(int pos) {
		boolean playing = false;
		// Playback is paused around the seek and resumed only if it was running.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playing = true;
		}
		mediaPlayer.seekTo(pos);
		if (playing) {
			mediaPlayer.start();
		}
	}
	
	public void fitVideoSize(int width, int height) {
		int[] videoSize = new int[]{mediaPlayer.getVideoWidth(),
				mediaPlayer.getVideoHeight()};
		int[] originSpace = new int[]{width, height};
		int[] size = BitmapUtils.fitSize(videoSize, originSpace);
		// The surface must sit in a RelativeLayout, and the video dimensions come from the
		// MediaPlayer, so they are only known after preparation.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		params.width = size[0];
		params.height = size[1];
		surfaceView.setLayoutParams(params);
	}
	
	public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mediaPlayer.setOnCompletionListener(listener);
	}
	
	public void setErrorListener(MediaPlayer.OnErrorListener listener) {
		mediaPlayer.setOnErrorListener(listener);
	}
	
	public void setPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}
	
	public void setDataSource(Uri uri) throws IOException {
		mediaPlayer.setDataSource(context, uri);
	}
	
	public void setSurfaceView(SurfaceView surfaceView) {
		// Moves the surface callback off any previous view so only the current one drives the
		// display.
		if (this.surfaceView != null) {
			this.surfaceView.getHolder().removeCallback(this);
		}
		
		this.surfaceView = surfaceView;
		surfaceView.getHolder().addCallback(this);
	}
	
	public void setProgressListener(OnProgressChangeListener listener) {
		progressListener = listener;
	}
	
	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public void start() {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			// Progress polling is queued only when playback actually starts here.
			MessageDispatcher.sendEmptyMessage(1, progressCallback);
		}
	}
	
	public void stop() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		mediaPlayer.stop();
	}
	
	public void reset() {
		mediaPlayer.reset();
	}
	
	public void release() {
		mediaPlayer.reset();
		mediaPlayer.release();
		// After release, the surface callbacks and getPosition no longer touch the MediaPlayer.
		released = true;
	}
	
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
	
	public void setStartPaused() {
		startPaused = true;
	}
	
	public boolean isPreparing() {
		return preparing;
	}
	
	public int getPosition() {
		// Returns 0 while preparing or after release; SimpleVideoView treats 0 as no position to
		// restore.
		if (released || preparing) {
			return 0;
		} else {
			return mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
		
		// The prepared listener has already run before playback starts, so it can seek first.
		MessageDispatcher.sendEmptyMessage(1, progressCallback);
		preparing = false;
		// A setStartPaused call during preparation leaves the player prepared but not started.
		if (!startPaused) {
			mp.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (released) {
			return;
		}
		mediaPlayer.setDisplay(holder);
		if (resumeOnSurface) {
			mediaPlayer.start();
		}
		resumeOnSurface = false;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!released) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				resumeOnSurface = true;
			}
			mediaPlayer.setDisplay(null);
		}
	}
	
	public interface OnProgressChangeListener {
		public void onProgressChange(int progress);
	}
}
