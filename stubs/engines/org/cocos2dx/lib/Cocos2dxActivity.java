/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxActivity (the engine cannot be had): the
 * activity a Cocos2d-x game extends. Like the engine's, it loads the game's native library
 * (libcocos2dcpp), keeps itself as the engine's context, and shows the GL view that onCreateView
 * gives, with the engine's renderer set on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("cocos2dcpp");
		sContext = this;
		Cocos2dxGLSurfaceView glSurfaceView = onCreateView();
		glSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		setContentView(glSurfaceView);
	}

	/** The game's GL view; games override this. */
	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
