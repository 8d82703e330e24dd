/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine cannot be had): the view a Unity
 * game runs in. Like the engine it renders on its own thread while resumed: once the view is
 * attached with a size, surface created and changed, then a frame per tick (30 fps) until paused or
 * quit. Those steps are the GLSurfaceView.Renderer calls, which a subclass can hook; no game and no
 * GL context are behind them. UnitySendMessage delivers a message to a method of a game object's
 * script: here the game's side keeps what it received in sentMessages.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer extends FrameLayout implements GLSurfaceView.Renderer {
	public static Activity currentActivity;
	/** What the game's scripts received: {game object, method, message}. */
	public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

	private final Bundle settings = new Bundle();
	private volatile Thread renderThread;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		sentMessages.add(new String[]{gameObject, methodName, message});
	}

	/** The player settings (none are set here). */
	public Bundle getSettings() {
		return settings;
	}

	/** Input goes to the game, which takes it all. */
	public boolean injectEvent(InputEvent event) {
		return true;
	}

	/**
	 * Empty in this stub, while Unity passes the change on to the engine.
	 */
	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public synchronized void resume() {
		if (renderThread != null) {
			return;
		}
		renderThread = new Thread("UnityMain") {
			@Override
			public void run() {
				boolean created = false;
				int width = 0;
				int height = 0;
				while (renderThread == this) {
					if (isAttachedToWindow() && getWidth() > 0 && getHeight() > 0) {
						if (!created) {
							onSurfaceCreated(null, null);
							created = true;
						}
						if (width != getWidth() || height != getHeight()) {
							width = getWidth();
							height = getHeight();
							onSurfaceChanged(null, width, height);
						}
						onDrawFrame(null);
					}
					try {
						Thread.sleep(1000 / 30);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		renderThread.setDaemon(true);
		renderThread.start();
	}

	public synchronized void pause() {
		renderThread = null;
	}

	/**
	 * Unity's quit shuts the engine down for good. Here it only stops the render thread, and
	 * resume() starts a new one.
	 */
	public void quit() {
		pause();
	}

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
