/*
 * Receives one page of a video list for VideoListAdapter, appends it to the adapter's items and
 * redraws, and stops the pull animation when the request finishes.
 */
package cn.milalia.gui.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;

class PageLoadCallback extends ProgressDialogHandler {
    final VideoListAdapter owner;

    PageLoadCallback(VideoListAdapter videoListAdapter, Context context) {
        super(context);
        this.owner = videoListAdapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object data) {
        HashMap<String, Object> resp = (HashMap) data;
        int pageIndex = (Integer) resp.get("pageindex");
        // Only the page the adapter is waiting for is taken; a late reply for another index is
        // dropped, so a page is not added twice or out of order.
        if (pageIndex != this.owner.page) {
            return;
        }
        if (pageIndex == 0) {
            this.owner.items.clear();
        }
        // A reply for page 2 moves the adapter to expect page 3; a missing list is treated as
        // empty.
        this.owner.page = pageIndex + 1;
        this.owner.total = (Integer) resp.get("total");
        ArrayList<HashMap<String, Object>> items = (ArrayList) resp.get("list");
        if (items == null) {
            items = new ArrayList<>();
        }
        this.owner.items.addAll(items);
        this.owner.refreshList();
    }

    @Override
    public void onFinish() {
        this.owner.getRefreshView().stopPulling();
    }
}
