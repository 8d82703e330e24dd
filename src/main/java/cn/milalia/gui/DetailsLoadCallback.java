/*
 * Handles a successful video-details fetch: stores the response map in the page, then binds its
 * views, requests comments and checks the network before playback, in that order.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.HashMap;

class DetailsLoadCallback extends ProgressDialogHandler {
	final VideoDetailsPage page;

	DetailsLoadCallback(VideoDetailsPage page, Context context) {
		super(context);
		this.page = page;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object response) {
		page.iDetails = (HashMap<String, Object>) response;
		page.bindDetails();
		page.loadComments();
		page.checkNetworkAndPlay();
	}

}
