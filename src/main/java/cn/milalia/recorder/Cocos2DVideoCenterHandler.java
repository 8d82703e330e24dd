/*
 * Opens the video centre over the captured Cocos2d-x frame, converted through the owning recorder.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the video centre over the captured Cocos2d-x frame (message.obj).
 */
class Cocos2DVideoCenterHandler implements Handler.Callback {
	private final Cocos2DRecorder owner;

	Cocos2DVideoCenterHandler(Cocos2DRecorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showVideoCenter(owner.convertFrame((ByteBuffer) message.obj));
		// Returning false lets the dispatching Handler's own handleMessage run as well.
		return false;
	}
}
