/*
 * Tracks one video upload started by MyProfileAdapter. It keeps the highest progress seen in the
 * VideoInfo and stores it. On success it deletes the local video file and stops the info; on error
 * it logs and hands the row's views to the adapter's failure handling.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ErrorLogger;

class VideoUploadCallback extends ProgressDialogHandler {
    final MyProfileAdapter host;
    final VideoInfo info;
    final View posterView;
    final View retryView;
    final View deleteView;

    VideoUploadCallback(MyProfileAdapter profileAdapter, Context context, VideoInfo videoInfo, View posterView, View retryView, View deleteView) {
        super(context);
        this.host = profileAdapter;
        this.info = videoInfo;
        this.posterView = posterView;
        this.retryView = retryView;
        this.deleteView = deleteView;
    }

    @Override
    public void updateProgress(int progress) {
        // Progress only rises: a report of 30 after 40 is ignored, so the saved value never goes
        // back, and each rise is stored with addOrUpdate.
        if (this.info.progress >= progress) {
            return;
        }
        this.info.progress = progress;
        this.info.addOrUpdate(this.host.context);
    }

    @Override
    public void onSuccess(Object data) {
        // The local file is deleted before the info is stopped.
        this.host.deleteVideoFile(this.info);
        this.info.stop();
    }

    @Override
    public void onError(Throwable error) {
        ErrorLogger.log(error);
        this.host.onUploadFailed(this.posterView, this.retryView, this.deleteView, this.info, error);
    }
}
