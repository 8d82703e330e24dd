package cn.milalia.recorder;

/**
 * Tells the player that a Unity recording must be longer than 4 seconds.
 */
class UnityDurationToastHandler extends DurationToastHandler {

	UnityDurationToastHandler(UnityRecorder owner) {
		super(owner);
	}
}
