/*
 * Singleton recorder for Unity games hosted in SrecUnityPlayerActivity. Audio comes from an
 * AudioCapture made on the first start, and frames come from the activity's UnityCapturePlayer,
 * which start binds to this recorder. The show methods ask that player for a frame and pass it to
 * handlers. setSampleRate and setChannelCount only store values, and start folds them into one
 * mono rate for the base audio pipeline. setBitRate stores a default, and setPath is ignored.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.milalia.MilaLia;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class UnityRecorder extends Recorder {

	/**
	 * Built by the first getInstance call with UnityPlayer.currentActivity as context. Later
	 * appKeys are ignored.
	 */
	private static UnityRecorder instance;

	/**
	 * Written by the overridden setters and read only by start. Both are 0 until set.
	 */
	private int sampleRate;
	private int channelCount;
	private AudioCapture audioCapture;
	HashMap<String, String> attrData;
	long lastStartTime;
	String text;

	private UnityRecorder(String appKey) {
		super(UnityPlayer.currentActivity, appKey);
	}

	/**
	 * The frame size comes from the caller rather than a renderer. The frame is copied under its
	 * lock, and the rows are flipped into an RGB_565 bitmap. Example: width 2 gives 4-byte rows,
	 * so an 8-byte frame is read from offset 4 and then 0. It returns null for a null frame or a
	 * failed creation, and a blank bitmap if only the copy fails.
	 */
	final Bitmap convertFrame(ByteBuffer frame, int width, int height) {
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
				int rowSize = width * 2;
				for (int row = bytes.length - rowSize; row >= 0; row -= rowSize) {
					buf.put(bytes, row, rowSize);
				}
				((Buffer) buf).position(0);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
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

	public static synchronized UnityRecorder getInstance(String appKey) {
		if (instance == null) {
			instance = new UnityRecorder(appKey);
		}
		return instance;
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
	 * Runs from the base constructor and tags the SDK with "u3d". It uses only the context and
	 * appKey the base has already set.
	 */
	@Override
	public CodecSelector getEncoderConfig() {
		MilaLia.initSDK(getContext(), appKey, "u3d");
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.attach(this, false);
		return collector;
	}

	public void onTheBeginningOfTheFrame() {}

	public void onTheEndOfTheFrame() {}

	@Override
	public void setBitRate(int bitRate) {
		UserPrefs.getInstance(getContext()).setEncoderDefaultBitRate(bitRate);
	}

	/**
	 * Stores the count only. The base audio pipeline gets its channel count in start.
	 */
	@Override
	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void setDebuggable() {
		MilaLiaApi.enableDebug();
	}

	/**
	 * Wraps the game object and function names in a UnityStateListener bound to this recorder.
	 */
	public void setOnRecorderStateListener(String gameObjectName, String functionName) {
		super.setOnRecorderStateListener(new UnityStateListener(this, gameObjectName, functionName));
	}

	@Override
	public final void setPath(String path) {}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {}

	/**
	 * Each show method casts the current activity to SrecUnityPlayerActivity and its player to
	 * UnityCapturePlayer. Both casts fail if Unity runs in another host.
	 */
	public void showProfile() {
		UnityCapturePlayer player = (UnityCapturePlayer) ((SrecUnityPlayerActivity) UnityPlayer.currentActivity).getPlayer();
		player.onFrameCapture(new UnityProfileHandler(this, player));
	}

	public void showShare() {
		UnityCapturePlayer player = (UnityCapturePlayer) ((SrecUnityPlayerActivity) UnityPlayer.currentActivity).getPlayer();
		player.onFrameCapture(new UnityShareHandler(this, player));
	}

	public void showVideoCenter() {
		UnityCapturePlayer player = (UnityCapturePlayer) ((SrecUnityPlayerActivity) UnityPlayer.currentActivity).getPlayer();
		player.onFrameCapture(new UnityVideoCenterHandler(this, player));
	}

	/**
	 * Nothing here checks the state. The capture, path, bit rate and audio settings are reapplied
	 * on every call, and only super.start ignores calls made outside STOPPED.
	 */
	@Override
	public void start() {
		if (audioCapture == null) {
			// Created once and reused across recordings. Only its recorder link is renewed on each
			// start.
			audioCapture = new AudioCapture(AudioManager.STREAM_MUSIC, 24000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
		}
		audioCapture.setRecorder(this);
		invert();
		int bitRate = UserPrefs.getInstance(getContext()).getEncoderBitRate();
		if (bitRate <= 0) {
			bitRate = UserPrefs.getInstance(getContext()).getEncoderDefaultBitRate();
		}
		super.setBitRate(bitRate);
		String folder = ResourceUtil.getCachePath(getContext(), "videoes");
		super.setPath(new File(folder, System.currentTimeMillis() + ".mp4").getAbsolutePath());
		// The base pipeline gets one channel at sampleRate × channelCount; for example, 24000 and
		// 2 give 48000.
		super.setChannelCount(1);
		super.setSampleRate(sampleRate * channelCount);
		((UnityCapturePlayer) ((SrecUnityPlayerActivity) UnityPlayer.currentActivity).getPlayer()).setRecorder(this);
		// Runs only after the player has been bound to this recorder.
		super.start();
		MilaLiaApi.startRecord(null);
	}

	/**
	 * Within 4000 ms of lastStartTime, only a toast handler is posted. Otherwise the base stop
	 * runs.
	 */
	@Override
	public void stop() {
		if (System.currentTimeMillis() - lastStartTime < 4 * 1000) {
			MessageDispatcher.sendEmptyMessage(1, new UnityDurationToastHandler(this));
		} else {
			super.stop();
		}
	}
}
