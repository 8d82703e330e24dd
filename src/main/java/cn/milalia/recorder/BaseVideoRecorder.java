package cn.milalia.recorder;

import java.nio.ByteBuffer;

/**
 * The video pipeline: takes RGB_565 frames, encodes them on its own thread and keeps the encoded
 * frames as a track for the muxer. States: 0 idle, 1 starting, 2 running, 3 pausing, 4 paused,
 * 5 resuming, 7 stopping.
 */
public abstract class BaseVideoRecorder {

	/** Called when the codec choice changes (also with null). */
	public abstract void setConfig(CodecSelector codecSelector);

	/** Switches video off while idle. */
	public abstract void disableIfIdle();

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();

	/** Marks the frames as bottom-up (GL), so they are flipped while converted. */
	public abstract void markFlipped();

	public abstract boolean isEnabled();

	/** Takes a filled frame and returns a free buffer of the same size for the next one. */
	public abstract ByteBuffer offerFrame(ByteBuffer frame);

	public abstract void setBitRate(int bitRate);

	public abstract void setFrameRate(int frameRate);

	/**
	 * Frames are RGB_565, so a frame is width × height × 2 bytes. For example 720×1280 gives
	 * 1,843,200.
	 */
	public abstract void setFrameSize(int width, int height);

	/** The raw H.264 file the encoded frames go to. */
	public abstract void setOutputPath(String path);

	public abstract void start();

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	/** Running (or disabled). */
	public abstract boolean isRecording();

	/** Paused (or disabled). */
	public abstract boolean isPaused();

	/** Running again after resume (or disabled). */
	public abstract boolean isCapturing();

	/** Finished (or disabled). */
	public abstract boolean isStopped();

	/** The video track of the last recording. */
	public abstract H264Track getTrack();
}
