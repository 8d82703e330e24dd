/*
 * Dialog button handler that, on the positive button, switches MilaLiaApi on and starts uploading
 * a stored video through the profile adapter. It passes the adapter the poster, retry and delete
 * views it was built with.
 */
package cn.milalia.gui.components;

import android.content.DialogInterface;
import android.view.View;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.VideoInfo;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final View posterView;
    final View retryView;
    final View deleteView;
    final VideoInfo info;
    final MyProfileAdapter host;

    ConfirmClickListener(MyProfileAdapter profileAdapter, View posterView, View retryView, View deleteView, VideoInfo videoInfo) {
        this.host = profileAdapter;
        this.posterView = posterView;
        this.retryView = retryView;
        this.deleteView = deleteView;
        this.info = videoInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button proceeds; every other button just closes the dialog.
        if (DialogInterface.BUTTON_POSITIVE != which) {
            return;
        }
        // The switch is set before the upload call, so uploadVideo already runs with it on.
        MilaLiaApi.setEnabled(true);
        this.host.uploadVideo(this.posterView, this.retryView, this.deleteView, this.info);
    }
}
