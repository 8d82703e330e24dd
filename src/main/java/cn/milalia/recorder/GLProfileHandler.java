package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

/**
 * Opens the profile page over the captured GL frame (message.obj).
 */
class GLProfileHandler implements Handler.Callback {
	private final GLRecorder owner;

	GLProfileHandler(GLRecorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message message) {
		// Converted on the main thread from the shared capture buffer.
		MilaLia.showProfile(owner.convertFrame((ByteBuffer) message.obj));
		// Returning false lets the Handler's own handleMessage run too.
		return false;
	}
}
