/*
 * Runnable that stretches a progress view to a share of its parent's width, taken from the upload
 * progress in a VideoInfo.
 */
package cn.milalia.gui.components;

import android.view.View;
import android.view.ViewGroup;

import cn.milalia.biz.VideoInfo;

class PosterWidthRunnable implements Runnable {

    final MyProfileAdapter host;
    final View progressView;
    final VideoInfo info;

    PosterWidthRunnable(MyProfileAdapter profileAdapter, View view, VideoInfo videoInfo) {
        this.host = profileAdapter;
        this.progressView = view;
        this.info = videoInfo;
    }

    @Override
    public void run() {
        View parentView = (View) this.progressView.getParent();
        ViewGroup.LayoutParams layoutParams = this.progressView.getLayoutParams();
        int parentWidth = parentView.getWidth();
        // A 480 px parent at progress 25 gives 120 px; the division truncates, so 33 percent of
        // 100 px gives 33 px.
        layoutParams.width = (parentWidth * this.info.progress) / 100;
        this.progressView.setLayoutParams(layoutParams);
    }
}
