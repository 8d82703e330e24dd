/*
 * On a successful request, hides the page's follow button while keeping its layout space
 * (INVISIBLE rather than GONE), then marks the page changed.
 */
package cn.milalia.gui;

import android.content.Context;
import android.view.View;

import cn.milalia.biz.ProgressDialogHandler;

class HideViewCallback extends ProgressDialogHandler {
	
	final VideoDetailsPage owner;
	
	HideViewCallback(VideoDetailsPage owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		owner.iFollowRlButton.setVisibility(View.INVISIBLE);
		owner.setChanged();
	}
	
}
