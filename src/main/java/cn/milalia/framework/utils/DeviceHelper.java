/*
 * Wraps the shared DeviceInfo for a context and forwards network-type queries to it; every
 * getInstance call builds a new wrapper.
 */
package cn.milalia.framework.utils;

import android.content.Context;

/**
 * Short name for {@link DeviceInfo}'s network type.
 */
public class DeviceHelper {

	private final DeviceInfo info;

	private DeviceHelper(DeviceInfo info) {
		this.info = info;
	}

	public static DeviceHelper getInstance(Context context) {
		return new DeviceHelper(DeviceInfo.getInstance(context));
	}

	public String getNetworkType() {
		return info.getNetworkType();
	}

}
