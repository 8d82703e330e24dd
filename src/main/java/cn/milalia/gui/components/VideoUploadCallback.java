package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ErrorLogger;

/**
 * Tracks one upload: saves progress, removes the local file on success and reports failures.
 */
class VideoUploadCallback extends ProgressDialogHandler {
    final MyProfileAdapter host;
    final VideoInfo info;
    final View videoView;
    final View hintView;
    final View retryView;

    VideoUploadCallback(MyProfileAdapter profileAdapter, Context context, VideoInfo videoInfo, View view, View view2, View view3) {
        super(context);
        this.host = profileAdapter;
        this.info = videoInfo;
        this.videoView = view;
        this.hintView = view2;
        this.retryView = view3;
    }

    @Override
    public void updateProgress(int progress) {
        // Only moves progress forward, so late or repeated reports never lower the stored value
        // and skip a save.
        if (this.info.progress >= progress) {
            return;
        }
        this.info.progress = progress;
        this.info.addOrUpdate(this.host.context);
    }

    @Override
    public void onSuccess(Object data) {
        // The local file is deleted only after the server accepts the upload.
        this.host.deleteVideoFile(this.info);
        this.info.stop();
    }

    @Override
    public void onError(Throwable error) {
        ErrorLogger.log(error);
        this.host.onUploadFailed(this.videoView, this.hintView, this.retryView, this.info, error);
    }
}
