package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the profile page over the captured Unity frame (message.obj).
 */
class UnityProfileHandler implements Handler.Callback {
	private final UnityRecorder owner;
	private final UnityCapturePlayer player;

	UnityProfileHandler(UnityRecorder owner, UnityCapturePlayer player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public boolean handleMessage(Message message) {
		MilaLia.showProfile(owner.convertFrame((ByteBuffer) message.obj, player.getFrameWidth(), player.getFrameHeight()));
		return false;
	}
}
