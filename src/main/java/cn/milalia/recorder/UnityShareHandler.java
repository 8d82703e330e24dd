package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the share editor with the finished clip, its text and custom attributes over the captured
 * Unity frame (message.obj).
 */
class UnityShareHandler implements Handler.Callback {
	private final UnityRecorder owner;
	private final UnityCapturePlayer player;

	UnityShareHandler(UnityRecorder owner, UnityCapturePlayer player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showShare(owner.getOutputPath(), owner.text, owner.attrData,
				owner.convertFrame((ByteBuffer) message.obj, player.getFrameWidth(), player.getFrameHeight()));
		return false;
	}
}
