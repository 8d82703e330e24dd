/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxRenderer (the engine cannot be had): the
 * renderer through which the engine runs the game, its C++ start when the surface is created and
 * a game frame per draw. No C++ engine is behind this one: the steps draw nothing.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
