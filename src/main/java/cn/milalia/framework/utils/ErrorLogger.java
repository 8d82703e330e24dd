package cn.milalia.framework.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log, written through android.util.Log under the tag "MilaLia".
 */
public class ErrorLogger {

	private static final String TAG = "MilaLia";

	/**
	 * True until init, so debug output appears before init is called.
	 */
	private static boolean debugEnabled = true;

	/** Debug-level output is kept only for a debuggable host app. */
	public static void init(Context context) {
		if (context != null) {
			// Follows the host manifest's debuggable flag. A null context leaves the setting as it
			// is.
			debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}

	/** Logs a caught error with its stack trace. */
	public static void log(Throwable t) {
		if (t != null) {
			// Errors are written at warn level. A null message is written as "null".
			Log.w(TAG, String.valueOf(t.getMessage()), t);
		}
	}

	/** Logs a message. */
	public static void log(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void logError(Throwable t) {
		log(t);
	}

	public static void error(Throwable t) {
		log(t);
	}

	/** Logs a debug message. */
	public static void debug(String msg) {
		if (debugEnabled) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void debugMessage(String msg) {
		debug(msg);
	}

	public static void logDebug(String msg) {
		debug(msg);
	}

	/** Logs a throwable at debug level. */
	public static void debugThrowable(Throwable t) {
		if (debugEnabled && t != null) {
			Log.d(TAG, String.valueOf(t.getMessage()), t);
		}
	}

}
