package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the share editor with the finished clip, its text and custom attributes over the captured
 * Cocos2d-x frame (message.obj).
 */
class Cocos2DShareHandler implements Handler.Callback {
	private final Cocos2DRecorder owner;

	Cocos2DShareHandler(Cocos2DRecorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message message) {
		// Text and attributes are read when the frame arrives, so values set after the capture
		// request still apply.
		MilaLia.showShare(owner.getOutputPath(), owner.text, owner.attrData, owner.convertFrame((ByteBuffer) message.obj));
		return false;
	}
}
