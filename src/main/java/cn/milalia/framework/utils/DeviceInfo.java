package cn.milalia.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts about the device and the host app. A value that cannot be had is "" (never null, never
 * an exception).
 */
public class DeviceInfo {

	/**
	 * One cached instance, replaced when asked through a context with a different application
	 * context.
	 */
	private static DeviceInfo instance;

	private final Context context;

	private DeviceInfo(Context context) {
		// Keeps the application context when there is one, so no activity context is held.
		this.context = context.getApplicationContext() == null ? context
				: context.getApplicationContext();
	}

	public static synchronized DeviceInfo getInstance(Context context) {
		// Compared by identity. If getApplicationContext is null, a new instance is made on every
		// call.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/** The host app's package name. */
	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppPkg() {
		return getPackageName();
	}

	/** The host app's version name. */
	public String getAppVersion() {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
					.versionName;
			return version == null ? "" : version;
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * "none" offline, "wifi", "ethernet", "2G", "3G" or "4G" (4G and newer cellular), or the
	 * lower-case name of another network type.
	 */
	@SuppressWarnings("deprecation")
	public String getNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
			// No active network, or one not connected, gives "none".
			if (network == null || !network.isConnected()) {
				return "none";
			}
			switch (network.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_ETHERNET:
				return "ethernet";
			case ConnectivityManager.TYPE_MOBILE:
				return getMobileGeneration(network.getSubtype());
			default:
				// A null type name becomes "null".
				return String.valueOf(network.getTypeName()).toLowerCase();
			}
		} catch (Throwable t) {
			// Failures give "none" here, not "".
			return "none";
		}
	}

	private static String getMobileGeneration(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		default:
			// LTE, NR, an unknown subtype (0) and any type not listed above all count as "4G".
			return "4G";
		}
	}

	/** Needs Google Play services, which the SDK does not use: always "". */
	public String getAdvertisingId() {
		return "";
	}

	public String getAdvertId() {
		return getAdvertisingId();
	}

	/** Apps may no longer read the IMEI (Android 10+): always "". */
	public String getImei() {
		return "";
	}

	/** Apps may no longer read the serial number (Android 10+): always "". */
	public String getSerialNo() {
		return "";
	}

	/** Apps may no longer read the MAC address (Android 6+): always "". */
	public String getMacAddress() {
		return "";
	}

	public String getModel() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
	}

	public String getFactory() {
		return getManufacturer();
	}

	/** The name of the mobile network operator. */
	public String getCarrier() {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String name = tm == null ? null : tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Throwable t) {
			return "";
		}
	}

	/** "widthxheight" in pixels. */
	public String getScreenSize() {
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// For example "1080x1920".
			return metrics.widthPixels + "x" + metrics.heightPixels;
		} catch (Throwable t) {
			return "";
		}
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	}

	public String getAndroidId() {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Throwable t) {
			return "";
		}
	}

}
