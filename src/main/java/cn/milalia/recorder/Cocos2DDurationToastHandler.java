package cn.milalia.recorder;

/**
 * Tells the player that a Cocos2d-x recording must be longer than 4 seconds.
 */
class Cocos2DDurationToastHandler extends DurationToastHandler {

	/**
	 * Message and context come from the owner through DurationToastHandler.
	 */
	Cocos2DDurationToastHandler(Cocos2DRecorder owner) {
		super(owner);
	}
}
