package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

/**
 * Opens the video centre over the captured frame (message.obj).
 */
class ViewVideoCenterHandler implements Handler.Callback {
	ViewVideoCenterHandler(ViewRecorder owner) {
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showVideoCenter((Bitmap) message.obj);
		return false;
	}
}
