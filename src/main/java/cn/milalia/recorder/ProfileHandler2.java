package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

/**
 * Opens the profile page over the captured frame (message.obj).
 */
class ProfileHandler2 implements Handler.Callback {
	ProfileHandler2(ViewRecorder owner) {
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showProfile((Bitmap) message.obj);
		return false;
	}
}
