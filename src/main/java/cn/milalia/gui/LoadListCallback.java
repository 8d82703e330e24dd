/*
 * Receives one page of comments as a map holding an Integer "total" and a "list" of row maps; any
 * other shape fails the casts.
 */
package cn.milalia.gui;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.ArrayList;
import java.util.HashMap;

class LoadListCallback extends ProgressDialogHandler {
	
	final VideoDetailsPage owner;
	
	LoadListCallback(VideoDetailsPage owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		HashMap<String, Object> res = (HashMap<String, Object>) data;
		owner.iPageCount = (Integer) res.get("total");
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) res.get("list");
		owner.renderComments(list);
		// The page index advances only after the rows have rendered.
		owner.iPageIndex++;
	}
	
}
