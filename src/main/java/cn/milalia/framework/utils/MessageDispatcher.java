/*
 * Runs a callback's handleMessage on the main thread by posting a Runnable to one shared
 * main-looper Handler. Every entry point ends in the Message-taking sendMessageDelayed, and the
 * int overloads first wrap the code in a new Message.
 */
package cn.milalia.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers messages to a {@link Handler.Callback} on the main thread, always asynchronously.
 * A null callback drops the message.
 */
public class MessageDispatcher {

	private static Handler handler;

	/**
	 * Synchronized so that concurrent first calls from worker threads create only one Handler.
	 */
	private static synchronized Handler getHandler() {
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	public static void sendMessage(Message msg, Handler.Callback callback) {
		sendMessageDelayed(msg, 0, callback);
	}

	public static void sendMessageDelayed(final Message msg, long delayMs,
			final Handler.Callback callback) {
		if (callback == null) {
			return;
		}
		// The Message goes straight to handleMessage instead of through the Handler's queue, so
		// its target stays unset and the callback's return value is ignored.
		getHandler().postDelayed(new Runnable() {
			public void run() {
				callback.handleMessage(msg);
			}
		}, delayMs);
	}

	public static void sendMessageDelayed(int what, long delayMs, Handler.Callback callback) {
		Message msg = new Message();
		msg.what = what;
		sendMessageDelayed(msg, delayMs, callback);
	}

	public static void sendEmptyMessage(int what, Handler.Callback callback) {
		sendMessageDelayed(what, 0, callback);
	}

	public static void post(int what, Handler.Callback callback) {
		sendEmptyMessage(what, callback);
	}

}
