package cn.milalia.recorder;

import android.opengl.GLSurfaceView;
import android.os.Handler;

/**
 * The renderer a SrecGLSurfaceView runs: it wraps the game's renderer and hands the frames the
 * game draws to its GLRecorder.
 */
interface GLFrameRenderer extends GLSurfaceView.Renderer {

	/** Binds the recorder (which keeps this renderer for its frame size and captures). */
	void attachRecorder(GLRecorder recorder);

	/**
	 * The game's renderer, whose calls this renderer passes on.
	 */
	void setWrappedRenderer(GLSurfaceView.Renderer renderer);

	/** The frame size: the size of the view and its surface. */
	void setSize(int width, int height);

	/**
	 * Width of the frames read, as last given to setSize.
	 */
	int getFrameWidth();

	int getFrameHeight();

	/**
	 * Hands the next frame drawn (RGB_565, rows bottom-up as GL keeps them) to the callback as
	 * message.obj, on the main thread.
	 */
	void onFrameCapture(Handler.Callback callback);
}
