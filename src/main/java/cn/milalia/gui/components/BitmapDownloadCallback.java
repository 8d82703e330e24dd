/*
 * Decodes a downloaded image stream and hands the bitmap to its load task along with the target
 * file and the keepOnDisk flag. It then stores the bitmap in the owner's cache under the entry's
 * key and notifies the entry.
 */
package cn.milalia.gui.components;

import android.graphics.Bitmap;

import cn.milalia.framework.network.RawNetworkCallback;
import cn.milalia.framework.utils.BitmapUtils;

import java.io.File;
import java.io.InputStream;

class BitmapDownloadCallback implements RawNetworkCallback {

	final BitmapProcessor.BitmapLoadTask loadTask;

	final File file;

	final BitmapProcessor.BitmapCacheEntry cacheEntry;
	
	final boolean keepOnDisk;

	BitmapDownloadCallback(BitmapProcessor.BitmapLoadTask task, File f, boolean keepOnDisk, BitmapProcessor.BitmapCacheEntry entry) {
		this.loadTask = task;
		this.file = f;
		this.keepOnDisk = keepOnDisk;
		this.cacheEntry = entry;
	}

	@Override
	public void onResponse(InputStream is) {
		BitmapProcessor.BitmapDecoderStream bs = new BitmapProcessor.BitmapDecoderStream(is);
		Bitmap b = BitmapUtils.decodeStream(bs, 1);

		// A null or recycled bitmap ends the request without delivering, caching or notifying.
		// pendingRequest is cleared on both paths.
		if (b == null || b.isRecycled()) {
			this.loadTask.pendingRequest = null;
			return;
		}

		this.loadTask.deliver(b, this.file, keepOnDisk);
		if (b != null) {
			this.loadTask.owner.cache.put(this.cacheEntry.key, b);
			this.cacheEntry.notifyLoaded(b);
		}
		this.loadTask.pendingRequest = null;
	}

}
