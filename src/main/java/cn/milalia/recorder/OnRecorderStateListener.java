package cn.milalia.recorder;

/**
 * Receives every state change of a Recorder (Recorder.STATE_*).
 */
public interface OnRecorderStateListener {

	void onStateChange(Recorder recorder, int state);
}
