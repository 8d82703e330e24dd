package cn.milalia.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

/**
 * A page of the SDK. Pages are plain objects; each one shown runs inside its own instance of the
 * shell activity set by setShell, which finds the page through the id in its intent.
 */
public class FakeActivity {

	/** Intent extra holding the id of the page a shell is started for. */
	private static final String EXTRA_PAGE_ID = "cn.milalia.framework.page_id";

	/**
	 * Must be set before the first show or showForResult, since every page intent is pointed at
	 * this class.
	 */
	private static Class<? extends Activity> shell;
	// pages started but not yet picked up by their shell
	private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();
	/**
	 * Guarded by the lock on waiting. Ids count up from 1, so each page started while running gets
	 * a distinct id.
	 */
	private static int lastId;

	/** The shell activity hosting this page, set before onCreate. */
	public Activity activity;
	/**
	 * Gets onResult when this page finishes. Cleared before that call, so it is told at most once.
	 */
	private FakeActivity resultReceiver;
	private HashMap<String, Object> result;
	/**
	 * Stops finish from running twice. It is reset when onFinish keeps the page open.
	 */
	private boolean finished;

	public FakeActivity() {
	}

	public static void setShell(Class<? extends Activity> shellClass) {
		shell = shellClass;
	}

	/** Used by the shell: takes the page its intent was started for, or null. */
	public static FakeActivity takePage(Intent intent) {
		// A null intent or a missing extra gives null.
		String id = intent == null ? null : intent.getStringExtra(EXTRA_PAGE_ID);
		synchronized (waiting) {
			// Removed on take, so each id hands out its page once. A second shell for the same
			// intent gets null.
			return id == null ? null : waiting.remove(id);
		}
	}

	public void show(Context context, Intent i) {
		showForResult(context, i, null);
	}

	public void showForResult(Context context, Intent i, FakeActivity resultReceiver) {
		this.resultReceiver = resultReceiver;
		Intent intent = i == null ? new Intent() : i;
		// The caller's intent is changed in place, and any component it named is replaced by the
		// shell.
		intent.setClass(context, shell);
		String id;
		synchronized (waiting) {
			// Pre-increment: the first id is "1".
			id = String.valueOf(++lastId);
			// Registered before startActivity, so the page is already waiting when the shell is
			// created.
			waiting.put(id, this);
		}
		intent.putExtra(EXTRA_PAGE_ID, id);
		if (!(context instanceof Activity)) {
			// Android requires a new task when an activity is started from a context that is not
			// an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void onCreate() {
	}

	public void setContentViewLayoutResName(String name) {
		activity.setContentView(ResourceUtil.getLayoutRes(activity, name));
	}

	public View findViewByResName(String name) {
		return activity.findViewById(ResourceUtil.getIdRes(activity, name));
	}

	public View findViewByResName(View parent, String name) {
		return parent.findViewById(ResourceUtil.getIdRes(activity, name));
	}

	public void setResult(HashMap<String, Object> result) {
		this.result = result;
	}

	/** Called on the receiver with the result of a page it opened, null if none was set. */
	public void onResult(HashMap<String, Object> result) {
	}

	/** Runs before the page closes; returning true keeps the page open. */
	public boolean onFinish() {
		return false;
	}

	public void finish() {
		if (finished) {
			return;
		}
		// Set before onFinish, so a finish called from inside onFinish returns at once.
		finished = true;
		if (onFinish()) {
			// Cleared so that a later finish tries again.
			finished = false;
			return;
		}
		synchronized (waiting) {
			// Drops the entry of a page that was shown but never taken by its shell.
			waiting.values().remove(this);
		}
		if (activity != null) {
			activity.finish();
		}
		if (resultReceiver != null) {
			FakeActivity receiver = resultReceiver;
			resultReceiver = null;
			receiver.onResult(result);
		}
	}

	/** Key presses from the shell; true when handled. Back closes the page. */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void requestPortraitOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void requestLandscapeOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	protected void requestFullScreen(boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** The current orientation of the page's window, a Configuration.ORIENTATION_* value. */
	public int getOrientation() {
		return activity.getResources().getConfiguration().orientation;
	}

	public void runOnUIThread(Runnable r, long delayMillis) {
		// Uses the main looper, so r runs on the UI thread even when this is called from another
		// thread.
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
	}

}
