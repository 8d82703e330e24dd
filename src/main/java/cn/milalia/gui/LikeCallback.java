/*
 * On a successful like, switches the like button and its row to the liked drawables, marks the
 * page changed and increments the shown count.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

class LikeCallback extends ProgressDialogHandler {
	
	final VideoDetailsPage owner;
	
	LikeCallback(VideoDetailsPage owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		owner.iLikeRlButton.setBackgroundResource(ResourceUtil.getDrawableRes(owner.activity, "srec_like_liked_back"));
		owner.iLikeLl.setBackgroundResource(ResourceUtil.getDrawableRes(owner.activity, "srec_like"));
		owner.setChanged();
		
		try {
			int likeCount = ResourceUtil.parseInt(owner.iLikeCountTv.getText().toString());
			owner.iLikeCountTv.setText(String.valueOf(likeCount + 1));
			// The listener is cleared only after the count parses, so "12" becomes "13" and
			// further taps are ignored. If parsing throws, the button stays clickable.
			owner.iLikeRlButton.setOnClickListener(null);
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
	}
	
}
