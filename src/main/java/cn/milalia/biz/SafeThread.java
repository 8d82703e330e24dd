package cn.milalia.biz;

import java.io.IOException;

/**
 * A task thread: whatever runTask throws is handed to onError on the same thread.
 */
abstract class SafeThread extends Thread {

	SafeThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		// Catches every Throwable, Errors included, so nothing reaches the uncaught handler.
		// onError runs on this worker thread, not the UI thread.
		try {
			runTask();
		} catch (Throwable t) {
			onError(t);
		}
	}

	protected abstract void runTask() throws IOException;

	protected abstract void onError(Throwable t);

}
