package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.framework.utils.ResourceUtil;

/**
 * Tells the player (on the main thread) that a video must be longer than 4 seconds.
 */
class DurationToastHandler implements Handler.Callback {
	private final Recorder owner;

	DurationToastHandler(Recorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message message) {
		// Looked up by name in the owner's context, so the app's resources must define this
		// string.
		int resId = ResourceUtil.getStringRes(owner.getContext(), "srec_duration_of_video_must_longger_than_4_secends");
		Toast.makeText(owner.getContext(), resId, Toast.LENGTH_SHORT).show();
		// Returning false lets the Handler's own handleMessage run too.
		return false;
	}
}
