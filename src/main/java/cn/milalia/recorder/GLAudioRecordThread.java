package cn.milalia.recorder;

/**
 * The microphone for a GL recording (44100 Hz mono, as GLRecorder sets the audio pipeline).
 */
class GLAudioRecordThread extends AudioCaptureThread {

	/**
	 * Runs the shared loop until the given recorder stops.
	 */
	GLAudioRecordThread(GLRecorder owner) {
		super(owner);
	}
}
