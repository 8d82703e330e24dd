/*
 * After a successful request, sets the tapped view's tag to 0, shows the srec_cancel_following
 * string on it, and marks the adapter as changed.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

class FollowCancelCallback extends ProgressDialogHandler {
	
	final VideoListAdapter2 adapter;
	
	final View view;

	FollowCancelCallback(VideoListAdapter2 listAdapter, Context context, View v) {
		super(context);
		adapter = listAdapter;
		view = v;
	}

	@Override
	public void onSuccess(Object data) {
		// The Integer tag records the state on the view itself: 0 here, 1 in FollowCallback.
		view.setTag(Integer.valueOf(0));
		((TextView) view).setText(ResourceUtil.getStringRes(adapter.context,
				"srec_cancel_following"));
		adapter.setChanged();
	}

}
