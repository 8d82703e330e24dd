package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the video centre over the captured Unity frame (message.obj).
 */
class UnityVideoCenterHandler implements Handler.Callback {
	private final UnityRecorder owner;
	private final UnityCapturePlayer player;

	UnityVideoCenterHandler(UnityRecorder owner, UnityCapturePlayer player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showVideoCenter(owner.convertFrame((ByteBuffer) message.obj, player.getFrameWidth(), player.getFrameHeight()));
		return false;
	}
}
