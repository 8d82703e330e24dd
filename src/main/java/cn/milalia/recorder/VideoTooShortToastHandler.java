package cn.milalia.recorder;

/**
 * Tells the player that a Unity recording must be longer than 4 seconds.
 */
class VideoTooShortToastHandler extends DurationToastHandler {

	VideoTooShortToastHandler(UnityRecorder owner) {
		super(owner);
	}
}
