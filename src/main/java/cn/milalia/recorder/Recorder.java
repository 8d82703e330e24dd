/*
 * Base recorder that drives a video pipeline and an audio pipeline in step and joins their tracks
 * into one mp4 through a Muxer. The public start, pause, resume and stop set a transitional state
 * and tell both pipelines. Each pipeline reports back through an on…Recorder callback, and the
 * callback that finds the other pipeline already done completes the step. Once both have stopped,
 * the Muxer combines the tracks and onMuxerFinish returns the state to STOPPED. Subclasses supply
 * the codec choice through getEncoderConfig and may replace either pipeline.
 */
package cn.milalia.recorder;

import android.content.Context;

import cn.milalia.framework.utils.ErrorLogger;

import java.nio.ByteBuffer;

public class Recorder {

	/**
	 * STATE_IDLE and STATE_STOPPED share 0, and STATE_RESUMED shares 2 with STATE_STARTED. A
	 * finished resume therefore reads as started, and pause and stop accept it.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_PAUSING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_RESUMING = 5;
	public static final int STATE_RESUMED = 2;
	public static final int STATE_STOPING = 7;

	/**
	 * Always the application context of the one passed to the constructor.
	 */
	private Context context;
	protected String appKey;

	private int state;
	private AudioEncoder audioPipeline;
	private BaseVideoRecorder videoPipeline;
	private OnRecorderStateListener stateListener;
	private Muxer muxer;

	/**
	 * context and appKey are assigned before getEncoderConfig, which subclasses override and which
	 * runs before their own fields are initialised. Codecs load with the context as passed in.
	 * Both pipelines are built from the same selector, which may be null. The first setState
	 * reports to no one, since no listener can be set yet.
	 */
	public Recorder(Context context, String appKey) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		CodecSelector codecSelector = getEncoderConfig();
		if (codecSelector != null) {
			codecSelector.loadCodecs(context);
		}
		videoPipeline = createVideoPipeline(codecSelector);
		audioPipeline = createAudioPipeline(codecSelector);
		muxer = new Muxer(this);
		setState(Recorder.STATE_STOPPED);
	}

	/**
	 * Both factory methods are called from the constructor, so an override must not depend on
	 * subclass fields.
	 */
	protected BaseVideoRecorder createVideoPipeline(CodecSelector codecSelector) {
		return new VideoRecorder(this, codecSelector);
	}

	protected AudioEncoder createAudioPipeline(CodecSelector codecSelector) {
		return new AudioEncoder(this, codecSelector);
	}

	/**
	 * Reloads codecs and passes the same selector to both pipelines. A null selector skips the
	 * reload but is still passed on.
	 */
	protected void applyEncoderConfig(CodecSelector codecSelector) {
		if (codecSelector != null) {
			codecSelector.loadCodecs(context);
		}
		videoPipeline.setConfig(codecSelector);
		audioPipeline.setConfig(codecSelector);
	}

	public void disableAudio() {
		audioPipeline.disable();
	}

	public void disableVideo() {
		videoPipeline.disableIfIdle();
	}

	public Context getContext() {
		return context;
	}

	public CodecSelector getEncoderConfig() {
		return null;
	}

	public int getFrameHeight() {
		return videoPipeline.getVideoHeight();
	}

	public int getFrameWidth() {
		return videoPipeline.getVideoWidth();
	}

	public int getState() {
		return state;
	}

	public void invert() {
		videoPipeline.markFlipped();
	}

	public boolean isAudioRecorderAvailable() {
		return audioPipeline.isEnabled();
	}

	public boolean isAvailable() {
		return videoPipeline.isEnabled() && audioPipeline.isEnabled();
	}

	public boolean isVideoRecorderAvailable() {
		return videoPipeline.isEnabled();
	}

	public ByteBuffer offerFrame(ByteBuffer frame) {
		return videoPipeline.offerFrame(frame);
	}

	public void offerSample(byte[] sample, int offset, int length) {
		audioPipeline.encodeFrame(sample, offset, length);
	}

	/**
	 * Acts only from STARTED. PAUSED is set later by whichever pipeline callback finds the other
	 * pipeline already paused.
	 */
	public void pause() {
		if (state == Recorder.STATE_STARTED) {
			ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.pause");
			setState(Recorder.STATE_PAUSING);
			videoPipeline.pause();
			audioPipeline.pause();
		}
	}

	/**
	 * Acts only from PAUSED. The matching callbacks then move RESUMING to RESUMED, which has the
	 * same value as STARTED.
	 */
	public void resume() {
		if (state == Recorder.STATE_PAUSED) {
			ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.resume");
			setState(Recorder.STATE_RESUMING);
			videoPipeline.resume();
			audioPipeline.resume();
		}
	}

	public void setBitRate(int bitRate) {
		videoPipeline.setBitRate(bitRate);
	}

	public void setChannelCount(int channelCount) {
		audioPipeline.setChannelCount(channelCount);
	}

	public void setFrameRate(int frameRate) {
		videoPipeline.setFrameRate(frameRate);
	}

	public void setFrameSize(int frameWidth, int frameHeight) {
		videoPipeline.setFrameSize(frameWidth, frameHeight);
	}

	public void setOnRecorderStateListener(OnRecorderStateListener listener) {
		stateListener = listener;
	}

	/**
	 * Gives the muxer the mp4 path and each pipeline its raw file next to it.
	 */
	public void setPath(String path) {
		// The muxer derives the raw video and audio paths from the mp4 path, so it must receive
		// that path before they are read.
		muxer.setOutputPath(path);
		videoPipeline.setOutputPath(muxer.getVideoPath());
		audioPipeline.setOutputPath(muxer.getAudioPath());
	}

	/** The mp4 the recording goes to (the finished clip once back to STOPPED). */
	final String getOutputPath() {
		return muxer.getOutputPath();
	}

	public void setSampleRate(int sampleRate) {
		audioPipeline.setSampleRate(sampleRate);
	}

	/**
	 * Reports every change to the listener, if one is set. The public commands, the constructor
	 * and onMuxerFinish use this form directly.
	 */
	private void setState(int state) {
		this.state = state;
		if (stateListener != null) {
			stateListener.onStateChange(this, state);
		}
	}

	/**
	 * Both pipelines may see each other reach a step at the same time: the step is taken, and
	 * reported, once.
	 */
	private synchronized void setState(int from, int to) {
		if (state == from) {
			setState(to);
		}
	}

	/**
	 * Acts only from STOPPED. Video is started before audio, but either may report first.
	 */
	public void start() {
		if (state == Recorder.STATE_STOPPED) {
			ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.start");
			setState(Recorder.STATE_STARTING);
			videoPipeline.start();
			audioPipeline.start();
		}
	}

	/**
	 * Accepts STARTED or PAUSED. A call made during STARTING, PAUSING or RESUMING is ignored.
	 */
	public void stop() {
		if (state == Recorder.STATE_STARTED || state == Recorder.STATE_PAUSED) {
			ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			setState(Recorder.STATE_STOPING);
			videoPipeline.stop();
			audioPipeline.stop();
		}
	}

	/**
	 * PAUSED is reached only when video has paused too. The guarded setState moves PAUSING to
	 * PAUSED once, even if both callbacks pass their checks.
	 */
	final void onAudioRecorderPause() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderPause");
		if (videoPipeline.isPaused()) {
			setState(Recorder.STATE_PAUSING, Recorder.STATE_PAUSED);
		}
	}

	final void onAudioRecorderResume() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderResume");
		if (videoPipeline.isCapturing()) {
			setState(Recorder.STATE_RESUMING, Recorder.STATE_RESUMED);
		}
	}

	final void onAudioRecorderStart() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderStart");
		if (videoPipeline.isRecording()) {
			setState(Recorder.STATE_STARTING, Recorder.STATE_STARTED);
		}
	}

	/**
	 * Muxing starts here when video has already stopped. The video-side callback checks audio the
	 * same way, so the pipeline that stops second triggers the mux.
	 */
	final void onAudioRecorderStop() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderStop");
		if (videoPipeline.isStopped()) {
			muxer.mux(audioPipeline.getTrack(), videoPipeline.getTrack());
		}
	}

	/**
	 * Ends the stop sequence, and start is accepted again after this.
	 */
	final void onMuxerFinish(String msg) {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerFinish");
		setState(Recorder.STATE_STOPPED);
	}

	final void onVideoRecorderPause() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderPause");
		if (audioPipeline.isPaused()) {
			setState(Recorder.STATE_PAUSING, Recorder.STATE_PAUSED);
		}
	}

	/**
	 * Completes the resume only if audio reports it has resumed. The audio-side callback checks
	 * the video pipeline's isCapturing instead.
	 */
	final void onVideoRecorderResume() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderResume");
		if (audioPipeline.isResumed()) {
			setState(Recorder.STATE_RESUMING, Recorder.STATE_RESUMED);
		}
	}

	/**
	 * STARTED is set by whichever start callback runs second. The guard on STARTING keeps it to
	 * one report.
	 */
	final void onVideoRecorderStart() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderStart");
		if (audioPipeline.isRecording()) {
			setState(Recorder.STATE_STARTING, Recorder.STATE_STARTED);
		}
	}

	final void onVideoRecorderStop() {
		ErrorLogger.logDebug(">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderStop");
		if (audioPipeline.isFinished()) {
			muxer.mux(audioPipeline.getTrack(), videoPipeline.getTrack());
		}
	}
}
