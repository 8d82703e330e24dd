package cn.milalia.recorder;

/**
 * The microphone for a Cocos2d-x recording (44100 Hz mono, as Cocos2DRecorder sets the audio pipeline).
 */
class Cocos2DAudioRecordThread extends AudioCaptureThread {

	/**
	 * Runs the shared loop until the given recorder stops.
	 */
	Cocos2DAudioRecordThread(Cocos2DRecorder owner) {
		super(owner);
	}
}
