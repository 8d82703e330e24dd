package cn.milalia.recorder;

/**
 * The microphone for a Cocos2d-x recording (44100 Hz mono, as Cocos2DRecorder sets the audio pipeline).
 */
class AudioRecordThread extends AudioCaptureThread {

	AudioRecordThread(Cocos2DRecorder owner) {
		super(owner);
	}
}
