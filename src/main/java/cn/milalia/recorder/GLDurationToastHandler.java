package cn.milalia.recorder;

/**
 * Tells the player that a GL recording must be longer than 4 seconds.
 */
class GLDurationToastHandler extends DurationToastHandler {

	/**
	 * Message and context come from the owner through DurationToastHandler.
	 */
	GLDurationToastHandler(GLRecorder owner) {
		super(owner);
	}
}
