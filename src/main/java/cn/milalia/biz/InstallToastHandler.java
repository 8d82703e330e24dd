package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.framework.utils.ResourceUtil;

/**
 * The downloaded game is not newer than the installed one: there is nothing to install. Toasts srec_app_installed.
 */
final class InstallToastHandler implements Handler.Callback {

	final InstallManager owner;

	InstallToastHandler(InstallManager owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int resId = ResourceUtil.getStringRes(owner.context, "srec_app_installed");
		Toast.makeText(owner.context, resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
