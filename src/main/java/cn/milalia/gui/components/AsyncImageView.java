package cn.milalia.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that loads its picture from a URL or a local file in the background (through
 * BitmapProcessor and its "images" cache folder), showing a default picture meanwhile. It can
 * clip its corners and crop the picture to fill the view.
 */
public class AsyncImageView extends ImageView {
	private String url;
	// top-left, top-right, bottom-right, bottom-left
	private float[] radii;
	private Path clipPath;
	private RectF clipRect;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows defaultResId (0 for none) at once, then the picture at url when it has loaded. A url
	 * that does not start with http is read as a file path.
	 */
	public void loadImage(String url, int defaultResId) {
		// The url is stored before any early return, so a late result for an earlier url is
		// rejected in onImageLoaded.
		this.url = url;
		if (defaultResId > 0) {
			setImageResource(defaultResId);
		} else {
			setImageBitmap(null);
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		BitmapProcessor processor = BitmapProcessor.getInstance(getContext());
		// A memory cache hit is shown at once. Otherwise the view waits on the processor's request
		// for this url.
		Bitmap bitmap = processor.getCachedBitmap(url);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			processor.load(url, this);
		}
	}

	/**
	 * Called on the UI thread once the picture at url has loaded.
	 */
	final void onImageLoaded(String url, Bitmap bitmap) {
		// the view may have been rebound to another url meanwhile
		if (url.equals(this.url) && bitmap != null && !bitmap.isRecycled()) {
			setImageBitmap(bitmap);
		}
	}

	/**
	 * Shows a bitmap directly; a load still running for this view is ignored.
	 */
	public void setBitmap(Bitmap bitmap) {
		url = null;
		setImageBitmap(bitmap);
	}

	public void setRound(int radius) {
		setCornerRadii(radius, radius, radius, radius);
	}

	public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		// addRoundRect takes an x and a y radius per corner, so each value appears twice, in this
		// corner order.
		radii = new float[] {topLeft, topLeft, topRight, topRight,
				bottomRight, bottomRight, bottomLeft, bottomLeft};
		invalidate();
	}

	public void setScaleToCropCenter(boolean crop) {
		setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radii == null) {
			super.onDraw(canvas);
			return;
		}
		// The path and rect are made once and reused on later draws.
		if (clipPath == null) {
			clipPath = new Path();
			clipRect = new RectF();
		}
		clipPath.reset();
		clipRect.set(0, 0, getWidth(), getHeight());
		clipPath.addRoundRect(clipRect, radii, Path.Direction.CW);
		// Saving and restoring keeps the clip from reaching anything drawn after this view.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}

}
