/*
 * After a successful request, sets the tapped view's tag to 1, shows the srec_follow_ta string on
 * it, and marks the adapter as changed.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

class FollowCallback extends ProgressDialogHandler {
	
	final VideoListAdapter2 adapter;
	
	final View view;

	FollowCallback(VideoListAdapter2 listAdapter, Context context, View v) {
		super(context);
		adapter = listAdapter;
		view = v;
	}

	@Override
	public void onSuccess(Object data) {
		// The Integer tag records the state on the view itself: 1 here, 0 in FollowCancelCallback.
		view.setTag(Integer.valueOf(1));
		((TextView) view).setText(ResourceUtil.getStringRes(adapter.context,
				"srec_follow_ta"));
		adapter.setChanged();
	}

}
