package cn.milalia.recorder;

/**
 * The recording renderer a SrecCocos2dxGLSurfaceView installs; keeps the view it draws into.
 */
class Cocos2DGLRenderer extends RecordingGLRenderer {
	final SrecCocos2dxGLSurfaceView view;

	Cocos2DGLRenderer(SrecCocos2dxGLSurfaceView view) {
		this.view = view;
	}
}
