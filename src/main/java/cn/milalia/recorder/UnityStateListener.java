package cn.milalia.recorder;

import com.unity3d.player.UnityPlayer;

/**
 * Notes when a recording has started (for UnityRecorder's 4-second rule) and sends every state
 * (as text) to the method of the game object the game named.
 */
class UnityStateListener implements OnRecorderStateListener {
	private final UnityRecorder owner;
	private final String gameObjectName;
	private final String functionName;
	private int lastState;

	UnityStateListener(UnityRecorder owner, String gameObjectName, String functionName) {
		this.owner = owner;
		this.gameObjectName = gameObjectName;
		this.functionName = functionName;
	}

	@Override
	public void onStateChange(Recorder recorder, int state) {
		// STARTED and RESUMED share a value; only the step from STARTING is a start.
		if (state == Recorder.STATE_STARTED && lastState == Recorder.STATE_STARTING) {
			owner.lastStartTime = System.currentTimeMillis();
		}
		lastState = state;
		UnityPlayer.UnitySendMessage(gameObjectName, functionName, String.valueOf(state));
	}
}
