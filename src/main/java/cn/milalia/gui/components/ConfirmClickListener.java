package cn.milalia.gui.components;

import android.content.DialogInterface;
import android.view.View;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.VideoInfo;

/**
 * Confirms re-enabling the API and starting an upload when the user accepts.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final View videoView;
    final View hintView;
    final View retryView;
    final VideoInfo info;
    final MyProfileAdapter host;

    ConfirmClickListener(MyProfileAdapter profileAdapter, View view, View view2, View view3, VideoInfo videoInfo) {
        this.host = profileAdapter;
        this.videoView = view;
        this.hintView = view2;
        this.retryView = view3;
        this.info = videoInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button, -1, proceeds; every other button just closes the dialog.
        if (-1 != which) {
            return;
        }
        MilaLiaApi.setEnabled(true);
        this.host.uploadVideo(this.videoView, this.hintView, this.retryView, this.info);
    }
}
