package cn.milalia.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

/**
 * Bitmap decoding, sizing, cropping, rounding, blurring and colour blending.
 */
public class BitmapUtils {

	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Decodes a stream, keeping one pixel in sampleSize along each side. */
	public static Bitmap decodeStream(InputStream is, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A value of 4 turns 1000x800 into 250x200. The decoder rounds down to a power of two, and
		// values below 1 act as 1.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * The largest size with the aspect ratio of src that fits in box. A src without a size yet
	 * ({0,0}) takes the whole box.
	 */
	public static int[] fitSize(int[] src, int[] box) {
		// Any non-positive side counts as not known yet.
		if (src[0] <= 0 || src[1] <= 0) {
			return new int[] {box[0], box[1]};
		}
		// Compared by cross-multiplying: the side that is relatively longer fills the box.
		if ((long) src[0] * box[1] >= (long) src[1] * box[0]) {
			// Example: src 400x200 in box 300x300. 120000 >= 60000, so the width fills: {300,
			// 200*300/400 = 150}. Longs keep the products from overflowing.
			return new int[] {box[0], (int) ((long) src[1] * box[0] / src[0])};
		}
		// Division rounds down.
		return new int[] {(int) ((long) src[0] * box[1] / src[1]), box[1]};
	}

	/** Removes the margins from each edge of the bitmap, then scales what is left to width x height. */
	public static Bitmap scale(Bitmap src, int width, int height, int left, int top, int right,
			int bottom) {
		Bitmap cut = crop(src, left, top, right, bottom);
		return Bitmap.createScaledBitmap(cut, width, height, true);
	}

	/** Removes the given margins (in pixels) from each edge. */
	public static Bitmap crop(Bitmap src, int left, int top, int right, int bottom) {
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			// With no margins the same bitmap object is returned, not a copy.
			return src;
		}
		// Margins must leave a positive size. Width 100 with left 10 and right 20 gives 70.
		return Bitmap.createBitmap(src, left, top, src.getWidth() - left - right,
				src.getHeight() - top - bottom);
	}

	/**
	 * Draws the bitmap at width x height with the corners rounded by the given radii, in the
	 * order top-left, top-right, bottom-left, bottom-right.
	 */
	public static Bitmap roundCorners(Bitmap src, int width, int height, int topLeft, int topRight,
			int bottomLeft, int bottomRight) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Path path = new Path();
		// Path takes an x,y radius pair per corner clockwise from top-left: top-left, top-right,
		// bottom-right, bottom-left.
		path.addRoundRect(new RectF(0, 0, width, height), new float[] {topLeft, topLeft, topRight,
				topRight, bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
		canvas.clipPath(path);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// src is stretched to fill the whole size; its aspect ratio is not kept.
		canvas.drawBitmap(src, null, new Rect(0, 0, width, height), paint);
		return output;
	}

	/** True when the bitmap is missing, empty or of one colour throughout. */
	public static boolean isBlankBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return true;
		}
		int width = bitmap.getWidth();
		int[] row = new int[width];
		// Every pixel, alpha included, is compared with the top-left one. One row buffer is reused
		// for each row.
		int first = bitmap.getPixel(0, 0);
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int pixel : row) {
				if (pixel != first) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A box blur of the bitmap shrunk by downScale; returns a new mutable bitmap at the shrunk
	 * size.
	 */
	public static Bitmap blur(Bitmap src, int radius, int downScale) {
		// A downScale below 1 acts as 1, and each side stays at least 1. For example, 1080x1920
		// with 8 gives 135x240.
		int width = Math.max(1, src.getWidth() / Math.max(1, downScale));
		int height = Math.max(1, src.getHeight() / Math.max(1, downScale));
		Bitmap small = Bitmap.createScaledBitmap(src, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] tmp = new int[pixels.length];
		// A horizontal pass into tmp, then a vertical pass back into pixels. Together they make a
		// square box of side 2*radius+1.
		boxBlur(pixels, tmp, width, height, radius, 1, width);
		// Arguments swapped for columns: length is height, each step moves down one row (width),
		// and lineStep moves one column.
		boxBlur(tmp, pixels, height, width, radius, width, 1);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * One pass of a box blur along lines of the given length: step moves along a line,
	 * lineStep from one line to the next. Edges repeat the outermost pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step,
			int lineStep) {
		// Radius 2 averages 5 pixels. Radius 0 copies the line unchanged.
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Sum for pixel 0. Positions left of the edge repeat the first pixel.
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, length) * step];
				// Unsigned shift, so alpha reads 0..255 and not a negative number.
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// Integer division rounds each channel down.
				out[base + i * step] = ((a / window) << 24) | ((r / window) << 16)
						| ((g / window) << 8) | (b / window);
				// Slides the window: drop i-radius, add i+radius+1, giving the sum for i+1.
				int gone = in[base + clamp(i - radius, length) * step];
				int come = in[base + clamp(i + radius + 1, length) * step];
				a += (come >>> 24) - (gone >>> 24);
				r += ((come >> 16) & 0xff) - ((gone >> 16) & 0xff);
				g += ((come >> 8) & 0xff) - ((gone >> 8) & 0xff);
				b += (come & 0xff) - (gone & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	/** colorA (with its alpha) laid over the opaque colour rgbB; the result is opaque. */
	public static int blendColor(int colorA, int rgbB) {
		// Alpha 0 gives rgbB and 255 gives colorA's colour. rgbB's own alpha is ignored.
		int alpha = colorA >>> 24;
		int r = mix((colorA >> 16) & 0xff, (rgbB >> 16) & 0xff, alpha);
		int g = mix((colorA >> 8) & 0xff, (rgbB >> 8) & 0xff, alpha);
		int b = mix(colorA & 0xff, rgbB & 0xff, alpha);
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	public static int mixColor(int colorA, int rgbB) {
		return blendColor(colorA, rgbB);
	}

	private static int mix(int a, int b, int alpha) {
		// Adding 127 rounds to nearest: a=255, b=0, alpha=128 gives 32767/255 = 128.
		return (a * alpha + b * (255 - alpha) + 127) / 255;
	}

}
