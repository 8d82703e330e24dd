/*
 * Sends POST and HEAD requests over HttpURLConnection and hands each reply to a callback as an
 * Apache HttpResponse. Every call goes through open for method, timeouts and headers. POST calls
 * then build a byte body (raw, URL-encoded or multipart), write it with send and finish in
 * respond, which reads status, headers and body before disconnecting. getResponseHeaders reads
 * only the headers of a HEAD reply.
 */
package cn.milalia.framework.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import lombok.SneakyThrows;

/**
 * Synchronous HTTP calls over HttpURLConnection: every callback has run before the call returns.
 * Each call opens its own connection, so a callback may start another call.
 */
public class HttpClient {

	/**
	 * Connect and read timeouts in milliseconds; a stall past 30 seconds throws out of the call.
	 */
	private static final int TIMEOUT = 30000;

	public HttpClient() {
	}

	/** POSTs the request body as it is, with the given headers. */
	@SneakyThrows
	public void postBytes(String url, ArrayList<NameValuePair<String>> headers, HttpRequest req,
			HttpResponseCallback cb) {
		HttpURLConnection conn = open(url, "POST", headers);
		byte[] body = req.getBody() == null ? new byte[0] : req.getBody();
		// Caller headers were already set in open, so a Content-Type they pass wins over this
		// default.
		if (conn.getRequestProperty("Content-Type") == null) {
			conn.setRequestProperty("Content-Type", "application/octet-stream");
		}
		send(conn, body);
		respond(conn, cb);
	}

	/**
	 * POSTs the values form-encoded, or as multipart/form-data when there are files (each file
	 * pair is form field name, local path). options is not used.
	 */
	@SneakyThrows
	@SuppressWarnings("rawtypes")
	public void postForm(String url, ArrayList<? extends NameValuePair> values,
			ArrayList<? extends NameValuePair> files, ArrayList<NameValuePair<String>> headers,
			Object options, HttpResponseCallback cb) {
		HttpURLConnection conn = open(url, "POST", headers);
		byte[] body;
		if (files != null && !files.isEmpty()) {
			String boundary = "----MilaLia" + System.currentTimeMillis();
			// Set after open, so this replaces any Content-Type in the caller's headers; multipart
			// separates the parts with this same boundary string.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			body = multipart(boundary, values, files);
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// With no values, encode returns an empty string, so an empty body is sent.
			body = encode(values).getBytes("utf-8");
		}
		send(conn, body);
		respond(conn, cb);
	}

	/** Multipart upload: the same operation as {@link #postForm}. */
	@SuppressWarnings("rawtypes")
	public void upload(String url, ArrayList<? extends NameValuePair> values,
			ArrayList<? extends NameValuePair> files, ArrayList<NameValuePair<String>> headers,
			Object options, HttpResponseCallback cb) {
		postForm(url, values, files, headers, options, cb);
	}

	/** Sends a HEAD request (values go into the query) and returns the response headers. */
	@SneakyThrows
	@SuppressWarnings("rawtypes")
	public ArrayList<NameValuePair<String>> getResponseHeaders(String url,
			ArrayList<? extends NameValuePair> values, ArrayList<? extends NameValuePair> files,
			ArrayList<NameValuePair<String>> headers, Object options) {
		// Values go into the query: url a?x=1 with pair (y,2) becomes a?x=1&y=2, and with no
		// values the url stays as given. files and options are not read here.
		String query = encode(values);
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = open(url, "HEAD", headers);
		try {
			conn.getResponseCode();
			ArrayList<NameValuePair<String>> list = new ArrayList<NameValuePair<String>>();
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
				// The status line comes under a null key and is skipped; a header with several
				// values yields one pair per value.
				if (entry.getKey() != null) {
					for (String value : entry.getValue()) {
						list.add(new NameValuePair<String>(entry.getKey(), value));
					}
				}
			}
			return list;
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url, String method,
			ArrayList<NameValuePair<String>> headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (headers != null) {
			for (NameValuePair<String> header : headers) {
				// A null value is sent as an empty string; a later header of the same name
				// replaces an earlier one.
				conn.setRequestProperty(header.name, header.value == null ? "" : header.value);
			}
		}
		return conn;
	}

	private void send(HttpURLConnection conn, byte[] body) throws Exception {
		conn.setDoOutput(true);
		// Fixed-length mode sends a Content-Length equal to body.length and streams the bytes
		// without further buffering.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream os = conn.getOutputStream();
		try {
			os.write(body);
			os.flush();
		} finally {
			os.close();
		}
	}

	/** Hands the callback the status line, all headers and the body (error body included). */
	private void respond(HttpURLConnection conn, HttpResponseCallback cb) throws Exception {
		try {
			int code = conn.getResponseCode();
			String reason = conn.getResponseMessage();
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
					HttpVersion.HTTP_1_1, code, reason == null ? "" : reason));
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
				if (entry.getKey() != null) {
					for (String value : entry.getValue()) {
						response.addHeader(entry.getKey(), value);
					}
				}
			}
			// For codes of 400 and up getInputStream throws, so the error stream is read instead;
			// when it is null, readAll yields an empty body.
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayEntity entity = new ByteArrayEntity(readAll(is));
			if (conn.getContentType() != null) {
				entity.setContentType(conn.getContentType());
			}
			response.setEntity(entity);
			// The callback runs inside the try, after the whole body is in memory, and disconnect
			// follows even if it throws. A null callback drops the response.
			if (cb != null) {
				cb.onResponse(response);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads to the end in 8 KB chunks and closes the stream; a null stream gives an empty array.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is == null) {
			return baos.toByteArray();
		}
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return baos.toByteArray();
	}

	@SuppressWarnings("rawtypes")
	private static String encode(ArrayList<? extends NameValuePair> values) throws Exception {
		// Joins pairs as name=value with &, both sides URL-encoded as UTF-8: (a,"x y") and (b,1)
		// give a=x+y&b=1.
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (NameValuePair pair : values) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.name, "utf-8")).append('=');
				sb.append(URLEncoder.encode(String.valueOf(pair.value), "utf-8"));
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	private static byte[] multipart(String boundary, ArrayList<? extends NameValuePair> values,
			ArrayList<? extends NameValuePair> files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (values != null) {
			for (NameValuePair pair : values) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ pair.name + "\"\r\n\r\n" + pair.value + "\r\n").getBytes("utf-8"));
			}
		}
		for (NameValuePair pair : files) {
			File file = new File(String.valueOf(pair.value));
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.name
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
			// The whole file is read into memory; a missing path throws here, before any byte of
			// the request is sent.
			out.write(readAll(new FileInputStream(file)));
			out.write("\r\n".getBytes("utf-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
		return out.toByteArray();
	}

}
