/*
 * On success, hides the tapped follow button and sets relation to 2 on every loaded item posted by
 * that user id. It then redraws, so each of that user's rows hides its follow button too.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.HashMap;

class UnfollowCallback
		extends
			ProgressDialogHandler {
		
	final VideoListAdapter3 adapter;

	final String userId;

	final View itemView;

	UnfollowCallback(VideoListAdapter3 listAdapter, Context context, View v,
			String userId) {
		super(context);
		adapter = listAdapter;
		itemView = v;
		this.userId = userId;
	}

	@Override
	public void onSuccess(Object data) {
		itemView.setVisibility(View.INVISIBLE);
		
		for (HashMap<String, Object> map : adapter.items) {
			if (userId.equals(map.get("userid"))) {
				// Stored as the Integer 2; rows compare its string form with "2".
				map.put("relation", 2);
			}
		}

		adapter.refreshList();
	}
}
