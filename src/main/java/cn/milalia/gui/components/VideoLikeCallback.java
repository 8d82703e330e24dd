/*
 * Updates a VideoListAdapter3 like button after the server accepts a like. It shows the liked
 * background and icon, adds one to the shown count, records liked and likes in the item map held
 * as the button's tag, and removes its click listener. The icon and count views are looked up
 * inside this button, so they must be its children.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

class VideoLikeCallback
		extends
			ProgressDialogHandler {
		
	final VideoListAdapter3 adapter;

	final View itemView;

	VideoLikeCallback(VideoListAdapter3 listAdapter, Context context, View v) {
		super(context);
		adapter = listAdapter;
		itemView = v;
	}

	@Override
	public void onSuccess(Object data) {

		View vImage = itemView.findViewById(adapter.likeIconViewId);
		itemView.setBackgroundResource(ResourceUtil.getBitmapRes(adapter.context,
				"srec_like_liked_back"));
		vImage.setBackgroundResource(ResourceUtil.getBitmapRes(adapter.context, "srec_like"));
		TextView tvLike = (TextView) itemView
				.findViewById(adapter.likeCountViewId);
		// The row's item map keeps the like, so the row shows it when it is drawn again.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>) itemView.getTag();
		item.put("liked", "true");
		try {
			// Example: count text 0 becomes 1 and likes is stored as 1. If parsing fails the error
			// is logged, liked stays recorded and the listener is kept.
			tvLike.setText(String.valueOf(ResourceUtil.parseInt(tvLike.getText()
					.toString()) + 1));
			item.put("likes", ResourceUtil.parseInt(tvLike.getText().toString()));
			itemView.setOnClickListener(null);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}

}
