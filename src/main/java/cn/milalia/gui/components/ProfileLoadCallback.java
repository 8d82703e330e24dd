/*
 * Handles the profile request for VideoListAdapter2: it stores the returned map, redraws the
 * header and then asks for the first video page, and stops the pull animation in onFinish.
 */
package cn.milalia.gui.components;

import android.content.Context;

import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;

class ProfileLoadCallback extends ProgressDialogHandler {
    final VideoListAdapter2 owner;

    ProfileLoadCallback(VideoListAdapter2 videoListAdapter, Context context) {
        super(context);
        this.owner = videoListAdapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object data) {
        this.owner.profile = (HashMap<String, Object>) data;
        this.owner.refreshProfile();
        // The page request starts only after the profile is stored, since the page reply writes
        // videonum into it.
        this.owner.loadNextPage();
    }

    @Override
    public void onFinish() {
        this.owner.getRefreshView().stopPulling();
    }
}
