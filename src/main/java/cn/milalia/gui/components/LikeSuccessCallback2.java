/*
 * Updates a like button after the server accepts a like. It shows the liked background and icon,
 * records liked and marks the adapter changed, adds one to the shown count and stores it as likes,
 * then removes the view's click listener. The view's tag must be the row's item map.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.HashMap;

class LikeSuccessCallback2 extends ProgressDialogHandler {

	final VideoListAdapter2 adapter;

	final View itemView;

	LikeSuccessCallback2(VideoListAdapter2 listAdapter, Context context, View v) {
		super(context);
		adapter = listAdapter;
		itemView = v;
	}

	@Override
	public void onSuccess(Object data) {
		itemView.setBackgroundResource(ResourceUtil.getBitmapRes(adapter.context,
				"srec_like_liked_back"));
		itemView.findViewById(adapter.likeIconViewId).setBackgroundResource(
				ResourceUtil.getBitmapRes(adapter.context, "srec_like"));
		TextView tvLike = (TextView) itemView
				.findViewById(adapter.likeCountViewId);
		// The row's item map keeps the like, so the row shows it when it is drawn again.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>) itemView.getTag();
		item.put("liked", "true");
		adapter.setChanged();
		try {
			// Example: count text 7 becomes 8 and likes is stored as 8. If parsing fails the error
			// is only logged, so liked is already recorded but the click listener stays.
			tvLike.setText(String.valueOf(ResourceUtil.parseInt(tvLike.getText()
					.toString()) + 1));
			item.put("likes", ResourceUtil.parseInt(tvLike.getText().toString()));
			itemView.setOnClickListener(null);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}

}
