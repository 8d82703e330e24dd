/*
 * On success, clears the comment input and zeroes the page index and count before reloading
 * comments, then marks the page changed.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

class ResetCallback extends ProgressDialogHandler {
	
	final VideoDetailsPage owner;
	
	ResetCallback(VideoDetailsPage owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		owner.iCommentEt.setText("");
		owner.iPageIndex = 0;
		owner.iPageCount = 0;
		owner.loadComments();
		owner.setChanged();
	}
	
}
