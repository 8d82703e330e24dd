/*
 * Shows a game's videos as a pull-to-refresh list: row 0 is a game info header, then one row per
 * loaded video, then an optional next-page footer. View ids are resolved once by name in the
 * constructor and then used both to find child views while binding and to tell clicks apart in
 * onClick. A refresh resets page and total and asks MilaLiaApi for a page, handing this adapter to
 * PageLoadCallback. Layouts and sizes follow the orientation read once at construction, so this
 * instance does not react to a later change. setGameInfo should come before the first refresh,
 * since loadPage sends gameId.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.MilaLiaActivity;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.InstallManager;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.ProfileOtherActivity;
import cn.milalia.gui.VideoDetailsPage;
import cn.milalia.gui.VideoListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter extends ScrollableListPage implements View.OnClickListener {

	Context context;
	private int orientation;
	
	/**
	 * Loaded videos as key/value maps; index i is shown at row i + 1 because row 0 is the header.
	 */
	ArrayList<HashMap<String, Object>> items;
	private String gameName;
	private String coverUrl;
	private String installTarget;
	private String gameId;
	/**
	 * Video count reported for the game; compared with items.size() to decide whether a footer row
	 * exists.
	 */
	int total;
	int page;
	private SrecPullToRefreshHeader header;
	private int posterHeight;
	private int avatarSize;
	
	private int logoViewId;
	private int gameNameViewId;
	private int videoCountViewId;
	private int downloadViewId;
	private int avatarViewId;
	private int nicknameViewId;
	private int publishTimeViewId;
	private int thumbViewId;
	private int durationViewId;
	private int titleViewId;
	private int likeViewId;
	int likeIconViewId;
	int likeCountViewId;
	private int commentsCountViewId;
	private int playCountViewId;
	private int itemViewId;
	private int landscapeWidth;
	private int landscapeHeight;
	private int padding;
	
	public VideoListAdapter(PullToRefreshView container) {
		super(container);
		this.context = container.getContext();
		this.orientation = MilaLiaActivity.getPageOrientation();
		this.items = new ArrayList<HashMap<String,Object>>();
		// Sizes are converted from dp once here; avatarSize is used as the avatar's corner radius,
		// not its width.
		this.posterHeight = ResourceUtil.dipToPx(context, 202);
		this.avatarSize = ResourceUtil.dipToPx(context, 7);
		this.landscapeWidth = ResourceUtil.dipToPx(context, 188);
		this.landscapeHeight = ResourceUtil.dipToPx(context, 113);
		this.padding = ResourceUtil.dipToPx(context, 5);
		
		// Remove divider
		setDivider(new ColorDrawable());
		// A transparent divider 8dp tall leaves a blank gap between rows, and the 5dp bottom
		// padding keeps the last row off the list's edge.
		setDividerHeight(ResourceUtil.dipToPx(context, 8));
		getListView().setPadding(0, 0, 0, this.padding);
		
		// Resolved once by resource name, so binding and onClick can compare plain ints.
		this.logoViewId = ResourceUtil.getIdRes(context, "aivLogo");
		this.gameNameViewId = ResourceUtil.getIdRes(context, "tvGameName");
		this.videoCountViewId = ResourceUtil.getIdRes(context, "tvVideoCount");
		this.downloadViewId = ResourceUtil.getIdRes(context, "tvDownload");
		this.itemViewId = ResourceUtil.getIdRes(context, "rlItem");
		this.avatarViewId = ResourceUtil.getIdRes(context, "aivAvatar");
		this.nicknameViewId = ResourceUtil.getIdRes(context, "tvNickname");
		this.publishTimeViewId = ResourceUtil.getIdRes(context, "tvPublishTime");
		this.thumbViewId = ResourceUtil.getIdRes(context, "aivThumb");
		this.durationViewId = ResourceUtil.getIdRes(context, "tvDuration");
		this.titleViewId = ResourceUtil.getIdRes(context, "tvTitle");
		this.likeViewId = ResourceUtil.getIdRes(context, "rlLike");
		this.likeIconViewId = ResourceUtil.getIdRes(context, "vLike");
		this.likeCountViewId = ResourceUtil.getIdRes(context, "tvLikeCount");
		this.commentsCountViewId = ResourceUtil.getIdRes(context, "tvCommentsCount");
		this.playCountViewId = ResourceUtil.getIdRes(context, "tvPlayCount");
	}
	
	@Override
	public View createHeaderView() {
		// Kept in a field because onPullProgress, onRefresh and onRefreshComplete drive it, so
		// this must run before any of them.
		header = new SrecPullToRefreshHeader(context);
		return header;
	}
	
	@Override
	public void onPullProgress(int progress) {
		header.setPullProgress(progress);
	}
	@Override
	public void onRefresh() {
		header.showRefreshing();
		
		// Load data
		page = 0;
		total = 0;
		// With total now 0, getCount drops the footer row and the list redraws before the request;
		// items are not cleared here.
		refreshList();
		loadPage();
	}
	
	private void loadPage() {
		PageLoadCallback callback = new PageLoadCallback(this, context);
		// Asks for 20 videos at the current page index for gameId; the callback receives this
		// adapter and the context.
		MilaLiaApi.getAppVideos(gameId, page, 20, 1, callback);
	}
	@Override
	public void onRefreshComplete() {
		header.resetToPull();
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so ListView only recycles a
		// convertView into a row of the same type.
		return 3;
	}
	// 0: game info header, 1: video item, 2: load-more footer
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}
		// Example: with 20 items, rows 1 to 20 are videos, and row 21, which exists only while
		// total exceeds 20, is the footer.
		return position > items.size() ? 2 : 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case 0: {
				convertView = getGameInfoView(convertView, parent);
			} break;
			case 1: {
				convertView = getVideoItemView(position, convertView, parent);
			} break;
			case 2: {
				convertView = getLoadMoreView(convertView, parent);
			} break;
		}
		return convertView;
	}
	
	private View getGameInfoView(View convertView, ViewGroup parent) {
		// A recycled convertView is reused as it is, because its view type and the fixed
		// orientation mean it already has this layout.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_game_info");
				convertView = View.inflate(context, layoutId, null);
			}
			
			// Show info
			bindGameInfo(convertView, parent);
		} else {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_game_info_land");
				convertView = View.inflate(context, layoutId, null);
			}
			
			// Show info
			bindGameInfoLandscape(convertView, parent);
		}
		return convertView;
	}

	/**
	 * An item flagged "changed" as true (Boolean or string) triggers a full pull-to-refresh.
	 */
	void refreshIfChanged(HashMap<String, Object> item) {
		// String.valueOf turns null into "null", so a null item or a missing key does nothing.
		Object changed = item == null ? null : item.get("changed");
		if ("true".equals(String.valueOf(changed))) {
			getRefreshView().performPulling(true);
		}
	}
	
	private View getVideoItemView(int position, View convertView, ViewGroup parent) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_videolist_item");
				convertView = View.inflate(context, layoutId, null);
			}
			
			// Show info
			bindVideoItem(position, convertView, parent);
		} else {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_videolist_item_land");
				convertView = View.inflate(context, layoutId, null);
			}
			
			// Show info
			bindVideoItemLandscape(position, convertView, parent);
		}
		return convertView;
	}

	private void bindGameInfo(View convertView, ViewGroup parent) {
		View tvDownload = convertView.findViewById(downloadViewId);
		tvDownload.setOnClickListener(this);
		AsyncImageView logo = ((AsyncImageView)convertView.findViewById(logoViewId));
		// An 80dp square with a 40dp radius draws the logo as a circle.
		int width = ResourceUtil.dipToPx(context, 80);
		logo.getLayoutParams().width = width;
		logo.getLayoutParams().height = width;
		logo.setRound(ResourceUtil.dipToPx(context, 40));
		logo.loadImage(coverUrl, 0);
		((TextView)convertView.findViewById(gameNameViewId)).setText(gameName);
	}
	
	private void bindGameInfoLandscape(View convertView, ViewGroup parent) {
		View tvDownload = convertView.findViewById(downloadViewId);
		tvDownload.setOnClickListener(this);
		AsyncImageView logo = ((AsyncImageView)convertView.findViewById(logoViewId));
		// Landscape uses a 45dp logo with a 7dp radius and also shows total as the video count.
		int width = ResourceUtil.dipToPx(context, 45);
		logo.getLayoutParams().width = width;
		logo.getLayoutParams().height = width;
		logo.setRound(ResourceUtil.dipToPx(context, 7));
		logo.loadImage(coverUrl, 0);
		((TextView)convertView.findViewById(gameNameViewId)).setText(gameName);
		((TextView)convertView.findViewById(videoCountViewId)).setText(String.valueOf(total));
	}

	private void bindVideoItem(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatar = ((AsyncImageView)convertView.findViewById(avatarViewId));
		// The row position is shifted by one inside getVideoItem; the map must hold a Long under
		// createat and an Integer under length, because those casts unbox.
		HashMap<String, Object> item = getVideoItem(position);
		avatar.setRound(avatarSize);
		int defaultAvatar = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatar.loadImage((String) item.get("avatar"), defaultAvatar);
		avatar.setTag(item);
		avatar.setOnClickListener(this);
		((TextView)convertView.findViewById(nicknameViewId)).setText((String) item.get("nickname"));
		long createAt = (Long) item.get("createat");
		((TextView)convertView.findViewById(publishTimeViewId)).setText(MilaLiaApi.formatRelativeTime(createAt));
		AsyncImageView thumb = ((AsyncImageView)convertView.findViewById(thumbViewId));
		// Portrait thumbnails span the full screen width at a fixed 202dp height, cropped to the
		// centre.
		thumb.getLayoutParams().width = ResourceUtil.getScreenWidth(context);
		thumb.getLayoutParams().height = posterHeight;
		thumb.setScaleToCropCenter(true);
		thumb.loadImage((String) item.get("poster"), 0);
		// The item map is set as the tag of each clickable view, so onClick can read its id or
		// userid.
		thumb.setTag(item);
		thumb.setOnClickListener(this);
		int length = (Integer) item.get("length");
		((TextView)convertView.findViewById(durationViewId)).setText(MilaLiaApi.formatDuration(length));
		((TextView)convertView.findViewById(titleViewId)).setText((String) item.get("title"));
		
		// Liked videos get no click listener, so a like can't be sent twice.
		boolean liked = "true".equals(item.get("liked"));
		// Only the String "true" counts as liked, because String.equals returns false for a
		// Boolean, whereas refreshIfChanged accepts both.
		View rlLike = convertView.findViewById(likeViewId);
		rlLike.setBackgroundResource(ResourceUtil.getBitmapRes(context, 
				liked ? "srec_like_liked_back" : "srec_like_back"));
		// Passing null also clears a listener left on a recycled row that was unliked before.
		rlLike.setOnClickListener(liked ? null : this);
		rlLike.setTag(item);
		convertView.findViewById(likeIconViewId).setBackgroundResource(
				ResourceUtil.getBitmapRes(context, liked ? "srec_like" : "srec_dislike"));
		((TextView)convertView.findViewById(likeCountViewId))
			.setText(String.valueOf(item.get("likes")));
		((TextView)convertView.findViewById(commentsCountViewId))
			.setText(String.valueOf(item.get("comments")));
		((TextView)convertView.findViewById(playCountViewId))
			.setText(String.valueOf(item.get("views")));
	}

	private void bindVideoItemLandscape(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatar = ((AsyncImageView)convertView.findViewById(avatarViewId));
		HashMap<String, Object> item = getVideoItem(position);
		avatar.setRound(avatarSize);
		int defaultAvatar = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatar.loadImage((String) item.get("avatar"), defaultAvatar);
		avatar.setTag(item);
		avatar.setOnClickListener(this);
		// Landscape rows bind no nickname and no like state, only the counts.
		long createAt = (Long) item.get("createat");
		((TextView)convertView.findViewById(publishTimeViewId))
			.setText(MilaLiaApi.formatRelativeTime(createAt));
		AsyncImageView thumb = ((AsyncImageView)convertView.findViewById(thumbViewId));
		thumb.getLayoutParams().width = landscapeWidth;
		thumb.getLayoutParams().height = landscapeHeight;
		thumb.setScaleToCropCenter(true);
		// Rounds the first and last of the four corner values by the 5dp padding.
		thumb.setCornerRadii(padding, 0.0F, 0.0F, padding);
		thumb.loadImage((String) item.get("poster"), 0);
		thumb.setTag(item);
		thumb.setOnClickListener(this);
		convertView.setTag(item);
		convertView.setOnClickListener(this);
		int length = (Integer) item.get("length");
		((TextView)convertView.findViewById(durationViewId))
			.setText(MilaLiaApi.formatDuration(length));
		((TextView)convertView.findViewById(titleViewId)).setText((String) item.get("title"));
		((TextView)convertView.findViewById(likeCountViewId))
			.setText(String.valueOf(item.get("likes")));
		((TextView)convertView.findViewById(commentsCountViewId))
			.setText(String.valueOf(item.get("comments")));
		((TextView)convertView.findViewById(playCountViewId))
			.setText(String.valueOf(item.get("views")));
	}

	private View getLoadMoreView(View convertView, ViewGroup parent) {
		TextView tv;
		// A new footer gets this adapter as its click listener and keeps the default no-id value,
		// so onClick sends it to the load-more branch.
		if (convertView == null) {
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
		} else {
			tv = (TextView) convertView;
		}
		// Once everything is loaded, the footer collapses to empty text and zero minimum height
		// instead of showing the next-page prompt.
		if (total <= items.size()) {
			tv.setText("");
			tv.setMinHeight(0);
		} else {
			tv.setText(ResourceUtil.getStringRes(context, "srec_click_for_next_page"));
			tv.setMinHeight(ResourceUtil.dipToPx(context, 48));
		}
		return tv;
	}
	
	@Override
	public int getCount() {
		// Example: 20 items with total 35 give 20 + 1 footer + 1 header = 22 rows; with total 20
		// the count is 21.
		int count = items == null ? 0 : items.size();
		if (total > count) {
			count++;
		}
		return count + 1;
	}

	@Override
	public Object getItem(int position) {
		return getVideoItem(position);
	}
	
	public HashMap<String, Object> getVideoItem(int position) {
		// Position 0 is the header, so callers must pass 1 or more; an index out of range throws
		// from ArrayList.get.
		return items.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever rows shift.
		return position;
	}

	@Override
	public void onClick(View view) {
		// Clicks are told apart by view id; on video views the tag is the item map set while
		// binding.
		int id = view.getId();
		if (id == downloadViewId) {
			InstallManager im = InstallManager.getInstance(context);
			ProgressDialogHandler callback = new ProgressDialogHandler(context);
			callback.setErrorMessage("srec_operation_failed");
			im.download(installTarget, callback);
		} else if (id == avatarViewId) {
			@SuppressWarnings("unchecked")
			String userId = (String) ((HashMap<String, Object>)view.getTag()).get("userid");
			// Opens a profile only when the item has a userid that differs from the one stored in
			// UserPrefs, so tapping your own avatar does nothing.
			if (userId != null && !userId.equals(
					UserPrefs.getInstance(context).getUserid())) {
				ProfileOtherActivity page = new ProfileOtherActivity();
				// Assumes the context is a MilaLiaUIShell whose current page is a
				// VideoListActivity, so the new page reuses its background.
				MilaLiaUIShell shell = (MilaLiaUIShell) context;
				final VideoListActivity activity = (VideoListActivity) shell.getPage();
				page.setBackground(activity.getBackground());
				page.setUserId(userId);
				page.showForResult(context, null, new PageResultCallback(this));
			}
		} else if (id == thumbViewId || id == itemViewId) {
			@SuppressWarnings("unchecked")
			String videoId = (String) ((HashMap<String, Object>)view.getTag()).get("id");
			// Empty or missing video ids are ignored.
			if (!TextUtils.isEmpty(videoId)) {
				VideoDetailsPage page = new VideoDetailsPage();
				VideoListActivity activity = (VideoListActivity) ((MilaLiaUIShell) context).getPage();
				page.setBackground(activity.getBackground());
				page.setVideoId(videoId);
				page.showForResult(context, null, new ReloadResultCallback(this));
			}
		} else if (id == likeViewId) {
			@SuppressWarnings("unchecked")
			String videoId = (String) ((HashMap<String, Object>)view.getTag()).get("id");
			if (!TextUtils.isEmpty(videoId)) {
				// ArticleLikeCallback receives the tapped like view as well as this adapter.
				ProgressDialogHandler callback = new ArticleLikeCallback(this, context, view);
				callback.setErrorMessage("srec_operation_failed");
				MilaLiaApi.likeVideo(videoId, callback);
			}
		} else { // Load more
			// Any other view, in practice the footer, loads the page at the current index;
			// loadPage does not change page itself.
			loadPage();
		}
	}
	
	public void setGameInfo(String gameName, String coverUrl, String installTarget, String gameId) {
		// Only stores the values; they take effect on the next bind or loadPage.
		this.gameName = gameName;
		this.coverUrl = coverUrl;
		this.installTarget = installTarget;
		this.gameId = gameId;
	}
}
