package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.network.HttpClient;
import cn.milalia.framework.network.HttpRequest;
import cn.milalia.framework.network.HttpResponseCallback;
import cn.milalia.framework.network.NameValuePair;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Uploads a video file to its Polyv upload address, resuming at the offset the server already
 * holds: each chunk is POSTed with an Offset header and the server answers the new Offset.
 * Progress goes to the callback as arg1 = 2 with an Integer percent, then arg1 = 1.
 */
final class VideoUploadTask extends SafeThread {

	private static final int CHUNK_SIZE = 256 * 1024;

	final Handler.Callback callback;
	final String videoPath;
	final String uploadUrl;

	VideoUploadTask(String name, Handler.Callback callback, String videoPath, String uploadUrl) {
		super(name);
		this.callback = callback;
		this.videoPath = videoPath;
		this.uploadUrl = uploadUrl;
	}

	@Override
	protected void runTask() throws IOException {
		// Starts where the server says it has data. If it already holds the whole file, the loop
		// is skipped: 100% is reported, then 1.
		long offset = MilaLiaApi.getUploadOffset(uploadUrl);
		RandomAccessFile file = new RandomAccessFile(videoPath, "r");
		try {
			long length = file.length();
			MilaLiaApi.dispatchResult(2, percent(offset, length), callback);
			byte[] buffer = new byte[CHUNK_SIZE];
			while (offset < length) {
				// The last chunk may be short. For example, 600 KiB is sent as 256, 256 and 88
				// KiB.
				int len = (int) Math.min(CHUNK_SIZE, length - offset);
				file.seek(offset);
				file.readFully(buffer, 0, len);
				// The copy has the exact length, so the reused buffer's stale bytes are never
				// sent. The next offset comes from the server's reply, not from offset + len.
				offset = sendChunk(offset, Arrays.copyOf(buffer, len));
				MilaLiaApi.dispatchResult(2, percent(offset, length), callback);
			}
		} finally {
			// Closed even when a chunk fails; 1 is dispatched only after every chunk is sent.
			file.close();
		}
		MilaLiaApi.dispatchResult(1, null, callback);
	}

	/** Sends the bytes that start at offset; returns the offset the server reports after them. */
	private long sendChunk(long offset, byte[] data) throws IOException {
		ArrayList<NameValuePair<String>> headers = new ArrayList<NameValuePair<String>>();
		headers.add(new NameValuePair<String>("Offset", String.valueOf(offset)));
		HttpRequest request = new HttpRequest();
		request.setBody(data);
		final HttpResponse[] reply = new HttpResponse[1];
		new HttpClient().postBytes(uploadUrl, headers, request, new HttpResponseCallback() {
			public void onResponse(HttpResponse response) {
				reply[0] = response;
			}
		});
		// reply[0] is read as soon as postBytes returns.
		int code = reply[0].getStatusLine().getStatusCode();
		Header newOffset = reply[0].getFirstHeader("Offset");
		// A non-2xx code or a missing Offset header ends the upload through onError, which
		// dispatches 0.
		if (code / 100 != 2 || newOffset == null) {
			throw new IOException("Upload failed at offset " + offset + ": HTTP " + code);
		}
		return ResourceUtil.parseLong(newOffset.getValue());
	}

	private static Integer percent(long offset, long length) {
		// An empty file counts as 100%. For example, 262144 of 1048576 bytes gives 25, computed in
		// long arithmetic.
		return length <= 0 ? 100 : (int) (offset * 100 / length);
	}

	@Override
	protected void onError(Throwable throwable) {
		MilaLiaApi.dispatchResult(0, throwable, callback);
	}

}
