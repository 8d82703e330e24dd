package cn.milalia.framework.utils;

/**
 * Short name for {@link ErrorLogger}.
 */
public class Logger {

	/**
	 * Passes the throwable to ErrorLogger.log unchanged.
	 */
	public static void w(Throwable t) {
		ErrorLogger.log(t);
	}

}
