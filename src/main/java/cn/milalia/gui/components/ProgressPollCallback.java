/*
 * Polls a SrecPlayer's playback position and reports it to the player's progress listener,
 * scheduling itself again while playback goes on.
 */
package cn.milalia.gui.components;

import android.os.Handler;
import android.os.Message;

import cn.milalia.framework.utils.MessageDispatcher;

class ProgressPollCallback implements Handler.Callback {
    final SrecPlayer player;

    ProgressPollCallback(SrecPlayer srecPlayer) {
        this.player = srecPlayer;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Polling stops for good once the player is released or has no listener.
        if (this.player.released) {
            return false;
        }
        if (this.player.progressListener == null) {
            return false;
        }
        this.player.progressListener.onProgressChange(this.player.mediaPlayer.getCurrentPosition());
        if (this.player.isPlaying()) {
            // Queued again as message 1 after 333 ms, about three reports a second; once playback
            // halts no further poll is queued.
            MessageDispatcher.sendMessageDelayed(1, 333L, this);
        }
        return false;
    }
}
