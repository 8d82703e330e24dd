package cn.milalia.recorder;

import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * The Cocos2d-x renderer that records: it runs the engine's frames, looks the encoder settings up
 * once the GL surface exists (the GL info needs the GL thread), and reads each frame drawn for the
 * Cocos2DRecorder and for pending captures. The frame is the game's window (setSize) times its
 * scale (setScale) once the game gives them, the whole surface until then.
 */
abstract class Cocos2DFrameRenderer extends Cocos2dxRenderer {
	private Cocos2DRecorder recorder;
	private final FrameGrabber grabber = new FrameGrabber();
	private int surfaceWidth;
	private int surfaceHeight;
	private int winWidth;
	private int winHeight;
	private float scaleX = 1;
	private float scaleY = 1;

	/** Binds the recorder (which keeps this renderer for its window, frame size and captures). */
	final void attachRecorder(Cocos2DRecorder recorder) {
		this.recorder = recorder;
		// Must come before any size change or surface callback, because they all use the recorder
		// without a null check.
		recorder.setFrameRenderer(this);
	}

	final int getFrameWidth() {
		return grabber.getWidth();
	}

	final int getFrameHeight() {
		return grabber.getHeight();
	}

	final void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
		updateFrameSize();
	}

	final void setSize(int width, int height) {
		winWidth = width;
		winHeight = height;
		updateFrameSize();
	}

	/**
	 * Hands the next frame drawn (RGB_565, rows bottom-up as GL keeps them) to the callback as
	 * message.obj, on the main thread.
	 */
	final void onFrameCapture(Handler.Callback callback) {
		grabber.onFrameCapture(callback);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// Runs on the GL thread, after the engine's own setup.
		recorder.initEncoder();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		surfaceWidth = width;
		surfaceHeight = height;
		updateFrameSize();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		// Read after the engine has drawn, so the read-back holds the finished frame.
		grabber.grab(recorder);
	}

	/**
	 * Synchronized so the window and scale are read together as one set.
	 */
	private synchronized void updateFrameSize() {
		// Window 480×320 at scale 2.25 gives a 1080×720 frame. Until the game gives a window size,
		// the surface size is used.
		int width = winWidth > 0 ? Math.round(winWidth * scaleX) : surfaceWidth;
		int height = winHeight > 0 ? Math.round(winHeight * scaleY) : surfaceHeight;
		grabber.setSize(width, height);
		recorder.setFrameSize(width, height);
	}
}
