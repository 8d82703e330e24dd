/*
 * Handler callback that, when its message arrives, asks the user whether a video should be
 * uploaded again. It holds the profile adapter, the VideoInfo and the row's poster, retry and
 * delete views for the listener that acts on the answer.
 */
package cn.milalia.gui.components;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ResourceUtil;

class ReuploadPromptCallback implements Handler.Callback {

    final MyProfileAdapter host;
    final VideoInfo info;
    final View retryView;
    final View deleteView;
    final View posterView;

    ReuploadPromptCallback(MyProfileAdapter profileAdapter, VideoInfo videoInfo, View posterView, View retryView, View deleteView) {
        this.host = profileAdapter;
        this.info = videoInfo;
        this.posterView = posterView;
        this.retryView = retryView;
        this.deleteView = deleteView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // One listener serves both buttons and tells them apart by the button code.
        ReuploadClickListener listener = new ReuploadClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.context);
        builder.setMessage(ResourceUtil.getStringRes(this.host.context, "srec_need_to_reupload"));
        builder.setPositiveButton(ResourceUtil.getStringRes(this.host.context, "srec_yes"), listener);
        builder.setNegativeButton(ResourceUtil.getStringRes(this.host.context, "srec_cancel"), listener);
        // Not cancelable, so the user must pick a button and one of the listener's two outcomes
        // follows.
        builder.setCancelable(false);
        builder.show();
        return false;
    }
}
