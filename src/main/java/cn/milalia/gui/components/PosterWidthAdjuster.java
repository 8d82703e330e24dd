/*
 * Runnable that sizes a progress bar view to the percentage held in a VideoInfo, measured against
 * the width of the bar's parent.
 */
package cn.milalia.gui.components;

import android.view.View;
import android.view.ViewGroup;

import cn.milalia.biz.VideoInfo;

class PosterWidthAdjuster implements Runnable {

    final MyProfileAdapter host;
    final View progressView;
    final VideoInfo info;

    PosterWidthAdjuster(MyProfileAdapter profileAdapter, View view, VideoInfo videoInfo) {
        this.host = profileAdapter;
        this.progressView = view;
        this.info = videoInfo;
    }

    @Override
    public void run() {
        View parentView = (View) this.progressView.getParent();
        ViewGroup.LayoutParams layoutParams = this.progressView.getLayoutParams();
        int containerWidth = parentView.getWidth();
        // Integer math: a 300 px parent at progress 45 gives 135 px; a parent not yet laid out
        // reports width 0, so the bar gets 0.
        layoutParams.width = (containerWidth * this.info.progress) / 100;
        this.progressView.setLayoutParams(layoutParams);
    }
}
