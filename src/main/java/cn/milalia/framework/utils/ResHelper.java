/*
 * Forwards each call unchanged to the matching ResourceUtil method. The by-name lookups therefore
 * return 0 for a missing name or a null context.
 */
package cn.milalia.framework.utils;

import android.content.Context;

/**
 * Short names for {@link ResourceUtil}.
 */
public class ResHelper {

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives (int) (15 + 0.5) = 15.
	 */
	public static int dipToPx(Context context, int dp) {
		return ResourceUtil.dipToPx(context, dp);
	}

	public static int getDrawableRes(Context context, String name) {
		return ResourceUtil.getDrawableRes(context, name);
	}

	public static int getPluralsRes(Context context, String name) {
		return ResourceUtil.getPluralsRes(context, name);
	}

	public static int getStringRes(Context context, String name) {
		return ResourceUtil.getStringRes(context, name);
	}

	public static int getLayoutRes(Context context, String name) {
		return ResourceUtil.getLayoutRes(context, name);
	}

}
