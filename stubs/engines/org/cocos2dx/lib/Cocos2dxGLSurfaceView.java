/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxGLSurfaceView (the engine cannot be had): the
 * GL view of a Cocos2d-x game. Like the engine's GL thread, its own thread drives the renderer set
 * on it: once the view is attached with a size, surface created and changed, then a frame per tick
 * (60 fps) until the view is detached. There is no GL surface behind it, so no GL context.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
		Thread glThread = new Thread("GLThread") {
			@Override
			public void run() {
				boolean created = false;
				int width = 0;
				int height = 0;
				while (true) {
					boolean attached = isAttachedToWindow();
					if (created && !attached) {
						return;
					}
					if (attached && getWidth() > 0 && getHeight() > 0) {
						if (!created) {
							// Null arguments here; GLSurfaceView passes its GL and EGLConfig
							// objects.
							renderer.onSurfaceCreated(null, null);
							created = true;
						}
						if (width != getWidth() || height != getHeight()) {
							width = getWidth();
							height = getHeight();
							renderer.onSurfaceChanged(null, width, height);
						}
						renderer.onDrawFrame(null);
					}
					try {
						Thread.sleep(1000 / 60);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		glThread.setDaemon(true);
		glThread.start();
	}
}
