package cn.milalia.recorder;

/**
 * The recording renderer a SrecCocos2dxGLSurfaceView installs.
 */
class Cocos2DGLRenderer extends Cocos2DFrameRenderer {
	/**
	 * The view is not kept. attachRecorder binds the recorder.
	 */
	Cocos2DGLRenderer(SrecCocos2dxGLSurfaceView view) {
	}
}
