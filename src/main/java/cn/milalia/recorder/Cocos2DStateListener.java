package cn.milalia.recorder;

/**
 * Notes when a recording has started (for Cocos2DRecorder's 4-second rule) and hands every state
 * to the game's C++ side, with the id the game registered.
 */
class Cocos2DStateListener implements OnRecorderStateListener {
	private final Cocos2DRecorder owner;
	private final int objId;
	/**
	 * Starts at 0 (idle), so the first STARTING→STARTED pair is caught.
	 */
	private int lastState;

	Cocos2DStateListener(Cocos2DRecorder owner, int objId) {
		this.owner = owner;
		this.objId = objId;
	}

	@Override
	public void onStateChange(Recorder recorder, int state) {
		// STARTED and RESUMED share a value; only the step from STARTING is a start.
		if (state == Recorder.STATE_STARTED && lastState == Recorder.STATE_STARTING) {
			owner.lastStartTime = System.currentTimeMillis();
		}
		lastState = state;
		// Every state is passed on with objId, not only starts.
		owner.onStateChange(objId, state);
	}
}
