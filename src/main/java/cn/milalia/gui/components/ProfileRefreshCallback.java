/*
 * Handles the profile reply of a refresh by merging the server's counts, phone and avatar into the
 * stored sign-in user. It then has the adapter rebind its header, load local uploads and fetch
 * remote videos.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.UserPrefs;

import java.util.HashMap;

class ProfileRefreshCallback extends ProgressDialogHandler {

	final MyProfileAdapter owner;
	
	ProfileRefreshCallback(MyProfileAdapter adapter, Context context) {
		super(context);
		owner = adapter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object result) {
		HashMap<String, Object> user = UserPrefs.getInstance(owner.context).getSignInUser();
		HashMap<String, Object> remoteUser = (HashMap<String, Object>) result;
		user.put("phone", remoteUser.get("phone"));
		// Server keys differ from the stored ones: followingnum becomes following, followernum
		// followers and videonum videos.
		user.put("following", remoteUser.get("followingnum"));
		user.put("followers", remoteUser.get("followernum"));
		user.put("videos", remoteUser.get("videonum"));
		user.put("avatar", remoteUser.get("avatar"));
		UserPrefs.getInstance(owner.context).setSignInUser(user);
		owner.refreshProfileHeader();
		owner.loadUploadings();
		owner.loadNextPage();
	}

	@Override
	public void onFinish() {
		owner.getRefreshView().stopPulling();
	}
}
