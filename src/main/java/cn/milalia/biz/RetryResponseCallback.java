package cn.milalia.biz;

import cn.milalia.framework.network.HttpClient;
import cn.milalia.framework.network.HttpRequest;
import cn.milalia.framework.network.HttpResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Response callback for a byte POST that retries once when the status is 402. Each 402 clears the
 * stored token. On the first one it rebuilds the headers with a token from MilaLiaApi.getToken and
 * posts the same bytes again, passing itself so the second response comes back here. Any other
 * status, or a second 402, is passed to MilaLiaApi.readResponse, which receives resultMap.
 */
final class RetryResponseCallback implements HttpResponseCallback {
	
	final byte[] bytes;
	final HttpClient client;
	final String url;
	final HttpRequest request;
	final HashMap resultMap;
	private int retryCount;
	
	RetryResponseCallback(byte[] bytes, HttpClient client, String url, HttpRequest request, HashMap resultMap) {
		this.bytes = bytes;
		this.client = client;
		this.url = url;
		this.request = request;
		this.resultMap = resultMap;
		this.retryCount = 0;
	}

	@Override
	public void onResponse(HttpResponse response) {
		int code = response.getStatusLine().getStatusCode();
		if (code == 402) {
			// Token失效，清除后重试一次
			UserPrefs.getInstance(MilaLiaApi.appContext).setToken("");
			// retryCount is kept per instance. First 402: the count goes from 0 to 1 and the
			// request is retried. Second 402: the count is already 1, so the response goes to
			// readResponse.
			if (retryCount < 1) {
				retryCount++;
				String token = MilaLiaApi.getToken();
				ArrayList headers = MilaLiaApi.buildHeaders(bytes, token);
				client.postBytes(url, headers, request, RetryResponseCallback.this);
				return;
			}
		}
		
		// 处理响应
		MilaLiaApi.readResponse(response, resultMap);
	}

}
