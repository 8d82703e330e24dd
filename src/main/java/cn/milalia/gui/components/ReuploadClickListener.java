/*
 * Button handler for the re-upload prompt: the positive button sends the video's path, text and id
 * to updateVideo with a ReuploadCallback to finish the job.
 */
package cn.milalia.gui.components;

import android.content.DialogInterface;
import android.view.View;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;

class ReuploadClickListener implements DialogInterface.OnClickListener {
    final ReuploadPromptCallback parent;

    ReuploadClickListener(ReuploadPromptCallback reuploadPromptCallback) {
        this.parent = reuploadPromptCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one stops the video and shows the retry and delete
        // views.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            ProgressDialogHandler reuploadCallback = new ReuploadCallback(this, this.parent.host.context);
            // The VideoInfo and row views are reached through the prompt callback that built this
            // listener.
            MilaLiaApi.updateVideo(this.parent.info.path, this.parent.info.text, this.parent.info.videoId, reuploadCallback);
            return;
        }
        this.parent.info.stop();
        this.parent.retryView.setVisibility(View.VISIBLE);
        this.parent.deleteView.setVisibility(View.VISIBLE);
    }
}
