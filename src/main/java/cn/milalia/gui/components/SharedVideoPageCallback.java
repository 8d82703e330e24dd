/*
 * Takes one page of a video list for MyProfileAdapter and appends it to the adapter's remote
 * videos before redrawing. It copies the reply's total into the signed-in user record, so the
 * stored video count follows the server.
 */
package cn.milalia.gui.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ErrorLogger;

class SharedVideoPageCallback extends ProgressDialogHandler {
    final MyProfileAdapter owner;

    SharedVideoPageCallback(MyProfileAdapter profileAdapter, Context context) {
        super(context);
        this.owner = profileAdapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object data) {
        HashMap<String, Object> res = (HashMap) data;
        int pageIdx = (Integer) res.get("pageindex");
        // Replies for any page other than the one awaited are ignored.
        if (pageIdx != this.owner.pageIndex) {
            return;
        }
        if (pageIdx == 0) {
            this.owner.remoteVideos.clear();
        }
        this.owner.pageIndex = pageIdx + 1;
        this.owner.totalCount = (Integer) res.get("total");
        try {
            HashMap<String, Object> signInUser = UserPrefs.getInstance(this.owner.context).getSignInUser();
            // The record is rewritten and the header redrawn only when the counts differ, e.g.
            // stored 4 and total 5; a missing user or count throws and is only logged, so the list
            // still updates.
            if (((Integer) signInUser.get("videos")).intValue() != this.owner.totalCount) {
                signInUser.put("videos", this.owner.totalCount);
                UserPrefs.getInstance(this.owner.context).setSignInUser(signInUser);
                this.owner.refreshProfileHeader();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        ArrayList<HashMap<String, Object>> videoList = (ArrayList) res.get("list");
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        this.owner.remoteVideos.addAll(videoList);
        this.owner.refreshList();
    }
}
