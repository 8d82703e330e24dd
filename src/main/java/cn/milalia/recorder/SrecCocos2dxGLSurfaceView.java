/*
 * Cocos2d-x surface view that ignores the renderer the engine passes in. It installs a
 * Cocos2DGLRenderer bound to itself and attaches that renderer to the Cocos2DRecorder singleton.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.util.AttributeSet;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class SrecCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {

	public SrecCocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public SrecCocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		Cocos2DFrameRenderer frameRenderer = new Cocos2DGLRenderer(this);
		super.setCocos2dxRenderer(frameRenderer);
		// getInstance(null) finds the instance already made by getCocos2dxGLSurfaceView. Without
		// that earlier call, the instance would be created with a null appKey.
		frameRenderer.attachRecorder(Cocos2DRecorder.getInstance(null));
	}
}
