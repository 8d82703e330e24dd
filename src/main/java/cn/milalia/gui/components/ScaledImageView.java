package cn.milalia.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view for cropping: the picture is moved with one finger, zoomed with two, turned by
 * rotate(), and cropBitmap cuts out what a rectangle of the view shows.
 */
public class ScaledImageView extends ImageView {
	private Bitmap bitmap;
	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// MATRIX is the only scale type under which the view draws with the matrix set by
		// setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float s = detector.getScaleFactor();
						// The factor is relative to the last scale event, so the steps multiply
						// up. Scaling about the focus keeps the point between the fingers in
						// place.
						matrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());
						setImageMatrix(matrix);
						return true;
					}
				});
	}

	/**
	 * Shows the bitmap fitted into the view and centred.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		fitBitmap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout the view is 0×0 and fitBitmap does nothing, so a bitmap set
		// earlier is fitted here. A resize also drops the user's zoom, pan and rotation.
		fitBitmap();
	}

	private void fitBitmap() {
		matrix.reset();
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			// View 1080×1920, bitmap 4000×3000: scale = min(0.27, 0.64) = 0.27, giving 1080×810
			// shifted down by (1920 − 810) / 2 = 555.
			float scale = Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight());
			matrix.postScale(scale, scale);
			matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
					(getHeight() - bitmap.getHeight() * scale) / 2);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Turns the picture by 90 degrees clockwise about the view's centre.
	 */
	public void rotate() {
		matrix.postRotate(90, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}

	/**
	 * Returns what the rect (in view coordinates) shows of the picture, at the picture's own
	 * scale, on black where it shows none.
	 */
	public Bitmap cropBitmap(Rect rect) {
		float[] values = new float[9];
		matrix.getValues(values);
		// the view-to-picture scale, whatever the rotation
		float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
		// A 540-pixel-wide rect at scale 0.27 gives 2000 output pixels. The floor of 1 keeps
		// createBitmap from getting a zero size.
		int width = Math.max(1, Math.round(rect.width() / scale));
		int height = Math.max(1, Math.round(rect.height() / scale));
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(0xff000000);
		Matrix m = new Matrix(matrix);
		// Moves the rect's corner to the origin, then undoes the view scale so the output is at
		// picture resolution. Any rotation stays in the matrix.
		m.postTranslate(-rect.left, -rect.top);
		m.postScale(1 / scale, 1 / scale);
		// Needs a bitmap set by setBitmap first.
		canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress is current when ACTION_MOVE is
		// handled below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(matrix);
				}
				// Updated even when not panning, so the first move after a pinch does not jump.
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger left on the screen goes on moving the picture from where it is
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			default:
				break;
		}
		// Claiming every event keeps the MOVE and UP events of the gesture coming.
		return true;
	}

}
