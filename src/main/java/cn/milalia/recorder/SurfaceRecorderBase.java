package cn.milalia.recorder;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the game's renderer and records what it draws: the encoder settings are looked up once the
 * GL surface exists (the GL info needs the GL thread), the frame size follows the surface, and
 * each frame the game draws is read for the recorder and for pending captures.
 */
class SurfaceRecorderBase implements GLFrameRenderer {
	private GLRecorder recorder;
	private GLSurfaceView.Renderer renderer;
	private final FrameGrabber grabber = new FrameGrabber();

	@Override
	public void attachRecorder(GLRecorder recorder) {
		this.recorder = recorder;
		recorder.setFrameRenderer(this);
	}

	@Override
	public void setWrappedRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void setSize(int width, int height) {
		grabber.setSize(width, height);
		recorder.setFrameSize(width, height);
	}

	@Override
	public int getFrameWidth() {
		return grabber.getWidth();
	}

	@Override
	public int getFrameHeight() {
		return grabber.getHeight();
	}

	@Override
	public void onFrameCapture(Handler.Callback callback) {
		grabber.onFrameCapture(callback);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated(gl, config);
		recorder.initEncoder();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
		setSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderer.onDrawFrame(gl);
		grabber.grab(recorder);
	}
}
