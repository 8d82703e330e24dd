package cn.milalia.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

/**
 * Image loader behind AsyncImageView: a memory cache, a disk cache in the "images" cache folder,
 * and one worker thread that loads each url once, however many views wait for it.
 */
class BitmapProcessor {
	private static BitmapProcessor instance;

	final Map<String, Bitmap> cache;
	private final Context context;
	private final Handler uiHandler;
	// requests the worker has not taken yet, oldest first
	private final LinkedList<BitmapCacheEntry> queue;
	// every unfinished request, by url
	private final HashMap<String, BitmapCacheEntry> requests;
	private final ImageTaskHolder holder;
	private final Timer timer;

	private BitmapProcessor(Context context) {
		this.context = context;
		cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		uiHandler = new Handler(Looper.getMainLooper());
		queue = new LinkedList<BitmapCacheEntry>();
		requests = new HashMap<String, BitmapCacheEntry>();
		holder = new ImageTaskHolder(new BitmapLoadTask(this));
		holder.task.start();
		// wakes the worker now and then, see CountdownTask
		timer = new Timer("BitmapProcessor", true);
		timer.schedule(new CountdownTask(holder), 0, 100);
	}

	static synchronized BitmapProcessor getInstance(Context context) {
		// The instance is tied to the application context. A different one stops the old worker
		// and timer and starts afresh, so cached bitmaps and unfinished requests are dropped.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.stop();
			}
			instance = new BitmapProcessor(app);
		}
		return instance;
	}

	private void stop() {
		timer.cancel();
		// Clearing the flag and then waking lets a worker blocked on the queue leave its loop.
		holder.task.running = false;
		holder.refresh();
	}

	Bitmap getCachedBitmap(String url) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null && bitmap.isRecycled()) {
			cache.remove(url);
			return null;
		}
		return bitmap;
	}

	/**
	 * Queues url unless it is already loading; the view is told once it has loaded.
	 */
	void load(String url, AsyncImageView view) {
		BitmapCacheEntry entry;
		// requests and queue change together under the queue lock, so an unfinished url is never
		// queued twice.
		synchronized (queue) {
			entry = requests.get(url);
			if (entry == null) {
				entry = new BitmapCacheEntry(url);
				requests.put(url, entry);
				queue.add(entry);
				queue.notifyAll();
			}
		}
		// If the entry has already loaded, addView posts its bitmap to the view at once.
		entry.addView(view);
	}

	private BitmapCacheEntry nextRequest() throws InterruptedException {
		synchronized (queue) {
			// This uses if, not while: a wake with an empty queue returns null, which run skips,
			// and the loop then checks running again.
			if (queue.isEmpty()) {
				queue.wait();
			}
			return queue.poll();
		}
	}

	private void finish(BitmapCacheEntry entry) {
		synchronized (queue) {
			// The entry is removed whether the load worked or threw, so a later load of the url
			// starts a new request.
			requests.remove(entry.key);
		}
	}

	File getCacheFile(String url) throws Throwable {
		// The file name is the MD5 of the url in 32 lowercase hex characters, so any url maps to a
		// valid file name.
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder name = new StringBuilder();
		for (byte b : md.digest(url.getBytes("utf-8"))) {
			// Masking keeps the byte unsigned, so -1 prints as ff.
			name.append(String.format("%02x", b & 0xff));
		}
		return new File(ResourceUtil.getCachePath(context, "images"), name.toString());
	}

	/**
	 * The worker: takes one request at a time and reads its picture from a local file, the disk
	 * cache, or the network.
	 */
	class BitmapLoadTask extends Thread {
		final BitmapProcessor owner;
		volatile boolean running;
		volatile BitmapCacheEntry pendingRequest;

		BitmapLoadTask(BitmapProcessor owner) {
			super("BitmapLoadTask");
			setDaemon(true);
			this.owner = owner;
			running = true;
		}

		@Override
		public void run() {
			while (running) {
				try {
					BitmapCacheEntry entry = nextRequest();
					if (entry != null) {
						try {
							load(entry);
						} catch (Throwable t) {
							// A failed load is only logged; the worker goes on to the next
							// request.
							ErrorLogger.log(t);
						}
						finish(entry);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the worker for good.
					return;
				}
			}
		}

		private void load(BitmapCacheEntry entry) throws Throwable {
			String url = entry.key;
			// Any url that is not http or https is opened as a local file and is never copied into
			// the disk cache.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				read(new FileInputStream(url), null, false, entry);
				return;
			}

			File file = getCacheFile(url);
			if (file.exists()) {
				// A disk cache hit skips the network and passes false, so the file is not written
				// again.
				read(new FileInputStream(file), file, false, entry);
				return;
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try {
				// Any status other than 200 loads nothing.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					read(conn.getInputStream(), file, true, entry);
				}
			} finally {
				conn.disconnect();
			}
		}

		private void read(InputStream is, File file, boolean keepOnDisk, BitmapCacheEntry entry)
				throws IOException {
			try {
				new BitmapDownloadCallback(this, file, keepOnDisk, entry).onResponse(is);
			} finally {
				// The stream is closed even when decoding throws.
				is.close();
			}
		}

		/**
		 * Keeps a downloaded picture in the disk cache.
		 */
		void deliver(Bitmap bitmap, File file, boolean keepOnDisk) {
			// Only network downloads are written; local files and disk cache hits pass false.
			if (!keepOnDisk || file == null) {
				return;
			}
			try {
				File folder = file.getParentFile();
				if (folder != null && !folder.exists()) {
					folder.mkdirs();
				}
				OutputStream os = new FileOutputStream(file);
				try {
					// PNG is lossless, so the quality value 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				} finally {
					os.close();
				}
			} catch (Throwable t) {
				ErrorLogger.log(t);
				// A partly written file is removed so a later load does not read it from the disk
				// cache.
				file.delete();
			}
		}
	}

	/**
	 * One url being loaded and the views waiting for it.
	 */
	class BitmapCacheEntry {
		final String key;
		private final ArrayList<AsyncImageView> views;
		private Bitmap bitmap;

		BitmapCacheEntry(String url) {
			key = url;
			views = new ArrayList<AsyncImageView>();
		}

		synchronized void addView(AsyncImageView view) {
			// A view added after the load gets the bitmap at once instead of waiting.
			if (bitmap != null) {
				post(view, bitmap);
			} else {
				views.add(view);
			}
		}

		synchronized void notifyLoaded(Bitmap bitmap) {
			this.bitmap = bitmap;
			for (AsyncImageView view : views) {
				post(view, bitmap);
			}
			// The list is cleared so each view is told only once.
			views.clear();
		}

		private void post(final AsyncImageView view, final Bitmap bitmap) {
			uiHandler.post(new Runnable() {
				public void run() {
					// The key goes along so a view rebound to another url can ignore this result.
					view.onImageLoaded(key, bitmap);
				}
			});
		}
	}

	/**
	 * Network streams may skip fewer bytes than asked, even none before their end, which the
	 * decoder takes for the end of the data; such bytes are read instead.
	 */
	static class BitmapDecoderStream extends FilterInputStream {

		BitmapDecoderStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long total = 0;
			while (total < n) {
				long skipped = in.skip(n - total);
				if (skipped == 0) {
					// When skip makes no progress, one byte is read instead, and -1 ends the loop
					// early. For n = 10 with a stream that never skips, ten bytes are read one at
					// a time.
					if (read() < 0) {
						break;
					}
					skipped = 1;
				}
				total += skipped;
			}
			return total;
		}
	}

	/**
	 * Holds the worker for the timer; refresh wakes it to look at the queue again.
	 */
	class ImageTaskHolder {
		final BitmapLoadTask task;

		ImageTaskHolder(BitmapLoadTask task) {
			this.task = task;
		}

		void refresh() {
			synchronized (queue) {
				// This wakes a worker waiting in nextRequest.
				queue.notifyAll();
			}
		}
	}

}
