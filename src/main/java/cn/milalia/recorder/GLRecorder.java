/*
 * Recorder for an app that draws with its own GLSurfaceView, created once per view by
 * SrecGLSurfaceView rather than held as a singleton. The inherited start, stop, pause, resume and
 * setPath are final no-ops, so control goes through startRecorder, stopRecorder, pauseRecorder and
 * resumeRecorder, which reach the base versions. Frames captured by the attached GLFrameRenderer
 * are flipped into RGB_565 bitmaps for the profile, share and video-center handlers. Listeners
 * passed in are wrapped in a GLStateListener.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.graphics.Bitmap;

import cn.milalia.MilaLia;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class GLRecorder extends Recorder {

	private GLFrameRenderer frameRenderer;
	HashMap<String, String> attrData;
	long lastStartTime;
	String text;

	public GLRecorder(Context context, String appKey) {
		super(context, appKey);
	}

	/**
	 * Copies the frame under its lock with the position reset to 0 around the read, then flips the
	 * rows into an RGB_565 bitmap of the renderer's size. Bitmap creation and the pixel copy share
	 * one try: a failed creation returns null, and a failed copy returns a blank bitmap. Example:
	 * width 3 gives 6-byte rows, so 18 bytes are read from offsets 12, 6 and then 0.
	 */
	final Bitmap convertFrame(ByteBuffer frame) {
		Bitmap bitmap = null;
		if (frame != null) {
			byte[] bytes;
			synchronized (frame) {
				bytes = new byte[frame.limit()];
				((Buffer) frame).position(0);
				frame.get(bytes);
				((Buffer) frame).position(0);
			}
			try {
				// rows are copied bottom-up to flip the GL frame vertically (RGB_565, 2 bytes per pixel)
				ByteBuffer buf = ByteBuffer.allocate(bytes.length);
				int rowSize = frameRenderer.getFrameWidth() * 2;
				for (int row = bytes.length - rowSize; row >= 0; row -= rowSize) {
					buf.put(bytes, row, rowSize);
				}
				((Buffer) buf).position(0);
				try {
					bitmap = Bitmap.createBitmap(frameRenderer.getFrameWidth(),
							frameRenderer.getFrameHeight(), Bitmap.Config.RGB_565);
					bitmap.copyPixelsFromBuffer(buf);
				} catch (Throwable t) {
					ErrorLogger.logError(t);
				}
			} catch (Throwable t) {
				ErrorLogger.logError(t);
			}
		}
		return bitmap;
	}

	private void startAudioCapture() {
		setChannelCount(1);
		setSampleRate(44100);
		new GLAudioRecordThread(this).start();
	}

	/**
	 * Rebuilds the device-based codec choice and hands it to both pipelines, skipping the initSDK
	 * call made by getEncoderConfig.
	 */
	final void initEncoder() {
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.attach(this, false);
		applyEncoderConfig(collector);
	}

	final void setFrameRenderer(GLFrameRenderer frameRenderer) {
		this.frameRenderer = frameRenderer;
	}

	public void addCustomAttr(String key, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}

	public void clearCache() {
		MilaLia.clearCache();
	}

	/**
	 * Called from the base constructor, and tags the SDK with "gl".
	 */
	@Override
	public CodecSelector getEncoderConfig() {
		MilaLia.initSDK(getContext(), appKey, "gl");
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.attach(this, false);
		return collector;
	}

	/**
	 * The inherited pause does nothing. pauseRecorder reaches the base pause, which acts only from
	 * STARTED.
	 */
	@Override
	public final void pause() {}

	public void pauseRecorder() {
		super.pause();
	}

	@Override
	public final void resume() {}

	public void resumeRecorder() {
		super.resume();
	}

	@Override
	public void setBitRate(int bitRate) {
		UserPrefs.getInstance(getContext()).setEncoderDefaultBitRate(bitRate);
	}

	public void setDebuggable() {
		MilaLiaApi.enableDebug();
	}

	/**
	 * The caller's listener is wrapped, so state changes reach it through GLStateListener.
	 */
	@Override
	public void setOnRecorderStateListener(OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new GLStateListener(this, listener));
	}

	@Override
	public final void setPath(String path) {}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {}

	public void showProfile() {
		frameRenderer.onFrameCapture(new GLProfileHandler(this));
	}

	public void showShare() {
		frameRenderer.onFrameCapture(new GLShareHandler(this));
	}

	public void showVideoCenter() {
		frameRenderer.onFrameCapture(new GLVideoCenterHandler(this));
	}

	/**
	 * The inherited start does nothing, and startRecorder is the entry point.
	 */
	@Override
	public final void start() {}

	/**
	 * Same sequence as the other recorders, plus a fixed frame rate of 25 before the base start.
	 * The call is ignored unless the state is STOPPED.
	 */
	public void startRecorder() {
		if (getState() == Recorder.STATE_STOPPED) {
			invert();
			int bitRate = UserPrefs.getInstance(getContext()).getEncoderBitRate();
			if (bitRate <= 0) {
				bitRate = UserPrefs.getInstance(getContext()).getEncoderDefaultBitRate();
			}
			super.setBitRate(bitRate);
			setFrameRate(25);
			String folder = ResourceUtil.getCachePath(getContext(), "videoes");
			super.setPath(new File(folder, System.currentTimeMillis() + ".mp4").getAbsolutePath());
			startAudioCapture();
			super.start();
			MilaLiaApi.startRecord(null);
		}
	}

	@Override
	public final void stop() {}

	/**
	 * Within 4000 ms of lastStartTime, only a toast handler is posted. Otherwise the base stop
	 * runs.
	 */
	public void stopRecorder() {
		if (System.currentTimeMillis() - lastStartTime < 4 * 1000) {
			MessageDispatcher.sendEmptyMessage(1, new GLDurationToastHandler(this));
		} else {
			super.stop();
		}
	}
}
