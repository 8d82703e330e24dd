package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

/**
 * Opens the profile page over the captured frame (message.obj).
 */
class ViewProfileHandler implements Handler.Callback {
	ViewProfileHandler(ViewRecorder owner) {
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showProfile((Bitmap) message.obj);
		return false;
	}
}
