/*
 * Abstract GLSurfaceView that gives each view its own GLRecorder and a recording renderer placed
 * between the view and the app's renderer. The subclass supplies the app key. setRenderer wraps
 * the app's renderer, and size changes are forwarded to the recording renderer.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class SrecGLSurfaceView extends GLSurfaceView {

	private GLRecorder recorder;
	private GLFrameRenderer renderer;

	public SrecGLSurfaceView(Context context) {
		super(context);
		initRecorder(context);
	}

	public SrecGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRecorder(context);
	}

	private void initRecorder(Context context) {
		// OpenGL ES 2 is set in the constructor so that it comes before setRenderer, as
		// GLSurfaceView requires.
		setEGLContextClientVersion(2);
		// getMilaLiaAppkey is called from the constructor, so subclass fields are not yet
		// initialised.
		recorder = new GLRecorder(context, getMilaLiaAppkey());
		renderer = new SurfaceViewRecorder(this);
		renderer.attachRecorder(recorder);
	}

	public final GLRecorder getRecorder() {
		return recorder;
	}

	/**
	 * 获得用户 appkey.
	 */
	protected abstract String getMilaLiaAppkey();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skipped in the layout editor.
		if (!isInEditMode()) {
			renderer.setSize(w, h);
		}
	}

	@Override
	public final void setRenderer(Renderer renderer) {
		this.renderer.setWrappedRenderer(renderer);
		super.setRenderer(this.renderer);
	}
}
