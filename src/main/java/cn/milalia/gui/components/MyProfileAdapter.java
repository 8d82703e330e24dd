/*
 * Backs a pull-to-refresh list for the signed-in user's own profile. Row 0 is the profile header,
 * then one row per local video waiting to upload, then the server's published videos, then an
 * optional footer that fetches another page when clicked. A refresh resets paging and asks the
 * server for the profile, and its callback then rebinds the header, loads local uploads once and
 * requests remote videos. Upload rows are cached in uploadingViews in step with videoList and are
 * attached to their VideoInfo, so progress, stop and remove events reach the right row. Clicks
 * from every row kind come back to onClick, which dispatches by view id, and layout variants
 * follow the page orientation read once at construction.
 */
package cn.milalia.gui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.MilaLiaActivity;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UploadOffsetNotFoundException;
import cn.milalia.biz.UserPrefs;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.DeviceInfo;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.MainActivity;
import cn.milalia.gui.ProfileConfigActivity;
import cn.milalia.gui.SigninActivity;
import cn.milalia.gui.VideoDetailsPage;
import cn.milalia.gui.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MyProfileAdapter 
		extends ScrollableListPage 
		implements View.OnClickListener, VideoInfo.OnUpdateListener {
	
	/**
	 * Package-visible; ProfileRefreshCallback reads it through its owner to reach UserPrefs.
	 */
	Context context;
	/**
	 * Set only in the constructor and never reassigned in this class, so every inflate and bind
	 * branch keeps the layout chosen then, even after a later rotation.
	 */
	private int orientation;
	/**
	 * Pixel sizes converted from dp once in the constructor; thumbHeight is the portrait poster
	 * height and smallAvatarSize is the rounding given to small avatars.
	 */
	private int thumbHeight, smallAvatarSize;
	private int landThumbWidth, landThumbHeight, spacing;
	/**
	 * View ids resolved by resource name at construction; onClick compares the clicked view's id
	 * with these to decide what to do.
	 */
	private int avatarViewId, editViewId, nicknameViewId, videoCountViewId, fansLayoutId;
	private int fansCountViewId, followingLayoutId, followingCountViewId;
	private int uploadingThumbId, progressViewId;
	private int retryViewId, deleteViewId;
	private int itemLayoutId, itemAvatarId, itemNicknameId, publishTimeId;
	private int itemThumbId, durationId, titleId;
	private int likeLayoutId, commentCountId, playCountId;
	int likeIconId, likeCountId;
	/**
	 * Cached upload rows, where index i holds the row for list position i + 1, so it must stay in
	 * step with videoList; loadUploadings creates both together.
	 */
	private ArrayList<View> uploadingViews;
	/**
	 * Local videos awaiting upload; null until loadUploadings runs and again after clearVideoList,
	 * which lets the next loadUploadings rebuild it.
	 */
	private ArrayList<VideoInfo> videoList;
	/**
	 * Published videos as maps from the server; getCount and getFooterView compare its size with
	 * totalCount to decide whether more pages remain.
	 */
	ArrayList<HashMap<String, Object>> remoteVideos;
	private SrecPullToRefreshHeader refreshHeader;
	/**
	 * The inflated header, kept so refreshProfileHeader can rebind it outside getView; null until
	 * the header row is first drawn.
	 */
	private View profileView;
	/**
	 * Paging state for loadNextPage and the footer; onRefresh and sign-out reset both to 0, which
	 * hides the footer until totalCount is set again.
	 */
	int pageIndex, totalCount;
	
	/**
	 * The divider is an empty ColorDrawable, so the 8dp gaps between rows show as blank space, and
	 * the list gets the 5dp spacing as bottom padding.
	 */
	public MyProfileAdapter(SrecMyProfileView view) {
		super(view);
		
		context = view.getContext();
		orientation = MilaLiaActivity.getPageOrientation();
		setDivider(new ColorDrawable());
		setDividerHeight(ResourceUtil.dipToPx(context, 8));
		remoteVideos = new ArrayList<HashMap<String,Object>>();
		
		thumbHeight = ResourceUtil.dipToPx(context, 202);
		smallAvatarSize = ResourceUtil.dipToPx(context, 7);
		landThumbWidth = ResourceUtil.dipToPx(context, 188);
		landThumbHeight = ResourceUtil.dipToPx(context, 113);
		spacing = ResourceUtil.dipToPx(context, 5);
		getListView().setPadding(0, 0, 0, spacing);
		
		avatarViewId = ResourceUtil.getIdRes(context, "aivProfileAvatar");
		editViewId = ResourceUtil.getIdRes(context, "tvProfileEdit");
		nicknameViewId = ResourceUtil.getIdRes(context, "tvProfileNick");
		videoCountViewId = ResourceUtil.getIdRes(context, "tvProfileVideoCount");
		fansLayoutId = ResourceUtil.getIdRes(context, "rlProfileFans");
		fansCountViewId = ResourceUtil.getIdRes(context, "tvProfileFansCount");
		followingLayoutId = ResourceUtil.getIdRes(context, "rlProfileFollowing");
		followingCountViewId = ResourceUtil.getIdRes(context, "tvProfileFollowingCount");
		
		uploadingThumbId = ResourceUtil.getIdRes(context, "aivUploadingThumb");
		progressViewId = ResourceUtil.getIdRes(context, "vUploadProgress");
		retryViewId = ResourceUtil.getIdRes(context, "tvRetry");
		deleteViewId = ResourceUtil.getIdRes(context, "tvDelete");
		
		itemLayoutId = ResourceUtil.getIdRes(context, "rlItem");
		itemAvatarId = ResourceUtil.getIdRes(context, "aivAvatar");
		itemNicknameId = ResourceUtil.getIdRes(context, "tvNickname");
		publishTimeId = ResourceUtil.getIdRes(context, "tvPublishTime");
		itemThumbId = ResourceUtil.getIdRes(context, "aivThumb");
		durationId = ResourceUtil.getIdRes(context, "tvDuration");
		titleId = ResourceUtil.getIdRes(context, "tvTitle");
		likeLayoutId = ResourceUtil.getIdRes(context, "rlLike");
		likeIconId = ResourceUtil.getIdRes(context, "vLike");
		likeCountId = ResourceUtil.getIdRes(context, "tvLikeCount");
		commentCountId = ResourceUtil.getIdRes(context, "tvCommentsCount");
		playCountId = ResourceUtil.getIdRes(context, "tvPlayCount");
	}

	/**
	 * Four kinds, matching the values 0 to 3 from getItemViewType, so ListView recycles a row only
	 * into a row of the same kind.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Maps a position onto the four bands of the list. Example with 2 local uploads and 3 remote
	 * videos: 0 is the header, 1 and 2 are uploads (type 1), 3 to 5 are remote videos (type 2),
	 * and 6 is the footer (type 3).
	 */
	@Override
	public int getItemViewType(int position) {
		int count = videoList == null ? 0 : videoList.size();
		
		if (position == 0) {
			return 0;
		} else if (position <= count) {
			return 1;
		}
		
		// count now marks the last remote position; anything past it is treated as the footer.
		count += remoteVideos == null ? 0 : remoteVideos.size();
		
		if (position <= count) {
			return 2;
		}
		
		return 3;
	}

	/**
	 * Sends each row kind to its own builder; the default branch is never reached because
	 * getItemViewType returns only 0 to 3.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		switch (getItemViewType(position)) {
		
		case 0:
			return inflateProfileView(convertView, parent);
		case 1:
			return getUploadingItemView(position, convertView, parent);
		case 2:
			return getVideoItemView(position, convertView, parent);
		case 3:
			return getFooterView(convertView, parent);
		default:
			return convertView;
		}
	}
	
	/**
	 * Inflates and binds only when ListView offers no recycled view; a recycled header is returned
	 * as it is and is updated through refreshProfileHeader instead.
	 */
	private View inflateProfileView(View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				int res = ResourceUtil.getLayoutRes(context, "srec_profile_my");
				profileView = View.inflate(context, res, null);
			} else {
				int res = ResourceUtil.getLayoutRes(context, "srec_profile_my_land");
				profileView = View.inflate(context, res, null);
			}
			
			convertView = profileView;
			refreshProfileHeader();
		}
		
		return convertView;
	}
	
	/**
	 * Portrait header with follower, following and video counts and click listeners on them;
	 * counts pass through String.valueOf, so a key missing from the map shows as the text null.
	 */
	private void bindProfileHeader(HashMap<String, Object> user) {
		profileView.findViewById(editViewId).setVisibility(View.VISIBLE);
		profileView.findViewById(editViewId).setOnClickListener(this);
		profileView.findViewById(fansLayoutId).setOnClickListener(this);
		profileView.findViewById(followingLayoutId).setOnClickListener(this);
		
		AsyncImageView aivAvatar = (AsyncImageView) profileView.findViewById(avatarViewId);
		// The 40dp rounding below is half of this 80dp side.
		int avatarSize = ResourceUtil.dipToPx(context, 80);
		aivAvatar.getLayoutParams().width = avatarSize;
		aivAvatar.getLayoutParams().height = avatarSize;
		aivAvatar.setRound(ResourceUtil.dipToPx(context, 40));
		int defaultAvatar = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		aivAvatar.loadImage((String) user.get("avatar"), defaultAvatar);
		aivAvatar.setOnClickListener(this);
		
		((TextView) profileView.findViewById(nicknameViewId)).setText(
				(String) user.get("nickname"));
		((TextView) profileView.findViewById(videoCountViewId)).setText(
				String.valueOf(user.get("videos")));
		((TextView) profileView.findViewById(fansCountViewId)).setText(
				String.valueOf(user.get("followers")));
		((TextView) profileView.findViewById(followingCountViewId)).setText(
				String.valueOf(user.get("following")));
	}
	
	/**
	 * Landscape header: a smaller 45dp avatar rounded by smallAvatarSize, with only nickname and
	 * video count; fans and following get no listeners here.
	 */
	private void bindCompactProfileHeader(HashMap<String, Object> user) {
		profileView.findViewById(editViewId).setVisibility(View.VISIBLE);
		profileView.findViewById(editViewId).setOnClickListener(this);
		
		AsyncImageView aivAvatar = (AsyncImageView) profileView.findViewById(avatarViewId);
		int avatarSize = ResourceUtil.dipToPx(context, 45);
		aivAvatar.getLayoutParams().width = avatarSize;
		aivAvatar.getLayoutParams().height = avatarSize;
		aivAvatar.setRound(smallAvatarSize);
		int defaultAvatar = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		aivAvatar.loadImage((String) user.get("avatar"), defaultAvatar);
		aivAvatar.setOnClickListener(this);
		
		((TextView) profileView.findViewById(nicknameViewId)).setText(
				(String) user.get("nickname"));
		((TextView) profileView.findViewById(videoCountViewId)).setText(
				String.valueOf(user.get("videos")));
	}
	
	/**
	 * Upload rows are never recycled: the convertView passed in is ignored and rows come from the
	 * uploadingViews cache, so each row keeps its attachment to its VideoInfo for progress
	 * callbacks.
	 */
	private View getUploadingItemView(int position, View convertView, ViewGroup parent) {
		
		// Inflates the rows up to this position that have no cached view yet, in order, so the row
		// at position lands at index position - 1.
		while (uploadingViews.size() < position) {
			
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_uploadings_item");
				convertView = View.inflate(context, layoutId, null);
				uploadingViews.add(convertView);
				// After the add, the size equals the list position of the new row, which is the
				// position getItem expects for an upload row.
				bindUploadingItem(uploadingViews.size(), convertView, parent);
			} else {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_uploadings_item_land");
				convertView = View.inflate(context, layoutId, null);
				uploadingViews.add(convertView);
				bindUploadingItemLand(uploadingViews.size(), convertView, parent);
			}
		}
		
		return uploadingViews.get(position - 1);
	}
	
	/**
	 * Binds one upload row from the VideoInfo at that list position; avatar and nickname come from
	 * the signed-in user, not from the video.
	 */
	private void bindUploadingItem(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(itemAvatarId);
		HashMap<String, Object> user = UserPrefs.getInstance(context).getSignInUser();
		
		avatarView.setRound(smallAvatarSize);
		int defaultIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatarView.loadImage((String) user.get("avatar"), defaultIcon);
		
		((TextView) convertView.findViewById(itemNicknameId)).setText(
				(String) user.get("nickname"));
		
		TextView timeView = (TextView) convertView.findViewById(publishTimeId);
		VideoInfo videoInfo = (VideoInfo) getItem(position);
		// Attaching the row lets onUpdate, onStop and onRemove find this view from the VideoInfo
		// alone.
		videoInfo.setAttachment(convertView);
		timeView.setText(MilaLiaApi.formatRelativeTime(videoInfo.createAt));
		
		AsyncImageView posterView = (AsyncImageView) convertView.findViewById(uploadingThumbId);
		// The portrait poster spans the full screen width, and the thumbnail is then requested at
		// that same width.
		posterView.getLayoutParams().width = ResourceUtil.getScreenWidth(context);
		posterView.getLayoutParams().height = thumbHeight;
		posterView.setScaleToCropCenter(true);
		posterView.setTag(videoInfo);
		posterView.setOnClickListener(this);
		
		// A failed thumbnail is only logged, leaving the poster without a bitmap while the rest of
		// the row still binds.
		try {
			Bitmap thumbnail = videoInfo.getThumbnail(posterView.getLayoutParams().width);
			posterView.setBitmap(thumbnail);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}
		
		// getDuration is divided by 1000 here; for example 65400 becomes 65, with the fraction
		// dropped by integer division.
		int seconds = (int) (videoInfo.getDuration() / 1000);
		((TextView) convertView.findViewById(durationId)).setText(
				MilaLiaApi.formatDuration(seconds));
		
		((TextView) convertView.findViewById(titleId)).setText(videoInfo.text);
		
		View progressView = convertView.findViewById(progressViewId);
		// Delayed by one second so the progress bar's parent has been laid out and has a non-zero
		// width when the runnable reads it.
		progressView.postDelayed(new PosterWidthRunnable(this, progressView, videoInfo), 1000);
		
		// The delete tag carries the row and the video, but onClick reads only the video at index
		// 1.
		View deleteView = convertView.findViewById(deleteViewId);
		deleteView.setTag(new Object[] {convertView, videoInfo});
		deleteView.setOnClickListener(this);
		// Delete and retry show only while the upload is not active; uploadVideo hides them and
		// onStop and onUploadFailed show them again.
		deleteView.setVisibility(videoInfo.isActive() ? View.INVISIBLE : View.VISIBLE);
		
		View retryView = convertView.findViewById(retryViewId);
		// The retry tag carries the progress bar, the delete view and the video; onClick passes
		// them to uploadWithNetworkCheck as its first, third and fourth arguments, with the retry
		// view itself second.
		retryView.setTag(new Object[] {progressView, deleteView, videoInfo});
		retryView.setOnClickListener(this);
		retryView.setVisibility(videoInfo.isActive() ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Landscape twin of bindUploadingItem: a fixed 188 by 113 dp poster with corner radii set, no
	 * nickname, and a different helper posted on the progress bar after the same one-second delay.
	 */
	private void bindUploadingItemLand(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(itemAvatarId);
		HashMap<String, Object> user = UserPrefs.getInstance(context).getSignInUser();
		
		avatarView.setRound(smallAvatarSize);
		int defaultIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatarView.loadImage((String) user.get("avatar"), defaultIcon);
		
		TextView timeView = (TextView) convertView.findViewById(publishTimeId);
		VideoInfo videoInfo = (VideoInfo) getItem(position);
		videoInfo.setAttachment(convertView);
		timeView.setText(MilaLiaApi.formatRelativeTime(videoInfo.createAt));
		
		AsyncImageView posterView = (AsyncImageView) convertView.findViewById(uploadingThumbId);
		posterView.getLayoutParams().width = landThumbWidth;
		posterView.getLayoutParams().height = landThumbHeight;
		posterView.setScaleToCropCenter(true);
		posterView.setCornerRadii(spacing, 0, 0, spacing);
		posterView.setTag(videoInfo);
		posterView.setOnClickListener(this);
		
		try {
			Bitmap thumbnail = videoInfo.getThumbnail(landThumbWidth);
			posterView.setBitmap(thumbnail);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}
		
		int seconds = (int) (videoInfo.getDuration() / 1000);
		((TextView) convertView.findViewById(durationId)).setText(
				MilaLiaApi.formatDuration(seconds));
		
		((TextView) convertView.findViewById(titleId)).setText(videoInfo.text);
		
		View progressView = convertView.findViewById(progressViewId);
		progressView.postDelayed(new PosterWidthAdjuster(this, progressView, videoInfo), 1000);
		
		View deleteView = convertView.findViewById(deleteViewId);
		deleteView.setTag(new Object[] {convertView, videoInfo});
		deleteView.setOnClickListener(this);
		deleteView.setVisibility(videoInfo.isActive() ? View.INVISIBLE : View.VISIBLE);
		
		View retryView = convertView.findViewById(retryViewId);
		retryView.setTag(new Object[] {progressView, deleteView, videoInfo});
		retryView.setOnClickListener(this);
		retryView.setVisibility(videoInfo.isActive() ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Remote rows use normal recycling: a recycled view is rebound, and a new one is inflated only
	 * when none is offered.
	 */
	private View getVideoItemView(int position, View convertView, ViewGroup parent) {
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_videolist_item");
				convertView = View.inflate(context, layoutId, null);
			}
			
			bindVideoItem(position, convertView, parent);
		} else {
			if (convertView == null) {
				int layoutId = ResourceUtil.getLayoutRes(context, "srec_videolist_item_land");
				convertView = View.inflate(context, layoutId, null);
			}
			
			bindVideoItemLand(position, convertView, parent);
		}
		
		return convertView;
	}
	
	/**
	 * Binds a server video map using the keys avatar, nickname, createat, poster, length, title,
	 * liked, likes, comments and views; the casts throw ClassCastException if createat is not a
	 * Long or length not an Integer.
	 */
	private void bindVideoItem(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(itemAvatarId);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> video = (HashMap<String, Object>) getItem(position);
		
		avatarView.setRound(smallAvatarSize);
		int defaultIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatarView.loadImage((String) video.get("avatar"), defaultIcon);
		
		((TextView) convertView.findViewById(itemNicknameId)).setText(
				(String) video.get("nickname"));
		
		((TextView) convertView.findViewById(publishTimeId)).setText(
				MilaLiaApi.formatRelativeTime((Long) video.get("createat")));
		
		AsyncImageView posterView = (AsyncImageView) convertView.findViewById(itemThumbId);
		posterView.getLayoutParams().width = ResourceUtil.getScreenWidth(context);
		posterView.getLayoutParams().height = thumbHeight;
		posterView.setScaleToCropCenter(true);
		posterView.loadImage((String) video.get("poster"), 0);
		// The map rides on the poster tag so onClick can read its id and open the details page.
		posterView.setTag(video);
		posterView.setOnClickListener(this);
		
		((TextView) convertView.findViewById(durationId)).setText(
				MilaLiaApi.formatDuration((Integer) video.get("length")));
		
		((TextView) convertView.findViewById(titleId)).setText((String) video.get("title"));
		
		// Only the String true counts as liked; a Boolean true would fail this equals check and
		// read as not liked.
		boolean liked = "true".equals(video.get("liked"));
		View likeLayout = convertView.findViewById(likeLayoutId);
		likeLayout.setBackgroundResource(ResourceUtil.getBitmapRes(context, 
				liked ? "srec_like_liked_back" : "srec_like_back"));
		// A liked item gets no click listener, so it cannot be liked twice from this row, even a
		// recycled row that had one for an earlier unliked item.
		likeLayout.setOnClickListener(liked ? null : this);
		likeLayout.setTag(video);
		
		View likeIcon = convertView.findViewById(likeIconId);
		likeIcon.setBackgroundResource(ResourceUtil.getBitmapRes(context, 
				liked ? "srec_like"
						: "srec_dislike"));
		
		((TextView) convertView.findViewById(likeCountId)).setText(
				String.valueOf(video.get("likes")));
		((TextView) convertView.findViewById(commentCountId)).setText(
				String.valueOf(video.get("comments")));
		((TextView) convertView.findViewById(playCountId)).setText(
				String.valueOf(video.get("views")));
	}
	
	/**
	 * Landscape rows get no like button binding; instead the whole row is clickable besides the
	 * poster, and both carry the video map as their tag.
	 */
	private void bindVideoItemLand(int position, View convertView, ViewGroup parent) {
		AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(itemAvatarId);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> video = (HashMap<String, Object>) getItem(position);
		
		avatarView.setRound(smallAvatarSize);
		int defaultIcon = ResourceUtil.getBitmapRes(context, "srec_default_user_icon");
		avatarView.loadImage((String) video.get("avatar"), defaultIcon);
		
		((TextView) convertView.findViewById(publishTimeId)).setText(
				MilaLiaApi.formatRelativeTime((Long) video.get("createat")));
		
		AsyncImageView posterView = (AsyncImageView) convertView.findViewById(itemThumbId);
		posterView.getLayoutParams().width = landThumbWidth;
		posterView.getLayoutParams().height = landThumbHeight;
		posterView.setScaleToCropCenter(true);
		posterView.setCornerRadii(spacing, 0, 0, spacing);
		posterView.loadImage((String) video.get("poster"), 0);
		posterView.setTag(video);
		posterView.setOnClickListener(this);
		
		convertView.setTag(video);
		convertView.setOnClickListener(this);
		
		((TextView) convertView.findViewById(durationId)).setText(
				MilaLiaApi.formatDuration((Integer) video.get("length")));
		
		((TextView) convertView.findViewById(titleId)).setText((String) video.get("title"));
		
		((TextView) convertView.findViewById(likeCountId)).setText(
				String.valueOf(video.get("likes")));
		((TextView) convertView.findViewById(commentCountId)).setText(
				String.valueOf(video.get("comments")));
		((TextView) convertView.findViewById(playCountId)).setText(
				String.valueOf(video.get("views")));
	}
	
	/**
	 * A plain centered TextView built in code with no id, so its click reaches onClick's last
	 * branch and loads the next page. Once every remote video is loaded it collapses to an empty
	 * row with zero minimum height.
	 */
	private View getFooterView(View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			TextView textView = new TextView(context);
			convertView = textView;
			textView.setGravity(Gravity.CENTER);
			textView.setOnClickListener(this);
		}
		
		TextView textView = (TextView) convertView;
		
		if (totalCount <= remoteVideos.size()) {
			textView.setText("");
			textView.setMinHeight(0);
		} else {
			textView.setText(ResourceUtil.getStringRes(context, "srec_click_for_next_page"));
			textView.setMinHeight(ResourceUtil.dipToPx(context, 48));
		}
		
		return convertView;
	}

	/**
	 * Header plus local uploads plus remote videos, plus one footer while totalCount says more
	 * remote videos exist. Example: 2 uploads and 20 of 35 remote videos give 20 + 2 + 1 + 1 = 24.
	 */
	@Override
	public int getCount() {
		int remoteCount = remoteVideos == null ? 0 : remoteVideos.size();
		int count = remoteCount;
		
		if (videoList != null) {
			count += videoList.size();
		}
		
		if (totalCount > remoteCount) {
			++count; // loading more
		}
		
		return ++count; // header view
	}

	/**
	 * Returns null for the header, a VideoInfo for upload rows and a map for remote rows, with
	 * positions shifted past the header and the upload band. Example with 2 uploads: position 4
	 * gives remoteVideos index 4 - 2 - 1 = 1. The footer has no item, so callers must not ask for
	 * its position.
	 */
	@Override
	public Object getItem(int position) {
		
		if (position > 0) {
			int index = videoList == null ? 0 : videoList.size();
			
			return position <= index ? videoList.get(position - 1)
					: remoteVideos.get(position - index - 1);
		}
		
		return null;
	}

	/**
	 * Ids are plain positions, so they change whenever rows shift.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Routes every click by the clicked view's id; any id not matched, such as the footer's, loads
	 * the next page.
	 */
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		
		if (viewId == editViewId) {
			ProfileConfigActivity confPage = new ProfileConfigActivity();
			// Assumes context is a MilaLiaUIShell whose current page is a MainActivity.
			// Otherwise the cast throws.
			confPage.setBackground(((MainActivity) ((MilaLiaUIShell) context).getPage()).getBackground());
			confPage.showForResult(context, null, new ProfileResultReceiver(this));
		} else if (viewId == uploadingThumbId) {
			VideoInfo videoInfo = (VideoInfo) view.getTag();
			VideoPlayerActivity videoPlayer = new VideoPlayerActivity();
			// Plays the local file straight from its stored path.
			videoPlayer.setVideoUri(Uri.parse(videoInfo.path));
			videoPlayer.show(context, null);
		} else if (viewId == retryViewId) {
			Object[] tag = (Object[]) view.getTag();
			uploadWithNetworkCheck((View) tag[0], view, (View) tag[1], (VideoInfo) tag[2]);
		} else if (viewId == deleteViewId) {
			Object[] tag = (Object[]) view.getTag();
			deleteVideoFile((VideoInfo) tag[1]);
		} else if (viewId == itemThumbId || viewId == itemLayoutId) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> video = (HashMap<String, Object>) view.getTag();
			String videoId = (String) video.get("id");
			
			// A video without an id opens nothing.
			if (!TextUtils.isEmpty(videoId)) {
				VideoDetailsPage detailsPage = new VideoDetailsPage();
				detailsPage.setBackground(((MainActivity) ((MilaLiaUIShell) context).getPage()).getBackground());
				detailsPage.setVideoId(videoId);
				detailsPage.showForResult(context, null, new ProfileResultReceiverAlt(this));
			}
		} else if (viewId == fansLayoutId || viewId == avatarViewId) {
			// no action
		} else if (viewId == followingLayoutId) {
			// no action
		} else if (viewId == likeLayoutId) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> video = (HashMap<String, Object>) view.getTag();
			String videoId = (String) video.get("id");
			
			if (!TextUtils.isEmpty(videoId)) {
				// On failure the handler is given the string resource name to show; the clicked
				// like layout goes to the callback with the context.
				ProgressDialogHandler handler = new LikeSuccessCallback(this, context, view);
				handler.setErrorMessage("srec_operation_failed");
				MilaLiaApi.likeVideo(videoId, handler);
			}
		} else {
			loadNextPage();
		}
	}
	
	/**
	 * Uploads at once on a non-cellular connection, or on any connection when MilaLiaApi.isEnabled
	 * returns true. A network type starting with 4G, 3G or 2G brings up a confirm dialog instead,
	 * and a null or none type only shows a toast. Example: a type beginning with 3G while
	 * isEnabled is false opens the dialog.
	 */
	private void uploadWithNetworkCheck(View posterView, View retryView, 
			View deleteView, VideoInfo videoInfo) {
		String netState = DeviceInfo.getInstance(context).getNetworkType();
		
		if (netState != null && !"none".equals(netState)) {
			
			if (MilaLiaApi.isEnabled()
					|| (!netState.startsWith("4G")
						&& !netState.startsWith("3G")
						&& !netState.startsWith("2G"))) {
				uploadVideo(posterView, retryView, deleteView, videoInfo);
			} else {
				// Both dialog buttons share one listener, which holds the views and video needed
				// to start the upload.
				ConfirmClickListener confirmListener = new ConfirmClickListener(
						this, posterView, retryView, deleteView, videoInfo);
				AlertDialog.Builder promptDialog = new AlertDialog.Builder(context);
				promptDialog.setMessage(ResourceUtil.getStringRes(context, "srec_you_are_not_in_wifi_envi"));
				promptDialog.setPositiveButton(ResourceUtil.getStringRes(context, "srec_yes"), confirmListener);
				promptDialog.setNegativeButton(ResourceUtil.getStringRes(context, "srec_cancel"), confirmListener);
				promptDialog.show();
			}
		} else {
			int message = ResourceUtil.getStringRes(context, "srec_network_disconnected");
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View createHeaderView() {
		refreshHeader = new SrecPullToRefreshHeader(context);
		return refreshHeader;
	}

	/**
	 * Clearing paging hides the footer at once; the list is refreshed, and ProfileRefreshCallback
	 * carries on with the header, uploads and first page once the profile arrives.
	 */
	@Override
	public void onRefresh() {
		refreshHeader.showRefreshing();
		pageIndex = totalCount = 0;
		refreshList();
		MilaLiaApi.getProfile(null, new ProfileRefreshCallback(this, context));
	}

	@Override
	public void onPullProgress(int progress) {
		refreshHeader.setPullProgress(progress);
	}

	@Override
	public void onRefreshComplete() {
		refreshHeader.resetToPull();
	}
	
	/**
	 * Package-visible so ProfileRefreshCallback can rebind after it stores new counts; with no
	 * signed-in user the header is left untouched.
	 */
	final void refreshProfileHeader() {
		HashMap<String, Object> user = UserPrefs.getInstance(context).getSignInUser();
		
		// before the list's first getView there is no header yet; inflating it binds the stored user
		if (user != null && profileView != null) {
			
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				bindProfileHeader(user);
			} else {
				bindCompactProfileHeader(user);
			}
		}
	}
	
	/**
	 * Runs only while videoList is null, so later refreshes keep the existing upload rows;
	 * clearVideoList lets a later call rebuild them. It also registers this adapter as the
	 * listener for VideoInfo updates.
	 */
	final void loadUploadings() {
		
		if (videoList == null) {
			uploadingViews = new ArrayList<View>();
			videoList = new ArrayList<VideoInfo>();
			VideoInfo.setOnUpdateListener(this);
			
			for (VideoInfo videoInfo : VideoInfo.getVideos(context)) {
				
				// Skips the video named by VideoInfo.currentVideo and any entry whose path is null
				// or whose file no longer exists.
				if ((VideoInfo.currentVideo == null 
						|| !videoInfo.videoId.equals(VideoInfo.currentVideo.videoId)) 
						&& videoInfo.path != null 
						&& new File(videoInfo.path).exists()) {
					videoList.add(videoInfo);
				}
			}
			
			refresh();
		}
	}
	
	/**
	 * Requests page pageIndex with 20 videos per page; this method changes neither pageIndex nor
	 * totalCount.
	 */
	final void loadNextPage() {
		SharedVideoPageCallback callback = new SharedVideoPageCallback(this, context);
		MilaLiaApi.getUserVideoList(null, pageIndex, 
				20, callback);
	}

	/**
	 * Sets the progress bar to the given percentage of its parent's width. Example: a 600 px
	 * parent at progress 25 gives 600 * 25 / 100 = 150 px; multiplying first keeps integer
	 * division from rounding small values down to 0. Videos whose row is not bound yet have no
	 * attachment and are skipped.
	 */
	@Override
	public void onUpdate(VideoInfo videoInfo) {
		View view = (View) videoInfo.getAttachment();
		
		if (view != null) {
			View progressView = view.findViewById(progressViewId);
			View parent = (View) progressView.getParent();
			ViewGroup.LayoutParams lp = progressView.getLayoutParams();
			lp.width = parent.getWidth() * videoInfo.progress / 100;
			progressView.setLayoutParams(lp);
		}
	}

	/**
	 * Shows retry and delete on the attached row so a stopped upload can be restarted or
	 * discarded.
	 */
	@Override
	public void onStop(VideoInfo videoInfo) {
		View view = (View) videoInfo.getAttachment();
		
		if (view != null) {
			view.findViewById(retryViewId).setVisibility(View.VISIBLE);
			view.findViewById(deleteViewId).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removing the cached row together with the video keeps cache index i matched to list position
	 * i + 1; refresh then redraws the shorter list.
	 */
	@Override
	public void onRemove(VideoInfo videoInfo) {
		
		if (videoList != null) {
			videoList.remove(videoInfo);
			uploadingViews.remove(videoInfo.getAttachment());
			refresh();
		}
	}
	
	/**
	 * Dropping the list makes the next loadUploadings rebuild both the uploads and their cached
	 * rows from VideoInfo.getVideos.
	 */
	public void clearVideoList() {
		videoList = null;
	}
	
	/**
	 * Marks the video active and hides retry and delete before starting, so retry cannot be tapped
	 * again while the upload runs; VideoUploadCallback receives the same views.
	 */
	final void uploadVideo(View posterView, View retryView, View deleteView, 
			VideoInfo videoInfo) {
		videoInfo.addToActive();
		
		retryView.setVisibility(View.INVISIBLE);
		deleteView.setVisibility(View.INVISIBLE);
		
		VideoUploadCallback handler = new VideoUploadCallback(this, context, 
				videoInfo, posterView, retryView, deleteView);
		MilaLiaApi.uploadVideo(videoInfo.path, videoInfo.uploadUrl, handler);
	}
	
	/**
	 * Acts only when extras mark the user as changed; String.valueOf lets both a String and a
	 * Boolean true pass. Sign-out resets paging and the main page and opens sign-in with that page
	 * receiving the result, while any other change starts a pull-to-refresh.
	 */
	final void onUserChanged(HashMap<String, Object> extras) {
		
		if (extras == null || !"true".equals(String.valueOf(extras.get("changed")))) {
			return;
		}
		
		if ("true".equals(String.valueOf(extras.get("signout")))) {
			pageIndex = totalCount = 0;
			MainActivity mainActivity = (MainActivity) ((MilaLiaUIShell) context).getPage();
			mainActivity.reset();
			SigninActivity signin = new SigninActivity();
			signin.setBackground(mainActivity.getBackground());
			signin.showForResult(context, null, mainActivity);
		} else {
			getRefreshView().performPulling(true);
		}
	}
	
	/**
	 * A missing server offset is not treated as a failure: it is dispatched as message 1 with a
	 * ReuploadPromptCallback. Any other error stops the video and shows retry and delete again.
	 */
	final void onUploadFailed(View posterView, View retryView, 
			View deleteView, VideoInfo videoInfo, Throwable error) {
		
		if (error instanceof UploadOffsetNotFoundException) {
			MessageDispatcher.sendEmptyMessage(1, new ReuploadPromptCallback(this, 
					videoInfo, posterView, retryView, deleteView));
		} else {
			videoInfo.stop();
			
			retryView.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes the VideoInfo record first, then the file; a false return from delete is ignored,
	 * and only a thrown error is logged.
	 */
	void deleteVideoFile(VideoInfo videoInfo) {
		videoInfo.remove(context);
		
		try {
			File file = new File(videoInfo.path);
			file.delete();
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}
	}
}
