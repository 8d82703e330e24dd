package cn.milalia.recorder;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;

import cn.milalia.framework.utils.MessageDispatcher;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads the GL frame just drawn (RGB_565, rows bottom-up as GL keeps them), on the GL thread: while
 * the recorder records, into a buffer offered to it; for pending capture requests, into a frame
 * handed to each request's callback (message.obj) on the main thread. Shared by the GL, Cocos2d-x
 * and Unity renderers.
 */
class FrameGrabber {
	private int width;
	private int height;
	private ByteBuffer frame;
	private ByteBuffer captured;
	private final ArrayList<Handler.Callback> requests = new ArrayList<Handler.Callback>();

	synchronized void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	synchronized int getWidth() {
		return width;
	}

	synchronized int getHeight() {
		return height;
	}

	void onFrameCapture(Handler.Callback callback) {
		synchronized (requests) {
			requests.add(callback);
		}
	}

	/** Called on the GL thread after each frame is drawn. */
	void grab(Recorder recorder) {
		int width = getWidth();
		int height = getHeight();
		// Nothing is read until a size has been set.
		if (width <= 0 || height <= 0) {
			return;
		}
		// RGB_565 is 2 bytes per pixel: 1280×720 gives 1,843,200 bytes.
		int size = width * height * 2;
		// Frames are read for the encoder only while running, not while starting, paused or
		// stopping.
		if (recorder != null && recorder.getState() == Recorder.STATE_STARTED) {
			// Reallocated only on a size change. The buffer is direct so the native side can write
			// into it.
			if (frame == null || frame.capacity() != size) {
				frame = ByteBuffer.allocateDirect(size);
			}
			MilaLiaNative.captureFrame(width, height, PixelFormat.RGB_565, false, frame);
			// the encoder keeps the filled frame and gives back a free one
			frame = recorder.offerFrame(frame);
		}
		Handler.Callback[] callbacks;
		synchronized (requests) {
			// Without requests the second read-back is skipped.
			if (requests.isEmpty()) {
				return;
			}
			// Copied and cleared under the lock. A request added during the read waits for the
			// next frame.
			callbacks = requests.toArray(new Handler.Callback[requests.size()]);
			requests.clear();
		}
		if (captured == null || captured.capacity() != size) {
			captured = ByteBuffer.allocateDirect(size);
		}
		// the callbacks copy the frame under the same lock
		synchronized (captured) {
			MilaLiaNative.captureFrame(width, height, PixelFormat.RGB_565, false, captured);
		}
		for (Handler.Callback callback : callbacks) {
			Message message = new Message();
			// Every callback gets the same buffer, and it is overwritten at the next capture. The
			// callbacks must copy it rather than keep it.
			message.obj = captured;
			MessageDispatcher.sendMessage(message, callback);
		}
	}
}
