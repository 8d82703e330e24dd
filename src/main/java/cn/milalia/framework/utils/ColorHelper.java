package cn.milalia.framework.utils;

/**
 * Short name for {@link BitmapUtils#blendColor}.
 */
public class ColorHelper {

	/**
	 * argb's alpha sets how much of it covers rgb. rgb's alpha is ignored and the result is
	 * opaque.
	 */
	public static int blend(int argb, int rgb) {
		return BitmapUtils.blendColor(argb, rgb);
	}

}
