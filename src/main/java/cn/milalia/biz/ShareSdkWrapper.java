/*
 * Gives the SDK typed access to an optional share SDK without a compile-time dependency. The
 * constructor looks up ShareService and initialises it; every later call goes through the static
 * invoke helper, which finds a public method by name and parameter types and runs it, as a static
 * call when the target is null. PlatformWrapper and PlatformDbWrapper each hold one SDK object,
 * ShareParamsWrapper collects fields for the SDK's ShareParams, and PlatformActionCallback
 * receives listener events moved to the main looper.
 */
package cn.milalia.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.JsonFormatter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Reaches the share SDK (cn.milalia.stub.share) by reflection, so the host app may leave it out:
 * without it no platform is found.
 */
public class ShareSdkWrapper {
	private static final String SDK_PACKAGE = "cn.milalia.stub.share.";

	/** The share SDK's app key, set by MilaLia.setShareSDKAppkey. */
	public static String appKey;

	private Class<?> sdk;

	/**
	 * appKey is read here, so MilaLia.setShareSDKAppkey must run before a wrapper is made. Any
	 * failure, whether the class is absent, initSDK is missing or it throws, is logged and leaves
	 * sdk null, after which getPlatform and getPlatformList return null and platformNameToId
	 * returns -1.
	 */
	public ShareSdkWrapper(Context context) {
		try {
			sdk = Class.forName(SDK_PACKAGE + "ShareService");
			sdk.getMethod("initSDK", Context.class, String.class).invoke(null, context, appKey);
		} catch (Throwable t) {
			ErrorLogger.log(t);
			sdk = null;
		}
	}

	/**
	 * Returns null when the SDK or the platform is missing.
	 */
	public PlatformWrapper getPlatform(String name) {
		if (sdk == null) {
			return null;
		}
		// A null target makes this a static call on ShareService; a null reply yields null rather
		// than a wrapper.
		Object platform = invoke(sdk, null, "getPlatform", new Class<?>[] {String.class}, name);
		return platform == null ? null : new PlatformWrapper(platform);
	}

	public PlatformWrapper[] getPlatformList() {
		if (sdk == null) {
			return null;
		}
		// The reply must be an Object array; each element gets its own wrapper, in the SDK's
		// order.
		Object[] platforms = (Object[]) invoke(sdk, null, "getPlatformList", new Class<?>[0]);
		if (platforms == null) {
			return null;
		}
		PlatformWrapper[] list = new PlatformWrapper[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			list[i] = new PlatformWrapper(platforms[i]);
		}
		return list;
	}

	/**
	 * The SDK's number for the platform (as in the ssdk_sns_icon_&lt;id&gt; drawables); -1 when
	 * unknown.
	 */
	public int platformNameToId(String name) {
		if (sdk == null) {
			return -1;
		}
		return (Integer) invoke(sdk, null, "platformNameToId", new Class<?>[] {String.class}, name);
	}

	/**
	 * Every failure leaves as an unchecked RuntimeException: an exception thrown inside the called
	 * method is unwrapped from InvocationTargetException and becomes the cause directly, while
	 * lookup or access errors are wrapped as they are.
	 */
	static Object invoke(Class<?> type, Object target, String method, Class<?>[] types,
			Object... args) {
		try {
			return type.getMethod(method, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One platform of the SDK.
	 */
	public static class PlatformWrapper {
		final Object platform;

		PlatformWrapper(Object platform) {
			this.platform = platform;
		}

		private Object call(String method, Class<?>[] types, Object... args) {
			return invoke(platform.getClass(), platform, method, types, args);
		}

		public String getName() {
			return (String) call("getName", new Class<?>[0]);
		}

		public PlatformDbWrapper getDb() {
			return new PlatformDbWrapper(call("getDb", new Class<?>[0]));
		}

		public void removeAccount() {
			call("removeAccount", new Class<?>[] {boolean.class}, true);
		}

		public void setSsoEnabled(boolean enabled) {
			// The flag is negated on the way in: setSsoEnabled(true) calls SSOSetting(false).
			call("SSOSetting", new Class<?>[] {boolean.class}, !enabled);
		}

		/**
		 * The callback's methods run on the UI thread.
		 */
		public void setActionListener(final PlatformActionCallback callback) {
			try {
				Class<?> type = Class.forName(SDK_PACKAGE + "PlatformActionListener");
				Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
						new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Object methods such as equals, hashCode and toString are answered by the
						// callback object itself; each listener method is posted to the main
						// looper and returns null at once, so the SDK's thread does not wait for
						// the callback.
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(callback, args);
						}
						post(callback, method.getName(), args);
						return null;
					}
				});
				call("setPlatformActionListener", new Class<?>[] {type}, listener);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		private void post(final PlatformActionCallback callback, final String event,
				final Object[] args) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					// Listener arguments are read by position: args[1] is the Integer action and
					// args[2] the result map or throwable; the SDK's own platform in args[0] is
					// replaced by this wrapper. Other event names are dropped.
					int action = (Integer) args[1];
					if ("onComplete".equals(event)) {
						callback.onComplete(PlatformWrapper.this, action, (HashMap<String, Object>) args[2]);
					} else if ("onError".equals(event)) {
						callback.onError(PlatformWrapper.this, action, (Throwable) args[2]);
					} else if ("onCancel".equals(event)) {
						callback.onCancel(PlatformWrapper.this, action);
					}
				}
			});
		}

		public void share(ShareParamsWrapper params) {
			try {
				Class<?> type = Class.forName(SDK_PACKAGE + "Platform$ShareParams");
				// The collected map goes to the ShareParams constructor that takes a HashMap.
				Object sp = type.getConstructor(HashMap.class).newInstance(params.params);
				call("share", new Class<?>[] {type}, sp);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The account a platform keeps.
	 */
	public static class PlatformDbWrapper {
		final Object db;

		PlatformDbWrapper(Object db) {
			this.db = db;
		}

		public String getUserId() {
			return (String) invoke(db.getClass(), db, "getUserId", new Class<?>[0]);
		}
	}

	/**
	 * What to share; toString gives the parameters as JSON.
	 */
	public static class ShareParamsWrapper {
		final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setShareType(int type) {
			params.put("shareType", type);
		}

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setTitleUrl(String url) {
			params.put("titleUrl", url);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		public void setSiteUrl(String url) {
			params.put("siteUrl", url);
		}

		public void setImagePath(String path) {
			params.put("imagePath", path);
		}

		public void setImageUrl(String url) {
			params.put("imageUrl", url);
		}

		@Override
		public String toString() {
			return new JsonFormatter().toJson(params);
		}
	}

	/**
	 * Told the outcome of a platform action, on the UI thread.
	 */
	public static abstract class PlatformActionCallback {

		public abstract void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res);

		public abstract void onError(PlatformWrapper platform, int action, Throwable t);

		public abstract void onCancel(PlatformWrapper platform, int action);
	}

}
