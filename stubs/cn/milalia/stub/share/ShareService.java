// Stand-in for the share SDK, which the build cannot have: only what cn.milalia.biz.ShareSdkWrapper
// calls. It knows the platforms SinaWeibo, Wechat, Facebook and WechatMoments, numbered 1 to 4 as
// SharePanel numbers them; the host app's ssdk_sns_icon_<id> drawables show them.
package cn.milalia.stub.share;

import android.content.Context;

public class ShareService {
	private static final String[] NAMES = {"SinaWeibo", "Wechat", "Facebook", "WechatMoments"};
	private static final int[] IDS = {1, 2, 3, 4};

	private static Context context;

	/**
	 * The platforms got afterwards use this context (their shares show a dialog on it). The app
	 * key is not checked.
	 */
	public static void initSDK(Context context, String appKey) {
		ShareService.context = context;
	}

	/**
	 * Returns null for a platform the SDK does not know, or before initSDK.
	 */
	public static Platform getPlatform(String name) {
		int id = platformNameToId(name);
		return context == null || id < 0 ? null : new Platform(context, name);
	}

	public static Platform[] getPlatformList() {
		if (context == null) {
			return null;
		}
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = new Platform(context, NAMES[i]);
		}
		return list;
	}

	public static int platformNameToId(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return IDS[i];
			}
		}
		return -1;
	}

}
