/*
 * Unity host activity that makes a UnityCapturePlayer its content and forwards lifecycle,
 * configuration, focus and input events to it. UnityRecorder reaches the player by casting the
 * current Unity activity to this class and calling getPlayer, so recording needs the game to run
 * in this activity.
 */
package cn.milalia.recorder;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class SrecUnityPlayerActivity extends NativeActivity {

	protected UnityPlayer player;

	final UnityPlayer getPlayer() {
		return player;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE key events go straight to the player. Others take the normal
		// dispatch, which ends in onKeyDown or onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return player.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		player.configurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Releases the window surface that NativeActivity claims in onCreate, so the player view
		// draws on its own surface.
		window.takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		window.setFormat(PixelFormat.RGBX_8888);
		player = new UnityCapturePlayer(this);
		// Fullscreen unless the player's hide_status_bar setting is false; the setting defaults to
		// true.
		if (player.getSettings().getBoolean("hide_status_bar", true)) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(player);
		player.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// The player is shut down before the activity's own teardown.
		player.quit();
		super.onDestroy();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return player.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return player.injectEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return player.injectEvent(event);
	}

	/**
	 * The player pauses after the activity does, and in onResume it resumes after the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		player.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		player.resume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return player.injectEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		player.windowFocusChanged(focus);
	}
}
