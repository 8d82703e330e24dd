package cn.milalia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.milalia.framework.FakeActivity;

/**
 * The activity hosting one SDK page: the page named by the intent's page id gets this activity
 * and its callbacks.
 */
public class MilaLiaUIShell extends Activity {

	private FakeActivity page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no page the shell finishes at once, and every callback below skips the page.
		page = FakeActivity.takePage(getIntent());
		if (page == null) {
			// started without a page, or the page was finished before it could show
			finish();
			return;
		}
		// The page gets its activity before onCreate, so onCreate can use it.
		page.activity = this;
		page.onCreate();
	}

	public FakeActivity getPage() {
		return page;
	}

	/**
	 * Each call makes a new DisplayInfo, and each getOrientation reads the current configuration.
	 */
	public DisplayInfo getDisplayInfo() {
		return new DisplayInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page sees key events first; true means it consumed them.
		if (page != null && page.onKeyEvent(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (page != null) {
			page.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// The page is destroyed before the activity's own onDestroy.
		if (page != null) {
			page.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (page != null) {
			page.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The shell's current display state. */
	public class DisplayInfo {
		public int getOrientation() {
			return getResources().getConfiguration().orientation;
		}
	}

}
