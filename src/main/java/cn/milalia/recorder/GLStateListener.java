package cn.milalia.recorder;

/**
 * Notes when a recording has started (for GLRecorder's 4-second rule) and passes every state on
 * to the app's listener.
 */
class GLStateListener implements OnRecorderStateListener {
	private final GLRecorder owner;
	private final OnRecorderStateListener listener;
	/**
	 * Starts at 0 (idle), so the first STARTING→STARTED pair is caught.
	 */
	private int lastState;

	GLStateListener(GLRecorder owner, OnRecorderStateListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onStateChange(Recorder recorder, int state) {
		// STARTED and RESUMED share a value; only the step from STARTING is a start.
		if (state == Recorder.STATE_STARTED && lastState == Recorder.STATE_STARTING) {
			owner.lastStartTime = System.currentTimeMillis();
		}
		lastState = state;
		// The listener may be null. Then only the start time is kept.
		if (listener != null) {
			listener.onStateChange(recorder, state);
		}
	}
}
