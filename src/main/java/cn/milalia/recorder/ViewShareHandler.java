package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

/**
 * Opens the share editor with the finished clip, its text and custom attributes over the captured
 * frame (message.obj).
 */
class ViewShareHandler implements Handler.Callback {
	private final ViewRecorder owner;

	ViewShareHandler(ViewRecorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showShare(owner.getOutputPath(), owner.text, owner.customAttrs, (Bitmap) message.obj);
		return false;
	}
}
