/*
 * Drives a paged, pull-to-refresh list of videos whose first row is a gallery. The gallery sits at
 * position 0, the item maps at 1 through items.size(), and a load-more row follows while
 * totalCount exceeds the loaded count. loadPage asks MilaLiaApi for the page at pageIndex;
 * PageLoadCallback2 appends the reply, advances pageIndex and redraws. onClick routes taps to
 * profile pages, video details, or follow and like requests, whose callbacks edit the shared item
 * maps.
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
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.MainActivity;
import cn.milalia.gui.ProfileOtherActivity;
import cn.milalia.gui.VideoDetailsPage;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter3 extends ScrollableListPage implements View.OnClickListener {

	/**
	 * Video maps in display order, one per row from position 1. PageLoadCallback2 fills it, and
	 * the like and follow callbacks edit the same map objects that rows use as view tags.
	 */
	ArrayList<HashMap<String, Object>> items;
	
	/**
	 * Set by updateCanPullRefresh; pull-to-refresh starts only while it is true.
	 */
	private boolean canPullRefresh;

	Context context;

	private int itemLayoutId;

	private int avatarViewId;

	private int nicknameViewId;

	private int publishTimeViewId;

	private int followViewId;

	private int thumbViewId;

	private int durationViewId;

	private int titleViewId;

	private int likeLayoutId;

	int likeIconViewId;

	int likeCountViewId;

	private int commentCountViewId;

	private int playCountViewId;

	/**
	 * Total reported by the server. A load-more row exists while it exceeds items.size(); 0 hides
	 * it.
	 */
	int totalCount;

	/**
	 * Index of the next page to request. PageLoadCallback2 ignores replies for other indexes and
	 * advances it by one.
	 */
	int pageIndex;

	/**
	 * Read once in the constructor, so every row uses the same layout family.
	 */
	private int orientation;

	private int sortMode;

	private int wideWidth;

	private int wideHeight;

	/**
	 * Null until galleryView first draws row 0; onResume, onPause, updateCanPullRefresh and
	 * InterceptingListView check for that.
	 */
	SrecGallary gallery;

	private int itemHeight;

	private SrecPullToRefreshHeader header;

	private int padding;

	private int avatarSize;

	/**
	 * Creates the gallery only when no recycled view is given. Since position 0 is the only type-0
	 * row, a recycled view here is the gallery itself. In landscape it gets padding on every side
	 * but the bottom.
	 */
	private View galleryView(View view, ViewGroup viewGroup) {
		if (view == null) {
			gallery = new SrecGallary(context);
			gallery.enableTracking();
			view = gallery;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gallery.setPadding(padding, padding, padding, 0);
			}
		}

		return view;
	}

	public VideoListAdapter3(GameVideoList gvl) {
		super(gvl);

		context = gvl.getContext();
		orientation = MilaLiaActivity.getPageOrientation();
		// A ColorDrawable with no color draws nothing, so rows are separated by a blank 8 dp gap.
		this.setDivider(new ColorDrawable());
		this.setDividerHeight(ResourceUtil.dipToPx(context, 8));
		items = new ArrayList<HashMap<String, Object>>();
		itemHeight = ResourceUtil.dipToPx(context, 202);
		avatarSize = ResourceUtil.dipToPx(context, 7);
		wideWidth = ResourceUtil.dipToPx(context, 188);
		wideHeight = ResourceUtil.dipToPx(context, 113);
		padding = ResourceUtil.dipToPx(context, 5);
		getListView().setPadding(0, 0, 0, padding);
		// Ids are resolved once by name; onClick tells views apart by comparing getId with them.
		itemLayoutId = ResourceUtil.getIdRes(context, "rlItem");
		avatarViewId = ResourceUtil.getIdRes(context, "aivAvatar");
		nicknameViewId = ResourceUtil.getIdRes(context, "tvNickname");
		publishTimeViewId = ResourceUtil.getIdRes(context, "tvPublishTime");
		followViewId = ResourceUtil.getIdRes(context, "rlFollow");
		thumbViewId = ResourceUtil.getIdRes(context, "aivThumb");
		durationViewId = ResourceUtil.getIdRes(context, "tvDuration");
		titleViewId = ResourceUtil.getIdRes(context, "tvTitle");
		likeLayoutId = ResourceUtil.getIdRes(context, "rlLike");
		likeIconViewId = ResourceUtil.getIdRes(context, "vLike");
		likeCountViewId = ResourceUtil.getIdRes(context, "tvLikeCount");
		commentCountViewId = ResourceUtil.getIdRes(context, "tvCommentsCount");
		playCountViewId = ResourceUtil.getIdRes(context, "tvPlayCount");
	}

	@Override
	protected ScrollableListView createListView(Context context) {
		// InterceptingListView leaves touches over the gallery to the gallery.
		return new InterceptingListView(this, context);
	}

	/**
	 * Requests 20 videos for page pageIndex in the current sortMode.
	 */
	private void loadPage() {
		PageLoadCallback2 callback = new PageLoadCallback2(this, context);
		MilaLiaApi.getAppVideos(null, pageIndex, 20, sortMode, callback);
	}

	/**
	 * Example: gallery bottom 400 px and newTop 250 allow pulling in landscape (250 > 200) but not
	 * in portrait. Without a gallery, pulling is off.
	 */
	public void updateCanPullRefresh(float newTop) {
		if (gallery != null) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.canPullRefresh = newTop > gallery.getBottom()/2;				
			} else {
				this.canPullRefresh = newTop > gallery.getBottom();
			}
		} else {
			this.canPullRefresh = false;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Example with 20 items: position 0 gives 0 (gallery), 1 to 20 give 1 (video), 21 gives 2
		// (load more).
		return position == 0 ? 0 : position > items.size() ? 2 : 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		switch (getItemViewType(position)) {

			case 0 :
				view = galleryView(view, viewGroup);
				break;

			case 1 :
				view = videoItemView(position, view, viewGroup);
				break;

			case 2 :
				view = loadMoreView(view, viewGroup);
				break;

		}
		return view;
	}

	/**
	 * Portrait and landscape inflate different layouts; because orientation never changes, a
	 * recycled view always matches the layout being bound.
	 */
	private View videoItemView(int position, View view, ViewGroup viewGroup) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (view == null) {
				int layoutId = ResourceUtil.getLayoutRes(context,
						"srec_videolist_item");
				view = View.inflate(context, layoutId, null);
			}
			bindPortraitItem(position, view, viewGroup);
		} else {
			if (view == null) {
				int layoutId = ResourceUtil.getLayoutRes(context,
						"srec_videolist_item_land");
				view = View.inflate(context, layoutId, null);
			}
			bindLandscapeItem(position, view, viewGroup);
		}

		return view;
	}

	/**
	 * The click listener sends taps to onClick, whose last branch loads the next page.
	 */
	private View loadMoreView(View view, ViewGroup viewGroup) {
		if (view == null) {
			view = new TextView(context);
			((TextView) view).setGravity(Gravity.CENTER);
			view.setOnClickListener(this);
		}

		TextView tvPager = (TextView) view;

		// Once everything is loaded, for example totalCount 40 with 40 items, the row shows no
		// text and collapses to no minimum height.
		if (totalCount <= items.size()) {
			tvPager.setText("");
			tvPager.setMinHeight(0);
		} else {
			tvPager.setText(ResourceUtil.getStringRes(context,
					"srec_click_for_next_page"));
			tvPager.setMinHeight(ResourceUtil.dipToPx(context, 48));
		}
		return view;
	}

	/**
	 * Fills a portrait row from its item map; createat must be a Long and length an Integer.
	 * Clickable children take the map as their tag, except the follow button, which takes the user
	 * id.
	 */
	private void bindPortraitItem(int position, View view, ViewGroup viewGroup) {
		AsyncImageView aivAvatar = (AsyncImageView) view
				.findViewById(avatarViewId);
		HashMap<String, Object> item = getItemMap(position);
		aivAvatar.setRound(avatarSize);
		int userIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		aivAvatar.loadImage((String) item.get("avatar"), userIcon);
		aivAvatar.setTag(item);
		aivAvatar
				.setOnClickListener(this);
		final TextView tvNickname = (TextView) view
				.findViewById(nicknameViewId);
		tvNickname.setText((String) item.get("nickname"));
		// The follow button carries the poster's id; hidden on one's own videos and once followed
		// (relation 2, as UnfollowCallback sets it).
		View vFollow = view.findViewById(followViewId);
		String userId = (String) item.get("userid");
		vFollow.setTag(userId);
		vFollow.setOnClickListener(this);
		vFollow.setVisibility(userId == null || userId.equals(UserPrefs.getInstance(context).getUserid())
				|| "2".equals(String.valueOf(item.get("relation"))) ? View.INVISIBLE : View.VISIBLE);
		TextView tvPublishTime = (TextView) view
				.findViewById(publishTimeViewId);
		Long createAt = (Long) item.get("createat");
		tvPublishTime.setText(MilaLiaApi.formatRelativeTime(createAt
				.longValue()));

		AsyncImageView aivThumb = (AsyncImageView) view
				.findViewById(thumbViewId);
		// The thumbnail spans the full screen width at a fixed 202 dp height.
		aivThumb.getLayoutParams().width = ResourceUtil
				.getScreenWidth(context);
		aivThumb.getLayoutParams().height = itemHeight;
		aivThumb.setScaleToCropCenter(true);
		aivThumb.loadImage((String) item.get("poster"), 0);
		aivThumb.setTag(item);
		aivThumb.setOnClickListener(this);

		final TextView tvDuration = (TextView) view
				.findViewById(durationViewId);
		tvDuration.setText(MilaLiaApi.formatDuration(((Integer) item
				.get("length")).intValue()));

		final TextView tvTitle = (TextView) view.findViewById(titleViewId);
		tvTitle.setText((String) item.get("title"));

		// The like callbacks store the string "true", and only that exact value counts as liked.
		boolean liked = "true"
				.equals(item.get("liked"));
		View vLike = view.findViewById(likeLayoutId);
		vLike.setBackgroundResource(ResourceUtil.getBitmapRes(context,
				liked ? "srec_like_liked_back" : "srec_like_back"));
		// Liked rows get no listener, so they cannot be liked twice.
		vLike.setOnClickListener(liked ? null : this);
		vLike.setTag(item);
		View vImage = view.findViewById(likeIconViewId);
		vImage
				.setBackgroundResource(ResourceUtil.getBitmapRes(context,
						liked ? "srec_like" : "srec_dislike"));
		TextView tvLike = (TextView) view.findViewById(likeCountViewId);
		tvLike.setText(String.valueOf(item.get("likes")));

		TextView tvCommentsCount = (TextView) view
				.findViewById(commentCountViewId);
		tvCommentsCount.setText(String.valueOf(item.get("comments")));

		TextView tvPlayCount = (TextView) view.findViewById(playCountViewId);
		tvPlayCount.setText(String.valueOf(item.get("views")));
	}

	/**
	 * Landscape rows bind no follow or like button. The whole row carries the item map and uses
	 * this listener, so onClick opens details when the row's id is the rlItem id.
	 */
	private void bindLandscapeItem(int position, View view, ViewGroup viewGroup) {
		AsyncImageView aivAvatar = (AsyncImageView) view
				.findViewById(avatarViewId);
		HashMap<String, Object> item = getItemMap(position);
		aivAvatar.setRound(avatarSize);
		int userIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		aivAvatar.loadImage((String) item.get("avatar"), userIcon);
		aivAvatar.setTag(item);
		aivAvatar
				.setOnClickListener(this);

		TextView tvPublishTime = (TextView) view
				.findViewById(publishTimeViewId);
		Long createAt = (Long) item.get("createat");
		tvPublishTime.setText(MilaLiaApi.formatRelativeTime(createAt
				.longValue()));

		AsyncImageView aivThumb = (AsyncImageView) view
				.findViewById(thumbViewId);
		// Fixed 188 by 113 dp thumbnail, with two corners rounded by the padding value.
		aivThumb.getLayoutParams().width = wideWidth;
		aivThumb.getLayoutParams().height = wideHeight;
		aivThumb.setScaleToCropCenter(true);
		aivThumb.setCornerRadii(padding, 0.0F, 0.0F, padding);
		aivThumb.loadImage((String) item.get("poster"), 0);
		aivThumb.setTag(item);
		aivThumb.setOnClickListener(this);

		view.setTag(item);
		view.setOnClickListener(this);

		final TextView tvDuration = (TextView) view
				.findViewById(durationViewId);
		tvDuration.setText(MilaLiaApi.formatDuration(((Integer) item
				.get("length")).intValue()));

		final TextView tvTitle = (TextView) view.findViewById(titleViewId);
		tvTitle.setText((String) item.get("title"));

		TextView tvLike = (TextView) view.findViewById(likeCountViewId);
		tvLike.setText(String.valueOf(item.get("likes")));

		TextView tvCommentsCount = (TextView) view
				.findViewById(commentCountViewId);
		tvCommentsCount.setText(String.valueOf(item.get("comments")));

		TextView tvPlayCount = (TextView) view.findViewById(playCountViewId);
		tvPlayCount.setText(String.valueOf(item.get("views")));
	}

	@Override
	public int getCount() {

		// Example: 20 items with total 45 give 20 + 1 load-more + 1 gallery = 22; with total 20
		// the load-more row is dropped, giving 21.
		int count = items == null ? 0 : items.size();

		if (totalCount > count) {
			count += 1;
		}
		// Gallary
		count++;
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getItemMap(position);
	}

	public void setSortMode(int mode) {
		// Only a different mode resets paging and redraws. No request is sent here; the next
		// loadPage fetches page 0, which PageLoadCallback2 uses to clear the old items.
		if (this.sortMode != mode) {
			this.sortMode = mode;
			pageIndex = 0;
			totalCount = 0;
			refreshList();
		}
	}

	@Override
	public View createHeaderView() {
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
		// Resetting totalCount to 0 hides the load-more row at once. Old items stay on screen
		// until page 0 arrives and PageLoadCallback2 clears them.
		pageIndex = 0;
		totalCount = 0;
		refreshList();
		loadPage();
	}

	@Override
	public void onRefreshComplete() {
		header.resetToPull();
	}

	@Override
	public boolean isScrolledToTop() {
		// Both the base top-of-list check and canPullRefresh must hold.
		return canPullRefresh && super.isScrolledToTop();
	}

	public void onResume() {
		// Does nothing before the gallery has been created.
		if (gallery != null) {
			gallery.enableTracking();
		}
	}

	public void onPause() {
		if (gallery != null) {
			gallery.disableTracking();
		}
	}

	@Override
	public void onClick(View v) {
		String videoId;
		int viewId = v.getId();

		// Opens the poster's profile, except for the user's own id or a missing one; context must
		// be a MilaLiaUIShell showing a MainActivity.
		if (viewId == avatarViewId) {

			String userId = (String) ((HashMap<String, Object>) v.getTag())
					.get("userid");
			if (userId != null
					&& !userId.equals(UserPrefs.getInstance(context)
							.getUserid())) {
				ProfileOtherActivity profileOtherActivity = new ProfileOtherActivity();
				profileOtherActivity.setBackground(((MainActivity) ((MilaLiaUIShell) context)
						.getPage()).getBackground());
				profileOtherActivity.setUserId(userId);
				profileOtherActivity.showForResult(context, null,
						new ProfileResultCallback(this));
			}

			return;
		}
		else if (viewId == followViewId) {

			// The tag is the poster's user id set in bindPortraitItem. On success,
			// UnfollowCallback hides the button and marks that user's rows with relation 2.
			String userid = (String) v.getTag();
			ProgressDialogHandler callback = new UnfollowCallback(this,
					context, v, userid);
			callback.setErrorMessage("srec_operation_failed");

			MilaLiaApi.addFollow(userid, callback);
			return;
		}
		else if (viewId == thumbViewId || viewId == itemLayoutId) {
			// The thumbnail's tag, or a landscape row's tag, is the item map; an empty or missing
			// id opens nothing.
			videoId = (String) ((HashMap<String, Object>) v.getTag())
					.get("id");

			if (!TextUtils.isEmpty(videoId)) {
				VideoDetailsPage videoDetailsPage = new VideoDetailsPage();
				videoDetailsPage.setBackground(((MainActivity) ((MilaLiaUIShell) context)
						.getPage()).getBackground());
				videoDetailsPage.setVideoId(videoId);
				videoDetailsPage.showForResult(context, null,
						new ShareResultCallback2(this));
			}
			return;
		}

		else if (viewId == likeLayoutId) {

			// Here v is the like layout. VideoLikeCallback looks up the icon and count inside it
			// and reads its tag as the item map.
			videoId = (String) ((HashMap<String, Object>) v.getTag())
					.get("id");

			if (!TextUtils.isEmpty(videoId)) {
				ProgressDialogHandler callback = new VideoLikeCallback(this,
						context, v);
				callback.setErrorMessage("srec_operation_failed");
				MilaLiaApi.likeVideo(videoId, callback);
			}
			return;
		} else {
			// Any other view using this listener, such as the load-more row, fetches the next
			// page.
			loadPage();
		}

	}

	public HashMap<String, Object> getItemMap(int position) {
		// Position 1 maps to items index 0 because the gallery holds position 0; only positions 1
		// through items.size() are valid.
		return items.get(position - 1);
	}

	/**
	 * Refreshes the whole list only when the closed page reports changed as true; null results
	 * do nothing.
	 */
	void handleRefreshResult(HashMap<String, Object> result) {
		boolean updated = result == null ? false : "true"
				.equals(String.valueOf(result.get("changed")));
		if (updated) {
			getRefreshView().performPulling(true);
		}
	}
}
