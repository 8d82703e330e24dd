package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

/**
 * The automatic refresh: on each tick takes a frame of the view and schedules the next tick.
 */
class FrameTickHandler implements Handler.Callback {
	private final ViewRecorder owner;
	private final int rate;

	FrameTickHandler(ViewRecorder owner, int rate) {
		this.owner = owner;
		this.rate = rate;
	}

	@Override
	public boolean handleMessage(Message message) {
		if (message.what == 1) {
			owner.onTheEndOfTheFrame();
			// The next tick is queued after the frame is taken, so the spacing is 1000 / rate ms
			// plus the work (33 ms at 30). rate must be above 0.
			message.getTarget().sendEmptyMessageDelayed(1, 1000 / rate);
		}
		return false;
	}
}
