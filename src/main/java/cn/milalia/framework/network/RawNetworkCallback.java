package cn.milalia.framework.network;

import java.io.InputStream;

/**
 * Receives the body of a download as a stream.
 */
public interface RawNetworkCallback {

	/**
	 * Declared to throw Throwable, so callers must catch Throwable, not only Exception.
	 */
	public void onResponse(InputStream is) throws Throwable;

}
