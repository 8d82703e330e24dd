/*
 * Completes a like on a video row once the request succeeds. It switches the row's background and
 * icon to the liked images and raises the shown like count by one. It also records the new state
 * in the item map that the row view must carry as its tag.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

class LikeSuccessCallback extends ProgressDialogHandler {
    final MyProfileAdapter host;
    final View likeView;

    LikeSuccessCallback(MyProfileAdapter profileAdapter, Context context, View view) {
        super(context);
        this.host = profileAdapter;
        this.likeView = view;
    }

    @Override
    public void onSuccess(Object data) {
        this.likeView.setBackgroundResource(ResourceUtil.getBitmapRes(this.host.context, "srec_like_liked_back"));
        this.likeView.findViewById(this.host.likeIconId).setBackgroundResource(ResourceUtil.getBitmapRes(this.host.context, "srec_like"));
        TextView countView = (TextView) this.likeView.findViewById(this.host.likeCountId);
        // The row's item map keeps the like, so the row shows it when it is drawn again.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> item = (HashMap<String, Object>) this.likeView.getTag();
        item.put("liked", "true");
        try {
            // The new count comes from the text on screen, not from the reply: "12" becomes "13",
            // and the same number is stored under likes.
            String countStr = countView.getText().toString();
            countStr = String.valueOf(ResourceUtil.parseInt(countStr) + 1);
            countView.setText(countStr);
            item.put("likes", ResourceUtil.parseInt(countStr));
            // Clearing the listener stops a second tap from sending another like; if any step in
            // this block throws, the rest is skipped and logged, while the liked flag and images
            // set above stay.
            this.likeView.setOnClickListener(null);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }
}
