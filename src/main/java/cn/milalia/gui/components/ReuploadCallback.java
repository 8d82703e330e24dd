/*
 * Handles the reply to a video re-registration request. On success it saves the new upload URL and
 * video id into the VideoInfo, stores the record and starts the upload again. On failure it stops
 * the video and shows the retry and delete buttons.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;

class ReuploadCallback extends ProgressDialogHandler {
    final ReuploadClickListener listener;

    ReuploadCallback(ReuploadClickListener reuploadClickListener, Context context) {
        super(context);
        this.listener = reuploadClickListener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object data) {
        HashMap<String, Object> resultMap = (HashMap) data;
        this.listener.parent.info.uploadUrl = (String) resultMap.get("uploadUrl");
        this.listener.parent.info.vid = (String) resultMap.get("vid");
        // The record is stored before the upload starts, so it already holds the new URL and vid.
        this.listener.parent.info.addOrUpdate(this.listener.parent.host.context);
        this.listener.parent.host.uploadVideo(this.listener.parent.posterView, this.listener.parent.retryView, this.listener.parent.deleteView, this.listener.parent.info);
    }

    @Override
    public void onError(Throwable t) {
        // The base handler's error handling runs first, then the row is left in its failed state
        // with both buttons visible.
        super.onError(t);
        this.listener.parent.info.stop();
        this.listener.parent.retryView.setVisibility(View.VISIBLE);
        this.listener.parent.deleteView.setVisibility(View.VISIBLE);
    }
}
