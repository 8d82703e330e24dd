/*
 * Record of a local video being uploaded, plus a static cache of such records keyed by videoId.
 * The cache is filled lazily from UserPrefs' uploading list and written back in full on every
 * addOrUpdate and remove. A static listener hears about updates, removals and stops, and a static
 * list tracks active uploads. Each constructor loads the cache, so addOrUpdate and remove on any
 * instance find it ready. Instance methods read the local file's media metadata for the thumbnail,
 * duration and size.
 */
package cn.milalia.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.JsonFormatter;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

public class VideoInfo implements Serializable {

	/**
	 * 已缓存的视频，以videoId为键
	 */
	private static HashMap<String, VideoInfo> cache;
	/**
	 * Shared list of videos marked active. It is created on the first addToActive.
	 */
	private static ArrayList<VideoInfo> activeVideos;
	/**
	 * One listener for all videos. Setting a new one replaces the old one.
	 */
	private static OnUpdateListener listener;
	
	public static interface OnUpdateListener {
		public void onRemove(VideoInfo video);
		
		public void onUpdate(VideoInfo video);
		
		public void onStop(VideoInfo video);
	}
	
	public static void setOnUpdateListener(OnUpdateListener l) {
		listener = l;
	}
	
	/**
	 * Returns a new list on each call. Its order follows the HashMap and is not specified.
	 */
	public static ArrayList<VideoInfo> getVideos(Context context) {
		load(context);
		
		ArrayList<VideoInfo> array = new ArrayList<VideoInfo>();
		Set<Entry<String, VideoInfo>> entries = cache.entrySet();
		for (Entry<String, VideoInfo> entry : entries) {
			array.add(entry.getValue());
		}
		
		return array;
	}
	
	/**
	 * 创建时间
	 */
	public long createAt;
	
	/**
	 * 本地视频文件路径
	 */
	public String path;
	
	/**
	 * 标题
	 */
	public String title;
	
	/**
	 * 介绍
	 */
	public String text;
	
	/**
	 * 视频的其它附加数据
	 */
	public HashMap<String, String> attData;
	
	/**
	 * 视频Id
	 */
	public String videoId;
	
	/**
	 * 上传后返回的视频vid
	 */
	public String vid;
	
	/**
	 * 视频上传进度
	 */
	public int progress;
	
	/**
	 * 视频上传地址
	 */
	public String uploadUrl;
	
	/*
	 * 附加到本视频的对象
	 */
	private HashMap<VideoInfo, Object> attachments;
	
	/**
	 * 当前的视频对象
	 */
	public static VideoInfo currentVideo;
	
	/**
	 * createAt is set to the current time. load overwrites it for restored entries.
	 */
	public VideoInfo(Context context) {
		load(context);
		this.createAt = System.currentTimeMillis();
	}
	
	private static final Object lock = new Object();
	
	private static void load(Context context) {
		synchronized (lock) {
			if (cache == null) {
				UserPrefs prefs = UserPrefs.getInstance(context);
				ArrayList<HashMap<String, Object>> array = prefs.getUploading();
				// cache is assigned before the loop because each nested new VideoInfo calls load
				// again. Java's reentrant lock lets that call in, and it sees a non-null cache and
				// returns without reloading.
				cache = new HashMap<String, VideoInfo>();
				for (HashMap<String, Object> data : array) {
					try {
						VideoInfo video = new VideoInfo(context);
						// A missing createAt or progress makes the unboxing throw. Only that entry
						// is then logged and skipped.
						video.createAt = (Long) data.get("createAt");
						video.path = (String) data.get("path");
						video.title = (String) data.get("title");
						video.text = (String) data.get("text");
						video.attData = (HashMap<String, String>) data.get("attData");
						video.videoId = (String) data.get("videoId");
						video.progress = (Integer) data.get("progress");
						video.uploadUrl = (String) data.get("uploadUrl");
						video.vid = (String) data.get("vid");
						// A later record with the same videoId replaces an earlier one, and all
						// null ids share one slot.
						cache.put(video.videoId, video);
					} catch (Throwable t) {
						ErrorLogger.error(t);
					}
				}
			}
		}
	}
	
	/**
	 * The whole cache is written back on each call, using the same keys that load reads.
	 */
	private void save(Context context) {
		synchronized (lock) {
			ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String,Object>>();
			Set<Entry<String, VideoInfo>> set = cache.entrySet();
			for (Entry<String, VideoInfo> entry : set) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				VideoInfo video = entry.getValue();
				data.put("createAt", video.createAt);
				data.put("path", video.path);
				data.put("title", video.title);
				data.put("text", video.text);
				data.put("attData", video.attData);
				data.put("videoId", video.videoId);
				data.put("progress", video.progress);
				data.put("uploadUrl", video.uploadUrl);
				data.put("vid", video.vid);
				array.add(data);
			}
			UserPrefs prefs = UserPrefs.getInstance(context);
			prefs.setUploading(array);
		}
	}
	
	@SneakyThrows
	public Bitmap getThumbnail() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration is in milliseconds, and multiplying by 300 gives microseconds at 30% of the
			// video. For example, 10000 ms gives 3,000,000 µs, a frame at 3 s.
			long us = ResourceUtil.parseLong(value) * 300;
			return retriever.getFrameAtTime(us);
		} finally {
			retriever.release();
		}
	}
	
	public Bitmap getThumbnail(int width) {
		Bitmap original = getThumbnail();
		int[] ws = new int[] {original.getWidth(), original.getHeight()};
		// The target height keeps the aspect ratio with integer division. For example, a 1280x720
		// frame with width 320 gives 320x180.
		int[] wsOut = new int[] {width, ws[1] * width / ws[0]};
		int[] scaledOut = BitmapUtils.fitSize(ws, wsOut);
		return BitmapUtils.scale(original, scaledOut[0], scaledOut[1], 0, 0, 0, 0);
	}
	
	/**
	 * 保存缩略图，返回文件的路径
	 */
	public String saveThumbnail(Context context, int width) throws IOException {
		// The name is always "thumb.jpg" in the cache path, so each call overwrites the previous
		// thumbnail. Quality is 60.
		String dir = ResourceUtil.getCachePath(context);
		final java.io.File file = new java.io.File(dir, "thumb.jpg");
		final java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
		try {
			getThumbnail(width).compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		return file.getAbsolutePath();
	}
	
	public void addOrUpdate(Context context) {
		// videoId must be set first, because it is the cache key, and an existing entry with the
		// same id is replaced.
		cache.put(videoId, VideoInfo.this);
		save(context);
		if (listener != null) {
			listener.onUpdate(VideoInfo.this);
		}
	}
	
	/**
	 * Each instance has its own map, and the key is always this instance, so it holds one value
	 * that a second call replaces.
	 */
	public void setAttachment(Object value) {
		synchronized(lock) {
			if (attachments == null) {
				attachments = new HashMap<VideoInfo, Object>();
			}
		}
		
		attachments.put(VideoInfo.this, value);
	}
	
	@SneakyThrows
	public long getDuration() {
		long duration;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = ResourceUtil.parseLong(str);
		} catch (Throwable t) {
			ErrorLogger.error(t);
			// Any failure to read the duration yields 0.
			duration = 0;
		} finally {
			retriever.release();
		}
		return duration;
	}
	
	public void remove(Context context) {
		cache.remove(videoId);
		save(context);
		if (listener != null) {
			listener.onRemove(VideoInfo.this);
		}
	}
	
	public void addToActive() {
		synchronized(lock) {
			if (activeVideos == null) {
				activeVideos = new ArrayList<VideoInfo>();
			}
		}
		
		// A second call adds a second entry, and stop removes only one occurrence per call.
		activeVideos.add(VideoInfo.this);
	}
	
	public boolean isActive() {
		// equals is not overridden, so this checks for this exact instance.
		return (activeVideos == null ? false : activeVideos.indexOf(VideoInfo.this) > -1);
	}
	
	public void stop() {
		if (activeVideos != null) {
			activeVideos.remove(VideoInfo.this);
		}
		
		if (listener != null) {
			listener.onStop(VideoInfo.this);
		}
	}
	
	public Object getAttachment() {
		return (attachments == null ? null : attachments.get(VideoInfo.this));
	}
	
	public long getFileSize() {
		long size;
		try {
			java.io.File file = new java.io.File(path);
			size = file.length();
		} catch (Throwable t) {
			ErrorLogger.error(t);
			// Returns -1 only when an exception is thrown, such as for a null path. A missing file
			// gives 0 from File.length().
			size = -1;
		}
		return size;
	}
	
	@Override
	public String toString() {
		// Serializes the same fields as save, except title.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("createAt", createAt);
		data.put("path", path);
		data.put("text", text);
		data.put("attData", attData);
		data.put("videoId", videoId);
		data.put("progress", progress);
		data.put("uploadUrl", uploadUrl);
		data.put("vid", vid);
		return new JsonFormatter().toJson(data);
	}
	
}
