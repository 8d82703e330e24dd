/*
 * Singleton recorder for a Cocos2d-x game. It turns captured GL frames into bitmaps for the
 * profile, share and video-center screens. It also wraps the base Recorder's start and stop with a
 * preference-driven bit rate, a time-named mp4 in the cache folder and a mono 44100 Hz audio
 * thread. The surface view built by getCocos2dxGLSurfaceView installs the frame renderer that
 * feeds this instance. That renderer must be attached before convertFrame, setWinScale, setWinSize
 * or any show method runs, because each of them calls it.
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

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2DRecorder extends Recorder {

	/**
	 * Created by the first getInstance call, and the appKey of that call is the one kept.
	 */
	private static Cocos2DRecorder instance;

	Cocos2DFrameRenderer frameRenderer;
	HashMap<String, String> attrData;
	long lastStartTime;
	String text;

	private Cocos2DRecorder(Context context, String appKey) {
		super(context, appKey);
	}

	/**
	 * Copies the frame under its lock and resets the position to 0 before and after the read, so
	 * the producer finds the buffer unmoved. It then builds an RGB_565 bitmap of the renderer's
	 * frame size. It returns null for a null frame or a failed bitmap creation, and a blank bitmap
	 * when only the pixel copy fails. Example: width 4 gives 8-byte rows, so a 32-byte frame is
	 * read from offsets 24, 16, 8 and then 0.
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
				bitmap = Bitmap.createBitmap(frameRenderer.getFrameWidth(),
						frameRenderer.getFrameHeight(), Bitmap.Config.RGB_565);
				try {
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

	/**
	 * Creates the singleton with this appKey before the view exists, because the view later
	 * fetches it with getInstance(null).
	 */
	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView(String appKey) {
		return new SrecCocos2dxGLSurfaceView(getInstance(appKey).getContext());
	}

	/**
	 * The context comes from the running Cocos2dxActivity. A later call with another appKey
	 * returns the existing instance unchanged.
	 */
	public static synchronized Cocos2DRecorder getInstance(String appKey) {
		if (instance == null) {
			instance = new Cocos2DRecorder(Cocos2dxActivity.getContext(), appKey);
		}
		return instance;
	}

	/**
	 * Channel count and sample rate go to the audio pipeline before the capture thread is started.
	 */
	private void startAudioCapture() {
		setChannelCount(1);
		setSampleRate(44100);
		new Cocos2DAudioRecordThread(this).start();
	}

	final native void onStateChange(int objId, int state);

	/**
	 * Rebuilds the device-based codec choice and pushes it into both pipelines, without the
	 * initSDK call that getEncoderConfig makes.
	 */
	final void initEncoder() {
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.attach(this, false);
		applyEncoderConfig(collector);
	}

	final void setFrameRenderer(Cocos2DFrameRenderer frameRenderer) {
		this.frameRenderer = frameRenderer;
	}

	public void addAttrData(String key, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}

	public void clearCache() {
		MilaLia.clearCache();
	}

	/**
	 * Runs from the base constructor before this class's fields are set, so it may use only
	 * getContext and appKey, which the base assigns first.
	 */
	@Override
	public CodecSelector getEncoderConfig() {
		MilaLia.initSDK(getContext(), appKey, "c2d");
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.attach(this, false);
		return collector;
	}

	/**
	 * Stores the rate as the preferred default instead of applying it. start reads it back and
	 * passes it to the video pipeline.
	 */
	@Override
	public void setBitRate(int bitRate) {
		UserPrefs.getInstance(getContext()).setEncoderDefaultBitRate(bitRate);
	}

	public void setDebuggable() {
		MilaLiaApi.enableDebug();
	}

	public void setOnRecorderStateListener(int objId) {
		super.setOnRecorderStateListener(new Cocos2DStateListener(this, objId));
	}

	/**
	 * Output paths are chosen inside start, so a path given here is dropped.
	 */
	@Override
	public final void setPath(String path) {}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {}

	public void setWinScale(float x, float y) {
		frameRenderer.setScale(x, y);
	}

	public void setWinSize(int width, int height) {
		frameRenderer.setSize(width, height);
	}

	/**
	 * Each show method asks the renderer for a frame capture, and the capture is handed to a
	 * handler bound to this recorder.
	 */
	public void showProfile() {
		frameRenderer.onFrameCapture(new Cocos2DProfileHandler(this));
	}

	public void showShare() {
		frameRenderer.onFrameCapture(new Cocos2DShareHandler(this));
	}

	public void showVideoCenter() {
		frameRenderer.onFrameCapture(new Cocos2DVideoCenterHandler(this));
	}

	/**
	 * Acts only from STOPPED. The saved encoder bit rate is used, or the default from setBitRate
	 * when the saved rate is zero or less. The file is named by System.currentTimeMillis(), and
	 * audio capture starts before the base start.
	 */
	@Override
	public void start() {
		if (getState() == Recorder.STATE_STOPPED) {
			invert();
			int bitRate = UserPrefs.getInstance(getContext()).getEncoderBitRate();
			if (bitRate <= 0) {
				bitRate = UserPrefs.getInstance(getContext()).getEncoderDefaultBitRate();
			}
			super.setBitRate(bitRate);
			String folder = ResourceUtil.getCachePath(getContext(), "videoes");
			super.setPath(new File(folder, System.currentTimeMillis() + ".mp4").getAbsolutePath());
			startAudioCapture();
			super.start();
			MilaLiaApi.startRecord(null);
		}
	}

	/**
	 * Within 4000 ms of lastStartTime, a toast handler is posted and recording goes on. Otherwise
	 * the base stop runs, which acts only from STARTED or PAUSED.
	 */
	@Override
	public void stop() {
		if (System.currentTimeMillis() - lastStartTime < 4 * 1000) {
			MessageDispatcher.sendEmptyMessage(1, new Cocos2DDurationToastHandler(this));
		} else {
			super.stop();
		}
	}
}
