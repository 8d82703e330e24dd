package cn.milalia.gui.components;

import android.content.DialogInterface;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;

class ReuploadClickListener implements DialogInterface.OnClickListener {
    final ReuploadPromptCallback parent;

    ReuploadClickListener(ReuploadPromptCallback reuploadPromptCallback) {
        this.parent = reuploadPromptCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button stops the video and shows the
        // retry and delete views.
        if (-1 == which) {
            // Fetches fresh upload details for the same path, text and video id before uploading
            // again.
            ProgressDialogHandler reuploadCallback = new ReuploadCallback(this, this.parent.host.context);
            MilaLiaApi.updateVideo(this.parent.info.path, this.parent.info.text, this.parent.info.videoId, reuploadCallback);
            return;
        }
        this.parent.info.stop();
        this.parent.retryView.setVisibility(0);
        this.parent.deleteView.setVisibility(0);
    }
}
