/*
 * Toasts the srec_app_installed string in the owner's context for any message it receives;
 * returning false leaves the message unhandled, so the Handler's own handleMessage still runs.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.framework.utils.ResourceUtil;

/**
 * A game downloaded through the SDK has been installed. Toasts srec_app_installed.
 */
class InstallDoneHandler implements Handler.Callback {

	final InstallManager owner;

	InstallDoneHandler(InstallManager owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int resId = ResourceUtil.getStringRes(owner.context, "srec_app_installed");
		Toast.makeText(owner.context, resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
