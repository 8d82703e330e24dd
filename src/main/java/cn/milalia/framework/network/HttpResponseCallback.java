package cn.milalia.framework.network;

import org.apache.http.HttpResponse;

/**
 * Receives the response of an {@link HttpClient} call before that call returns.
 */
public interface HttpResponseCallback {

	/**
	 * Runs on the calling thread before the connection is closed. The entity already holds the
	 * whole body.
	 */
	public void onResponse(HttpResponse response);

}
