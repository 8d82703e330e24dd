package cn.milalia.biz;

import cn.milalia.framework.network.HttpResponseCallback;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Reads the vid of a new upload slot from the Location header of the Polyv reply: the Location is
 * the upload address plus the vid.
 */
final class LocationVidCallback implements HttpResponseCallback {

	final HashMap<String, Object> result;
	final String url;

	LocationVidCallback(HashMap<String, Object> result, String url) {
		this.result = result;
		this.url = url;
	}

	@Override
	public void onResponse(HttpResponse response) {
		Header location = response.getFirstHeader("Location");
		if (location != null) {
			String value = location.getValue();
			// For example, url "base/" and a Location of "base/v1" give "v1". Any other Location
			// gives its last path segment. Without a Location header, no "vid" is put.
			String vid = value.startsWith(url) ? value.substring(url.length())
					: value.substring(value.lastIndexOf('/') + 1);
			result.put("vid", vid);
		}
	}

}
