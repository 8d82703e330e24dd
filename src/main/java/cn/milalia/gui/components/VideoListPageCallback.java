/*
 * Takes one page of a user's videos for VideoListAdapter2. It drops replies for other pages,
 * clears the list on page 0, advances the page index and appends the items before redrawing.
 */
package cn.milalia.gui.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;

class VideoListPageCallback extends ProgressDialogHandler {
    final VideoListAdapter2 owner;

    VideoListPageCallback(VideoListAdapter2 videoListAdapter, Context context) {
        super(context);
        this.owner = videoListAdapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object data) {
        HashMap<String, Object> resp = (HashMap) data;
        int pageIndex = (Integer) resp.get("pageindex");
        if (pageIndex != this.owner.pageIndex) {
            return;
        }
        if (pageIndex == 0) {
            this.owner.videos.clear();
        }
        this.owner.pageIndex = pageIndex + 1;
        // The total drives the footer: while it exceeds the loaded count, the adapter shows a
        // next-page row.
        this.owner.totalCount = (Integer) resp.get("total");
        try {
            // A differing total updates the profile's videonum and redraws the header; if the
            // profile is still null or lacks videonum, the exception is logged and the list still
            // loads.
            if (((Integer) this.owner.profile.get("videonum")).intValue() != this.owner.totalCount) {
                this.owner.profile.put("videonum", this.owner.totalCount);
                this.owner.refreshProfile();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        ArrayList<HashMap<String, Object>> items = (ArrayList) resp.get("list");
        if (items == null) {
            items = new ArrayList<>();
        }
        this.owner.videos.addAll(items);
        this.owner.refreshList();
    }
}
