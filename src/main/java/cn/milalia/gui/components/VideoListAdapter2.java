/*
 * List adapter for a user profile page: row 0 is a profile header, the next rows are that user's
 * videos, and a last row offers the next page while more remain. A pull refresh resets paging and
 * fetches the profile; ProfileLoadCallback stores it and calls loadNextPage, and
 * VideoListPageCallback appends each page. Those callbacks read and write the profile, videos,
 * pageIndex and totalCount fields directly. Taps open a details page, like a video, or follow or
 * unfollow the user.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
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
import cn.milalia.gui.ProfileOtherActivity;
import cn.milalia.gui.VideoDetailsPage;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter2 extends ScrollableListPage implements View.OnClickListener {
    private int avatarViewId;
    private int orientation;
    private int posterWidth;
    private int commentCountViewId;
    private int bottomPadding;
    private int fansViewId;
    private int likeViewId;
    private int editViewId;
    /**
     * Package-visible, like likeCountViewId, so other classes here can reach a row's like icon and
     * count.
     */
    int likeIconViewId;
    private int nickViewId;
    /**
     * Profile map from the server; null until ProfileLoadCallback sets it, and refreshProfile
     * draws nothing until then.
     */
    HashMap<String, Object> profile;
    private int publishTimeViewId;
    private int playCountViewId;
    private int fansCountViewId;
    private int avatarRadius;
    int likeCountViewId;
    private int itemAvatarViewId;
    private int thumbViewId;
    private int followingCountViewId;
    private int durationViewId;
    private int itemViewId;
    private int landscapePosterHeight;
    private String userId;
    private int followingViewId;
    /**
     * Next page to request, starting at 0; page callbacks accept only a reply with this index and
     * then add one.
     */
    int pageIndex;
    private int portraitPosterHeight;
    private int videoCountViewId;
    /**
     * The header view, created on the first request for row 0 and kept so refreshProfile can
     * redraw it.
     */
    private View profileView;
    private SrecPullToRefreshHeader header;
    private int itemNickViewId;
    Context context;
    /**
     * Server's total number of videos; while it exceeds videos.size() a footer row is added.
     */
    int totalCount;
    /**
     * Loaded video maps; list position p holds videos index p - 1, since row 0 is the header.
     */
    ArrayList<HashMap<String, Object>> videos;
    private int titleViewId;

    /**
     * Converts each fixed size from dp to pixels and looks up each view id by name once, so
     * binding a row does no name lookups.
     */
    public VideoListAdapter2(PullToRefreshView refreshView) {
        super(refreshView);
        this.context = refreshView.getContext();
        // A default ColorDrawable is transparent, so the 8 dp divider shows as a gap between rows.
        setDivider(new ColorDrawable());
        setDividerHeight(ResourceUtil.dipToPx(this.context, 8));
        this.videos = new ArrayList<>();
        // Poster sizes: 202 dp high in portrait, 188 by 113 dp in landscape; the 7 dp avatarRadius
        // rounds the row avatars.
        this.portraitPosterHeight = ResourceUtil.dipToPx(this.context, 202);
        this.avatarRadius = ResourceUtil.dipToPx(this.context, 7);
        // Orientation is read once; portrait selects portrait layouts and any other value
        // landscape.
        this.orientation = MilaLiaActivity.getPageOrientation();
        this.posterWidth = ResourceUtil.dipToPx(this.context, 188);
        this.landscapePosterHeight = ResourceUtil.dipToPx(this.context, 113);
        // bottomPadding is also the corner radius of landscape posters.
        this.bottomPadding = ResourceUtil.dipToPx(this.context, 5);
        getListView().setPadding(0, 0, 0, this.bottomPadding);
        this.avatarViewId = ResourceUtil.getIdRes(this.context, "aivProfileAvatar");
        this.editViewId = ResourceUtil.getIdRes(this.context, "tvProfileEdit");
        this.nickViewId = ResourceUtil.getIdRes(this.context, "tvProfileNick");
        this.videoCountViewId = ResourceUtil.getIdRes(this.context, "tvProfileVideoCount");
        this.fansViewId = ResourceUtil.getIdRes(this.context, "rlProfileFans");
        this.fansCountViewId = ResourceUtil.getIdRes(this.context, "tvProfileFansCount");
        this.followingViewId = ResourceUtil.getIdRes(this.context, "rlProfileFollowing");
        this.followingCountViewId = ResourceUtil.getIdRes(this.context, "tvProfileFollowingCount");
        this.itemViewId = ResourceUtil.getIdRes(this.context, "rlItem");
        this.itemAvatarViewId = ResourceUtil.getIdRes(this.context, "aivAvatar");
        this.itemNickViewId = ResourceUtil.getIdRes(this.context, "tvNickname");
        this.publishTimeViewId = ResourceUtil.getIdRes(this.context, "tvPublishTime");
        this.thumbViewId = ResourceUtil.getIdRes(this.context, "aivThumb");
        this.durationViewId = ResourceUtil.getIdRes(this.context, "tvDuration");
        this.titleViewId = ResourceUtil.getIdRes(this.context, "tvTitle");
        this.likeViewId = ResourceUtil.getIdRes(this.context, "rlLike");
        this.likeIconViewId = ResourceUtil.getIdRes(this.context, "vLike");
        this.likeCountViewId = ResourceUtil.getIdRes(this.context, "tvLikeCount");
        this.commentCountViewId = ResourceUtil.getIdRes(this.context, "tvCommentsCount");
        this.playCountViewId = ResourceUtil.getIdRes(this.context, "tvPlayCount");
    }

    /**
     * Builds the header only when the list has no view to reuse, then binds it if the profile has
     * arrived; a reused view is returned untouched, since refreshProfile redraws profileView
     * directly.
     */
    private View inflateProfileView(View view, ViewGroup viewGroup) {
        int layoutId;
        if (view == null) {
            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutId = ResourceUtil.getLayoutRes(this.context, "srec_profile_my");
                this.profileView = View.inflate(this.context, layoutId, null);
                view = this.profileView;
            } else {
                layoutId = ResourceUtil.getLayoutRes(this.context, "srec_profile_my_land");
                this.profileView = View.inflate(this.context, layoutId, null);
                view = this.profileView;
            }
            refreshProfile();
        }
        return view;
    }

    /**
     * Portrait header: avatar rounded by 40 dp, nickname, the video, follower and following
     * counts, and the follow button; fans, following and avatar get this adapter as click
     * listener.
     */
    private void bindPortraitProfile(HashMap<String, Object> data) {
        this.profileView.findViewById(this.fansViewId).setOnClickListener(this);
        this.profileView.findViewById(this.followingViewId).setOnClickListener(this);
        AsyncImageView avatarView = (AsyncImageView) this.profileView.findViewById(this.avatarViewId);
        avatarView.setRound(ResourceUtil.dipToPx(this.context, 40));
        int defaultResId = ResourceUtil.getBitmapRes(this.context, "srec_default_user_icon");
        avatarView.loadImage((String) data.get("avatar"), defaultResId);
        avatarView.setOnClickListener(this);
        TextView nickTextView = (TextView) this.profileView.findViewById(this.nickViewId);
        nickTextView.setText((String) data.get("nickname"));
        // A null input type keeps the nickname from being edited.
        nickTextView.setInputType(InputType.TYPE_NULL);
        TextView videoCountTextView = (TextView) this.profileView.findViewById(this.videoCountViewId);
        // String.valueOf shows "null" when a count is missing from the map.
        videoCountTextView.setText(String.valueOf(data.get("videonum")));
        TextView fansCountTextView = (TextView) this.profileView.findViewById(this.fansCountViewId);
        fansCountTextView.setText(String.valueOf(data.get("followernum")));
        TextView followingCountTextView = (TextView) this.profileView.findViewById(this.followingCountViewId);
        followingCountTextView.setText(String.valueOf(data.get("followingnum")));
        bindFollowButton(data);
    }

    /**
     * The follow toggle: tag 1 while not following (a tap follows), 0 while following (a tap
     * unfollows), as FollowCallback and FollowCancelCallback set it; relation 2 means followed.
     * Hidden on one's own profile.
     */
    private void bindFollowButton(HashMap<String, Object> data) {
        // On this page the view under the edit id serves as the follow toggle.
        TextView followView = (TextView) this.profileView.findViewById(this.editViewId);
        // relation is compared as text, so both the number 2 and the string "2" mean followed.
        boolean following = "2".equals(String.valueOf(data.get("relation")));
        followView.setTag(following ? 0 : 1);
        followView.setText(ResourceUtil.getStringRes(this.context, following ? "srec_cancel_following" : "srec_follow_ta"));
        followView.setOnClickListener(this);
        // Compared as text with the signed-in user id; a missing userid becomes "null" and the
        // button stays shown.
        boolean self = String.valueOf(data.get("userid")).equals(UserPrefs.getInstance(this.context).getUserid());
        followView.setVisibility(self ? View.GONE : View.VISIBLE);
    }

    /**
     * Reuses convertView when given; getItemViewType keeps header and footer views out of here,
     * and orientation never changes, so a reused view always has the layout chosen here.
     */
    private View bindVideoItem(int position, View convertView, ViewGroup parent) {
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (convertView == null) {
                int layoutId = ResourceUtil.getLayoutRes(this.context, "srec_videolist_item");
                convertView = View.inflate(this.context, layoutId, null);
            }
            bindPortraitItem(position, convertView, parent);
        } else {
            if (convertView == null) {
                int layoutId = ResourceUtil.getLayoutRes(this.context, "srec_videolist_item_land");
                convertView = View.inflate(this.context, layoutId, null);
            }
            bindLandscapeItem(position, convertView, parent);
        }
        return convertView;
    }

    /**
     * The footer is a plain centered TextView with no id, so its taps reach the last branch of
     * onClick and load the next page.
     */
    private View bindFooter(View view, ViewGroup viewGroup) {
        if (view == null) {
            TextView footerView = new TextView(this.context);
            view = footerView;
            footerView.setGravity(Gravity.CENTER);
            view.setOnClickListener(this);
        }
        TextView footerView = (TextView) view;
        // With every video loaded the footer is blanked and shrunk to no minimum height; otherwise
        // it shows the next-page text at least 48 dp high.
        if (this.totalCount <= this.videos.size()) {
            footerView.setText("");
            footerView.setMinHeight(0);
        } else {
            footerView.setText(ResourceUtil.getStringRes(this.context, "srec_click_for_next_page"));
            footerView.setMinHeight(ResourceUtil.dipToPx(this.context, 48));
        }
        return view;
    }

    /**
     * Landscape header: a 45 dp avatar, the nickname, the video count and the follow button; no
     * fans or following listeners are set here.
     */
    private void bindLandscapeProfile(HashMap<String, Object> data) {
        AsyncImageView avatarView = (AsyncImageView) this.profileView.findViewById(this.avatarViewId);
        int size = ResourceUtil.dipToPx(this.context, 45);
        avatarView.getLayoutParams().width = size;
        avatarView.getLayoutParams().height = size;
        avatarView.setRound(this.avatarRadius);
        int defaultResId = ResourceUtil.getBitmapRes(this.context, "srec_default_user_icon");
        avatarView.loadImage((String) data.get("avatar"), defaultResId);
        avatarView.setOnClickListener(this);
        TextView nickTextView = (TextView) this.profileView.findViewById(this.nickViewId);
        nickTextView.setText((String) data.get("nickname"));
        TextView videoCountTextView = (TextView) this.profileView.findViewById(this.videoCountViewId);
        videoCountTextView.setText(String.valueOf(data.get("videonum")));
        bindFollowButton(data);
    }

    /**
     * Landscape rows use fixed 188 by 113 dp posters, and both the poster and the whole row open
     * the video; no like button is bound here.
     */
    private void bindLandscapeItem(int position, View convertView, ViewGroup parent) {
        AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(this.itemAvatarViewId);
        HashMap<String, Object> video = getVideoAt(position);
        avatarView.setRound(this.avatarRadius);
        int defaultResId = ResourceUtil.getBitmapRes(this.context, "srec_default_user_icon");
        avatarView.loadImage((String) video.get("avatar"), defaultResId);
        TextView publishTimeTextView = (TextView) convertView.findViewById(this.publishTimeViewId);
        // createat must be a Long and length an Integer; a missing value fails when unboxed.
        long createAt = (Long) video.get("createat");
        publishTimeTextView.setText(MilaLiaApi.formatRelativeTime(createAt));
        AsyncImageView thumbView = (AsyncImageView) convertView.findViewById(this.thumbViewId);
        thumbView.getLayoutParams().width = this.posterWidth;
        thumbView.getLayoutParams().height = this.landscapePosterHeight;
        thumbView.setScaleToCropCenter(true);
        // Two of the four corners are rounded by bottomPadding and the other two stay square.
        thumbView.setCornerRadii(this.bottomPadding, 0.0f, 0.0f, this.bottomPadding);
        String posterUrl = (String) video.get("poster");
        thumbView.loadImage(posterUrl, 0);
        thumbView.setTag(video);
        thumbView.setOnClickListener(this);
        convertView.setTag(video);
        convertView.setOnClickListener(this);
        TextView durationTextView = (TextView) convertView.findViewById(this.durationViewId);
        int duration = (Integer) video.get("length");
        durationTextView.setText(MilaLiaApi.formatDuration(duration));
        TextView titleTextView = (TextView) convertView.findViewById(this.titleViewId);
        titleTextView.setText((String) video.get("title"));
        TextView likeCountTextView = (TextView) convertView.findViewById(this.likeCountViewId);
        likeCountTextView.setText(String.valueOf(video.get("likes")));
        TextView commentCountTextView = (TextView) convertView.findViewById(this.commentCountViewId);
        commentCountTextView.setText(String.valueOf(video.get("comments")));
        TextView playCountTextView = (TextView) convertView.findViewById(this.playCountViewId);
        playCountTextView.setText(String.valueOf(video.get("views")));
    }

    /**
     * Handles the map a page opened from here returns: only changed equal to "true", as a string
     * or boolean, starts a refresh pull and calls setChanged; null or anything else does nothing.
     */
    void onProfileChanged(HashMap<String, Object> result) {
        boolean profileChanged = result == null ? false : "true".equals(String.valueOf(result.get("changed")));
        if (profileChanged) {
            getRefreshView().performPulling(true);
            setChanged();
        }
    }

    /**
     * A like or follow here, or a change on a details page opened from here, tells the page that
     * opened this profile to reload its list.
     */
    final void setChanged() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("changed", "true");
        ((MilaLiaUIShell) this.context).getPage().setResult(res);
    }

    /**
     * Portrait rows span the screen width at 202 dp high; the like button's images and listener
     * follow the item's liked value, which counts only as the string "true".
     */
    private void bindPortraitItem(int position, View convertView, ViewGroup parent) {
        AsyncImageView avatarView = (AsyncImageView) convertView.findViewById(this.itemAvatarViewId);
        HashMap<String, Object> video = getVideoAt(position);
        avatarView.setRound(this.avatarRadius);
        int defaultResId = ResourceUtil.getBitmapRes(this.context, "srec_default_user_icon");
        avatarView.loadImage((String) video.get("avatar"), defaultResId);
        TextView nickTextView = (TextView) convertView.findViewById(this.itemNickViewId);
        nickTextView.setText((String) video.get("nickname"));
        TextView publishTimeTextView = (TextView) convertView.findViewById(this.publishTimeViewId);
        long createAt = (Long) video.get("createat");
        publishTimeTextView.setText(MilaLiaApi.formatRelativeTime(createAt));
        AsyncImageView thumbView = (AsyncImageView) convertView.findViewById(this.thumbViewId);
        thumbView.getLayoutParams().width = ResourceUtil.getScreenWidth(this.context);
        thumbView.getLayoutParams().height = this.portraitPosterHeight;
        thumbView.setScaleToCropCenter(true);
        String posterUrl = (String) video.get("poster");
        thumbView.loadImage(posterUrl, 0);
        thumbView.setTag(video);
        thumbView.setOnClickListener(this);
        TextView durationTextView = (TextView) convertView.findViewById(this.durationViewId);
        int duration = (Integer) video.get("length");
        durationTextView.setText(MilaLiaApi.formatDuration(duration));
        TextView titleTextView = (TextView) convertView.findViewById(this.titleViewId);
        titleTextView.setText((String) video.get("title"));
        boolean liked = "true".equals(video.get("liked"));
        View likeView = convertView.findViewById(this.likeViewId);
        int bgResId = ResourceUtil.getBitmapRes(this.context, liked ? "srec_like_liked_back" : "srec_like_back");
        likeView.setBackgroundResource(bgResId);
        // Only an unliked video gets a click listener; a recycled view loses one it had.
        likeView.setOnClickListener(liked ? null : this);
        // The tag carries the item map so a like reply can update the same map.
        likeView.setTag(video);
        View likeIconView = convertView.findViewById(this.likeIconViewId);
        int iconResId = ResourceUtil.getBitmapRes(this.context, liked ? "srec_like" : "srec_dislike");
        likeIconView.setBackgroundResource(iconResId);
        TextView likeCountTextView = (TextView) convertView.findViewById(this.likeCountViewId);
        likeCountTextView.setText(String.valueOf(video.get("likes")));
        TextView commentCountTextView = (TextView) convertView.findViewById(this.commentCountViewId);
        commentCountTextView.setText(String.valueOf(video.get("comments")));
        TextView playCountTextView = (TextView) convertView.findViewById(this.playCountViewId);
        playCountTextView.setText(String.valueOf(video.get("views")));
    }

    /**
     * Does nothing until both the profile map and the header view exist; it runs when the header
     * is created and again when profile or page data arrives.
     */
    final void refreshProfile() {
        if (this.profile != null && this.profileView != null) {
            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                bindPortraitProfile(this.profile);
            } else {
                bindLandscapeProfile(this.profile);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Header, video row and footer, as numbered by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 videos loaded, position 0 is the header, 1 to 5 are videos and 6 is the footer.
        if (position == 0) {
            return 0;
        }
        if (position > this.videos.size()) {
            return 2;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return inflateProfileView(convertView, parent);
            case 1:
                return bindVideoItem(position, convertView, parent);
            case 2:
                return bindFooter(convertView, parent);
            default:
                return convertView;
        }
    }

    public void setUserId(String uid) {
        this.userId = uid;
    }

    @Override
    public int getCount() {
        // Header plus videos, plus a footer only while the server has more: 5 loaded of 12 gives 7
        // rows, 5 of 5 gives 6.
        int videoCount = this.videos == null ? 0 : this.videos.size();
        if (this.totalCount > videoCount) {
            videoCount++;
        }
        return videoCount + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View createHeaderView() {
        this.header = new SrecPullToRefreshHeader(this.context);
        return this.header;
    }

    public HashMap<String, Object> getVideoAt(int position) {
        // Shifts by one for the header; callers must pass a video row position, 1 to
        // videos.size().
        return this.videos.get(position - 1);
    }

    @Override
    public void onRefresh() {
        // Setting pageIndex and totalCount to 0 before redrawing hides the footer and makes page 0
        // the reply to expect; the old videos stay until page 0 arrives, and the profile is
        // fetched before any page.
        this.header.showRefreshing();
        this.pageIndex = 0;
        this.totalCount = 0;
        refreshList();
        ProgressDialogHandler profileCallback = new ProfileLoadCallback(this, this.context);
        MilaLiaApi.getProfile(this.userId, profileCallback);
    }

    @Override
    public void onPullProgress(int percent) {
        this.header.setPullProgress(percent);
    }

    @Override
    public Object getItem(int position) {
        return getVideoAt(position);
    }

    @Override
    public void onRefreshComplete() {
        this.header.resetToPull();
    }

    public void loadNextPage() {
        ProgressDialogHandler pageCallback = new VideoListPageCallback(this, this.context);
        // Asks for 20 videos at the current pageIndex; a second tap before the reply sends the
        // same index, and VideoListPageCallback keeps only the first reply for it.
        MilaLiaApi.getUserVideoList(this.userId, this.pageIndex, 20, pageCallback);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; a view matching none of them, such as the footer,
        // loads the next page.
        int id = v.getId();
        if (id == editViewId) {
            // The tag set by bindFollowButton picks the call: 1 calls addFollow, any other value
            // removeFollow.
            int followStatus = (Integer) v.getTag();
            if (1 == followStatus) {
                ProgressDialogHandler followCallback = new FollowCancelCallback(this, this.context, v);
                followCallback.setErrorMessage("srec_operation_failed");
                MilaLiaApi.addFollow(this.userId, followCallback);
            } else {
                ProgressDialogHandler unfollowCallback = new FollowCallback(this, this.context, v);
                unfollowCallback.setErrorMessage("srec_operation_failed");
                MilaLiaApi.removeFollow(this.userId, unfollowCallback);
            }
        } else if (id == fansViewId || id == followingViewId || id == avatarViewId) {
            // the fans and following entries have no action here
        } else if (id == thumbViewId || id == itemViewId) {
            // Poster and row tags hold the video map; a video with an empty id opens nothing.
            HashMap<String, Object> video = (HashMap) v.getTag();
            String videoId = (String) video.get("id");
            if (!TextUtils.isEmpty(videoId)) {
                VideoDetailsPage detailsPage = new VideoDetailsPage();
                // The details page copies the background of the hosting ProfileOtherActivity, so
                // this adapter must be shown on that page.
                detailsPage.setBackground(((ProfileOtherActivity) ((MilaLiaUIShell) this.context).getPage()).getBackground());
                detailsPage.setVideoId(videoId);
                detailsPage.showForResult(this.context, null, new ItemsResultCallback(this));
            }
        } else if (id == likeViewId) {
            HashMap<String, Object> video = (HashMap) v.getTag();
            String videoId = (String) video.get("id");
            if (!TextUtils.isEmpty(videoId)) {
                // Only unliked rows get this listener, and the callback is given the tapped view
                // so it can update that row.
                ProgressDialogHandler likeCallback = new LikeSuccessCallback2(this, this.context, v);
                likeCallback.setErrorMessage("srec_operation_failed");
                MilaLiaApi.likeVideo(videoId, likeCallback);
            }
        } else {
            loadNextPage();
        }
    }
}
