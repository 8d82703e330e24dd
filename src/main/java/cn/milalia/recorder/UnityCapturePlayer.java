package cn.milalia.recorder;

import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Unity player that also records: the frame size follows its surface, and each frame Unity
 * draws is read for the UnityRecorder and for pending captures.
 */
class UnityCapturePlayer extends UnityPlayer {
	private UnityRecorder recorder;
	private final FrameGrabber grabber = new FrameGrabber();

	UnityCapturePlayer(SrecUnityPlayerActivity activity) {
		super(activity);
	}

	/** Records this player's frames with the recorder, at the current surface size. */
	void setRecorder(UnityRecorder recorder) {
		this.recorder = recorder;
		recorder.setFrameSize(grabber.getWidth(), grabber.getHeight());
	}

	int getFrameWidth() {
		return grabber.getWidth();
	}

	int getFrameHeight() {
		return grabber.getHeight();
	}

	/**
	 * Hands the next frame drawn (RGB_565, rows bottom-up as GL keeps them) to the callback as
	 * message.obj, on the main thread.
	 */
	void onFrameCapture(Handler.Callback callback) {
		grabber.onFrameCapture(callback);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		grabber.setSize(width, height);
		if (recorder != null) {
			recorder.setFrameSize(width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		grabber.grab(recorder);
	}
}
