/*
 * Shows one video's details page. onCreate closes any earlier page, binds views and starts a
 * details fetch. The fetch's callback stores the map in iDetails and then calls bindDetails,
 * loadComments and checkNetworkAndPlay. bindDetails fills the views and makes this page the click
 * listener for its buttons, so onClick is the single dispatcher for like, follow, comment, report,
 * share and profile actions, and most of these hand their results to small callback classes.
 * Playback chooses among up to three quality URIs plus an mp4 fallback. The full-screen and
 * back-to-view handlers share the saved orientation with onConfigurationChanged to size the
 * player.
 */
package cn.milalia.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.MilaLiaActivity;
import cn.milalia.biz.InstallManager;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareSdkWrapper;
import cn.milalia.biz.ShareSdkWrapper.PlatformWrapper;
import cn.milalia.biz.ShareSdkWrapper.ShareParamsWrapper;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ColorHelper;
import cn.milalia.framework.utils.DeviceHelper;
import cn.milalia.framework.utils.Logger;
import cn.milalia.framework.utils.ResHelper;
import cn.milalia.gui.components.AsyncImageView;
import cn.milalia.gui.components.OnCloseListener;
import cn.milalia.gui.components.OnFullScreenListener;
import cn.milalia.gui.components.ProgressDialogs;
import cn.milalia.gui.components.SimpleVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Details page for one video. The page is driven by a details map fetched from MilaLiaApi. Most
 * handlers read iDetails, so they assume the fetch succeeded and bindDetails has run.
 */
public class VideoDetailsPage extends MilaLiaActivity implements
		MediaPlayer.OnErrorListener, View.OnClickListener, OnCloseListener, OnFullScreenListener {

	// only one details page is kept open at a time
	private static VideoDetailsPage iVideoDtsPgInstance;
	/**
	 * Width at creation time. It stays fixed and sizes the inline player, while iScreenSizePx is
	 * refreshed on each configuration change and sizes the full-screen player.
	 */
	private int iScreenWidthPx;
	/**
	 * Inline player height in dp, set to 220 in onCreate and converted to px wherever the player
	 * goes back into the page.
	 */
	private int iVideoPlayerHeightDp;
	/**
	 * Current screen size in px: index 0 is the width and index 1 the height.
	 */
	private int[] iScreenSizePx;
	/**
	 * Orientation read on entering full screen. It stays 0 until then, which lets
	 * onConfigurationChanged tell that full screen was never entered, and onToView rotates back to
	 * it.
	 */
	private int iSavedOrientation;
	SimpleVideoView iPlayer;
	private LinearLayout iCommentLl;
	private LinearLayout iPageLayout;
	private BitmapDrawable iBackground;

	private TextView iReportButton;
	private TextView iTextTv;
	private TextView iOwnerAndAttrsTv;
	private TextView iGamePlatformTv;
	private TextView iCommentsCountTv;
	private TextView iPlayCountTv;
	private TextView iGameVideoCountTv;

	private TextView iDownloadButton;
	private TextView iOwnerVideoCountTv;

	private LinearLayout iPlatformsLl;
	EditText iCommentEt;
	private TextView iAddCommentButton;

	private View iReportLl;
	private View iReportDimBackground;
	private View iReportVideoButton;
	private View iReportCancelButton;

	private View iShareLayout;
	private AsyncImageView iShareThumb;
	private TextView iShareDurationTv;
	private EditText iShareContentEt;
	private TextView iShareVideoButton;
	private View iShareCloseButton;

	View iLikeRlButton;
	View iLikeLl;
	TextView iLikeCountTv;
	private AsyncImageView iGamePlatformIcon;
	private AsyncImageView iOwnerAvatarButton;
	private TextView iOwnerNameTv;
	View iFollowRlButton;

	String iVideoId;
	/**
	 * Time in ms of the last comment attempt, checked against the five-second limit in onClick.
	 */
	private long iLastCommentTs;
	/**
	 * renderComments compares this with the number of comment rows shown to decide whether a
	 * next-page item is needed.
	 */
	int iPageCount;
	/**
	 * When this is 0, renderComments clears the list instead of appending to it, and loadComments
	 * requests this page.
	 */
	int iPageIndex;

	/**
	 * Filled by DetailsLoadCallback and null until the fetch succeeds; every handler that reads it
	 * depends on that success.
	 */
	HashMap<String, Object> iDetails;
	private Dialog iProgressDialog;

	/**
	 * Must be called before onCreate, because onCreate reads the background and also hands it on
	 * to the pages opened from here.
	 */
	public void setBackground(BitmapDrawable background) {
		this.iBackground = background;
	}

	/**
	 * Must be set before onCreate, because loadDetails sends it with the details request.
	 */
	public void setVideoId(String videoId) {
		this.iVideoId = videoId;
	}
	
	@Override
	public void onCreate() {
		// The earlier page is finished before the static reference is replaced, so only one page
		// stays open.
		if (iVideoDtsPgInstance != null) {
			iVideoDtsPgInstance.finish();
		}
		iVideoDtsPgInstance = this;
		super.onCreate();
		// With no background given, the window gets a plain blended color instead.
		if (iBackground == null) {
			int color = ColorHelper.blend(0x1A000000, 0x00FFFFFF);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		} else {
			activity.getWindow().setBackgroundDrawable(iBackground);
		}
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		iScreenSizePx = new int[] { width, height };
		iScreenWidthPx = width;
		iVideoPlayerHeightDp = 220;
		// Views must be bound before loadDetails, because the success callback calls bindDetails,
		// which uses them.
		setContentViewLayoutResName("srec_video_details_2");
		bindViews();
		loadDetails();
	}

	private void bindViews() {
		iPageLayout = (LinearLayout) findViewByResName("llPage");
		iPlayer = (SimpleVideoView) findViewByResName("svvPlayer");
		iPlayer.setCloseListener(this);
		iCommentLl = (LinearLayout) findViewByResName("llCommentList");

		iReportButton = (TextView) findViewByResName("tvReport");
		iTextTv = (TextView) findViewByResName("tvText");
		iOwnerAndAttrsTv = (TextView) findViewByResName("tvOwnerAndAttrs");
		iLikeRlButton = findViewByResName("rlLike");
		iLikeLl = findViewByResName("vLike");
		iLikeCountTv = (TextView) findViewByResName("tvLikeCount");
		iCommentsCountTv = (TextView) findViewByResName("tvCommentsCount");
		iPlayCountTv = (TextView) findViewByResName("tvPlayCount");
		iGamePlatformIcon = (AsyncImageView) findViewByResName("aivGameIcon");
		iGamePlatformTv = (TextView) findViewByResName("tvGameName");
		iGameVideoCountTv = (TextView) findViewByResName("tvGameVideoCount");
		iDownloadButton = (TextView) findViewByResName("tvDownload");
		iOwnerAvatarButton = (AsyncImageView) findViewByResName("aivOwnerAvatar");
		iOwnerNameTv = (TextView) findViewByResName("tvOwnerName");
		iOwnerVideoCountTv = (TextView) findViewByResName("tvOwnerVideoCount");
		iFollowRlButton = findViewByResName("rlFollow");
		iPlatformsLl = (LinearLayout) findViewByResName("llPlatforms");
		iCommentEt = (EditText) findViewByResName("etComment");
		iAddCommentButton = (TextView) findViewByResName("tvAddComment");
		iReportLl = findViewByResName("llReport");
		iReportDimBackground = findViewByResName("vReportDim");
		iReportVideoButton = findViewByResName("tvReportVideo");
		iReportCancelButton = findViewByResName("tvReportCancel");
		iShareLayout = findViewByResName("llShare");
		iShareThumb = (AsyncImageView) findViewByResName("aivShareThumb");
		iShareDurationTv = (TextView) findViewByResName("tvShareVideoDuration");
		iShareContentEt = (EditText) findViewByResName("etShareContent");
		iShareVideoButton = (TextView) findViewByResName("tvShareVideo");
		iShareCloseButton = findViewByResName("tvShareClose");
	}

	/**
	 * Shows a progress dialog and hands it to DetailsLoadCallback together with an error-message
	 * resource name; on success the callback fills iDetails and drives the rest of the setup.
	 */
	private void loadDetails() {
		iProgressDialog = ProgressDialogs.createDialog(activity);
		iProgressDialog.show();
		ProgressDialogHandler handler = new DetailsLoadCallback(this, activity);
		handler.setDialog(iProgressDialog);
		handler.setErrorMessage("srec_operation_failed");
		MilaLiaApi.getVideoDetails(iVideoId, handler);
	}

	final void bindDetails() {
		iPlayer.setFullScreenListener(this);
		iPlayer.setCloseListener(this);
		iPlayer.setErrorListener(this);
		iPlayer.setVideoSize(iScreenWidthPx, ResHelper.dipToPx(activity, iVideoPlayerHeightDp));
		iReportButton.setOnClickListener(this);
		iTextTv.setText((String) iDetails.get("title"));
		// The owner line is the nickname followed by " key:value" for each attdata entry; for
		// example, nickname N with one entry {key: level, value: 5} gives "N level:5".
		StringBuffer sb = new StringBuffer((String) iDetails.get("nickname"));
		ArrayList<?> atts = (ArrayList<?>) iDetails.get("attdata");
		if (atts != null && atts.size() > 0) {
			for (Iterator<?> iterator = atts.iterator(); iterator.hasNext();) {
				HashMap<?, ?> att = (HashMap<?, ?>) iterator.next();
				sb.append(" ").append((String) att.get("key")).append(":")
						.append(String.valueOf(att.get("value")));
			}
		}
		iOwnerAndAttrsTv.setText(sb.toString());

		// The text form of "liked" is compared case-insensitively, so Boolean true and "TRUE" both
		// count, while a missing key becomes "null" and counts as not liked. A liked video gets no
		// click listener, so it cannot be liked again from here.
		boolean liked = "true".equals(String.valueOf(iDetails.get("liked")).toLowerCase());
		if (!liked) {
			iLikeRlButton.setOnClickListener(this);
		}
		iLikeRlButton.setBackgroundResource(ResHelper.getDrawableRes(activity,
				liked ? "srec_like_liked_back" : "srec_like_back"));
		iLikeLl.setBackgroundResource(ResHelper.getDrawableRes(activity,
				liked ? "srec_like" : "srec_dislike"));
		iLikeCountTv.setText(String.valueOf(iDetails.get("likes")));
		iCommentsCountTv.setText(String.valueOf(iDetails.get("comments")));
		iPlayCountTv.setText(String.valueOf(iDetails.get("views")));

		final int corners = ResHelper.dipToPx(activity, 7);
		iGamePlatformIcon.setRound(corners);
		iGamePlatformIcon.loadImage((String) iDetails.get("appicon"), 0);
		iGamePlatformIcon.setOnClickListener(this);
		iGamePlatformTv.setText((String) iDetails.get("appname"));
		int xvideos = ResHelper.getPluralsRes(activity, "srec_x_videos");
		// "appvideos", "videonum" and "length" are unboxed as Integer, so the fetch must deliver
		// them as Integers. The count picks the plural form and also fills its placeholder; for
		// example, 1 picks the singular form and puts "1" in it.
		int videoCount = (Integer) iDetails.get("appvideos");
		iGameVideoCountTv.setText(String.format(activity.getResources().getQuantityString(
				xvideos, videoCount), Integer.valueOf(videoCount)));

		iDownloadButton.setOnClickListener(this);

		iOwnerAvatarButton.setRound(corners);
		int defaultAvatar = ResHelper.getDrawableRes(activity, "srec_default_user_icon");
		iOwnerAvatarButton.loadImage((String) iDetails.get("avatar"), defaultAvatar);
		iOwnerAvatarButton.setOnClickListener(this);
		iOwnerNameTv.setText((String) iDetails.get("nickname"));
		xvideos = ResHelper.getPluralsRes(activity, "srec_x_videos");
		videoCount = (Integer) iDetails.get("videonum");
		iOwnerVideoCountTv.setText(String.format(activity.getResources().getQuantityString(
				xvideos, videoCount), Integer.valueOf(videoCount)));
		// The follow button shows only for another player not followed yet (relation 2); otherwise
		// it is hidden but keeps its layout space.
		String ownerId = (String) iDetails.get("userid");
		if (ownerId != null && !ownerId.equals(UserPrefs.getInstance(activity).getUserid())
				&& !"2".equals(String.valueOf(iDetails.get("relation")))) {
			iFollowRlButton.setOnClickListener(this);
		} else {
			iFollowRlButton.setVisibility(View.INVISIBLE);
		}

		// Each share platform gets a 40 dp square icon with 7 dp side margins, a drawable named
		// ssdk_sns_icon_ plus the platform id, and a tag holding the PlatformWrapper that onClick
		// reads later. Any failure is logged and leaves the row with whatever icons were already
		// added.
		iPlatformsLl.removeAllViews();
		try {
			ShareSdkWrapper shareSdk = new ShareSdkWrapper(activity);
			PlatformWrapper[] platformList = shareSdk.getPlatformList();
			if (platformList != null && platformList.length > 0) {
				int px = ResHelper.dipToPx(activity, 40);
				int mg = ResHelper.dipToPx(activity, 7);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
				params.leftMargin = mg;
				params.rightMargin = mg;
				for (PlatformWrapper p : platformList) {
					int id = shareSdk.platformNameToId(p.getName());
					int bgRes = ResHelper.getDrawableRes(activity, "ssdk_sns_icon_" + id);
					ImageView siv = new ImageView(activity);
					siv.setBackgroundResource(bgRes);
					siv.setTag(p);
					siv.setOnClickListener(this);
					iPlatformsLl.addView(siv, params);
				}
			}
		} catch (Throwable t) {
			Logger.w(t);
		}
		iAddCommentButton.setOnClickListener(this);

		iReportDimBackground.setOnClickListener(this);
		iReportVideoButton.setOnClickListener(this);
		iReportCancelButton.setOnClickListener(this);

		// The share panel is prefilled here but stays hidden until a platform icon is clicked; its
		// text box starts with the title, which the user can edit before sharing.
		iShareThumb.loadImage((String) iDetails.get("poster"), 0);
		videoCount = (Integer) iDetails.get("length");
		iShareDurationTv.setText(MilaLiaApi.formatDuration(videoCount));
		iShareContentEt.setText((String) iDetails.get("title"));
		iShareVideoButton.setOnClickListener(this);
		iShareCloseButton.setOnClickListener(this);
	}

	// a like, comment or follow here tells the opening page to reload its list
	final void setChanged() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("changed", "true");
		setResult(res);
	}

	/**
	 * Requests page iPageIndex of the comments, 10 per page, and LoadListCallback handles the
	 * reply.
	 */
	final void loadComments() {
		ProgressDialogHandler handler = new LoadListCallback(this, activity);
		MilaLiaApi.getVideoComments(iVideoId, iPageIndex, 10, handler);
	}

	/**
	 * A missing network type or "none" only shows a toast, and the video does not start. Both
	 * buttons of the confirm dialog go to ConfirmClickListener.
	 */
	final void checkNetworkAndPlay() {
		String networkState = DeviceHelper.getInstance(activity).getNetworkType();
		if (networkState != null && !"none".equals(networkState)) {
			// On a 2G, 3G or 4G network the user must confirm before playback starts, unless
			// MilaLiaApi.isEnabled() is true.
			if (!MilaLiaApi.isEnabled() && (networkState.startsWith("4G")
					|| networkState.startsWith("3G") || networkState.startsWith("2G"))) {
				ConfirmClickListener yesCancelListener = new ConfirmClickListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(ResHelper.getStringRes(activity, "srec_you_are_not_in_wifi_envi"));
				builder.setPositiveButton(ResHelper.getStringRes(activity, "srec_yes"), yesCancelListener);
				builder.setNegativeButton(ResHelper.getStringRes(activity, "srec_cancel"), yesCancelListener);
				builder.show();
			} else {
				playVideo();
			}
		} else {
			int messageResId = ResHelper.getStringRes(activity, "srec_network_disconnected");
			Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Collects one Uri per quality slot plus an mp4 fallback, gives all of them and their statuses
	 * to the player before play, then reports the play to MilaLiaApi.
	 */
	final void playVideo() {
		iPlayer.setTitle((String) iDetails.get("title"));
		Uri vu1 = null;
		Uri vu2 = null;
		Uri vu3 = null;
		int psta1 = 0;
		int psta2 = 0;
		int psta3 = 0;
		Uri mp4Uri = null;

		String mp4Url = (String) iDetails.get("mp4");
		// For a URL ending in "v_2.mp4", the last six characters "_2.mp4" are cut and ".mp4" is
		// appended, giving "v.mp4"; other names are used as they are. A parse failure is logged
		// and leaves mp4Uri null.
		if (mp4Url != null && !TextUtils.isEmpty(mp4Url.trim())) {
			// drop the "_N" suffix from the file name
			String realMp4Url;
			if (mp4Url.endsWith("_1.mp4") || mp4Url.endsWith("_2.mp4") || mp4Url.endsWith("_3.mp4")) {
				realMp4Url = mp4Url.substring(0, mp4Url.length() - 6) + ".mp4";
			} else {
				realMp4Url = mp4Url;
			}
			try {
				mp4Uri = Uri.parse(realMp4Url);
			} catch (Throwable t) {
				Logger.w(t);
			}
		}

		// Only entries with format "mp4" and a non-blank url count. Type 1 fills slot 1, type 2
		// fills slot 2 and every other type fills slot 3, and a later entry of the same type
		// replaces an earlier one. A status other than 1 clears the Uri but keeps the status,
		// while a parse or cast failure clears both.
		ArrayList<?> cus = (ArrayList<?>) iDetails.get("playurls");
		if (cus != null && cus.size() > 0) {
			for (Iterator<?> iterator = cus.iterator(); iterator.hasNext();) {
				HashMap<?, ?> cu = (HashMap<?, ?>) iterator.next();
				if (!"mp4".equals((String) cu.get("format"))) {
					continue;
				}
				int type = (Integer) cu.get("type");
				String su = (String) cu.get("url");
				if (su == null || TextUtils.isEmpty(su.trim())) {
					continue;
				}
				if (type == 1) {
					try {
						vu1 = Uri.parse(su);
						psta1 = (Integer) cu.get("status");
						if (psta1 != 1) {
							vu1 = null;
						}
					} catch (Throwable t) {
						vu1 = null;
						psta1 = 0;
						Logger.w(t);
					}
				} else if (type == 2) {
					try {
						vu2 = Uri.parse(su);
						psta2 = (Integer) cu.get("status");
						if (psta2 != 1) {
							vu2 = null;
						}
					} catch (Throwable t) {
						vu2 = null;
						psta2 = 0;
						Logger.w(t);
					}
				} else {
					try {
						vu3 = Uri.parse(su);
						psta3 = (Integer) cu.get("status");
						if (psta3 != 1) {
							vu3 = null;
						}
					} catch (Throwable t) {
						vu3 = null;
						psta3 = 0;
						Logger.w(t);
					}
				}
			}
		}
		// Without "playurls" only the "mp4" fallback is there to play.
		iPlayer.setVideoUris(vu1, vu2, vu3, mp4Uri);
		iPlayer.setStatuses(psta1, psta2, psta3);
		iPlayer.play();
		MilaLiaApi.onVideoPlaying(iVideoId, null);
	}

	/**
	 * The shared text is the panel's text, a space and the share URL; for example, "Watch this"
	 * becomes "Watch this " followed by the URL. An empty poster is passed as null. ShareCallback
	 * gets the platform's result, and any exception is logged and shown as a share-failed toast.
	 */
	private void shareTo(PlatformWrapper platform) {
		try {
			ShareSdkWrapper ssw = new ShareSdkWrapper(activity);
			ShareParamsWrapper sp = new ShareParamsWrapper();
			sp.setShareType(6);
			sp.setTitle((String) iDetails.get("title"));
			String shareurl = (String) iDetails.get("shareurl");
			sp.setText(iShareContentEt.getText().toString() + " " + shareurl);
			sp.setTitleUrl(shareurl);
			sp.setUrl(shareurl);
			sp.setSiteUrl(shareurl);
			String poster = (String) iDetails.get("poster");
			if (TextUtils.isEmpty(poster)) {
				poster = null;
			}
			sp.setImageUrl(poster);
			platform.setActionListener(new ShareCallback(this, sp, ssw));
			platform.setSsoEnabled(true);
			platform.share(sp);
		} catch (Throwable t) {
			Logger.w(t);
			int errorMessageResId = ResHelper.getStringRes(activity, "srec_share_failed");
			Toast.makeText(activity, errorMessageResId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When iPageIndex is 0 the list is rebuilt from scratch. Otherwise the last child, which is
	 * the next-page item added by the previous call, is removed and the new rows are appended
	 * after the existing ones. Each row's avatar is tagged with the commenter's userid, which
	 * onClick uses to open that profile.
	 */
	void renderComments(ArrayList<HashMap<String, Object>> comments) {
		if (iPageIndex == 0) {
			iCommentLl.removeAllViews();
		} else {
			iCommentLl.removeViewAt(iCommentLl.getChildCount() - 1);
		}
		if (comments != null && comments.size() > 0) {
			int res = ResHelper.getLayoutRes(activity, "srec_video_details_comment_item");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = ResHelper.dipToPx(activity, 1);
			final int corners = ResHelper.dipToPx(activity, 7);
			final int widthAndHeight = ResHelper.dipToPx(activity, 40);
			for (Iterator<HashMap<String, Object>> iterator = comments.iterator(); iterator.hasNext();) {
				HashMap<String, Object> comment = iterator.next();
				View view = View.inflate(activity, res, null);
				AsyncImageView aiv = (AsyncImageView) findViewByResName(view, "aivAvatar");
				aiv.getLayoutParams().width = widthAndHeight;
				aiv.getLayoutParams().height = widthAndHeight;
				aiv.setRound(corners);
				int defaultAvatar = ResHelper.getDrawableRes(activity, "srec_default_user_icon");
				aiv.loadImage((String) comment.get("avatar"), defaultAvatar);
				aiv.setTag(comment.get("userid"));
				aiv.setOnClickListener(this);
				TextView textView = (TextView) findViewByResName(view, "tvNickname");
				textView.setText((String) comment.get("nickname"));
				textView = (TextView) findViewByResName(view, "tvCommentTime");
				// "createat" must be a Long; it is unboxed and formatted relative to the current
				// time.
				long time = (Long) comment.get("createat");
				textView.setText(MilaLiaApi.formatRelativeTime(time));
				textView = (TextView) findViewByResName(view, "tvComment");
				textView.setText((String) comment.get("content"));
				iCommentLl.addView(view, layoutParams);
			}
		}
		// more comments left: append a "next page" item
		if (iPageCount > iCommentLl.getChildCount()) {
			TextView clickForNext = new TextView(activity);
			clickForNext.setText(ResHelper.getStringRes(activity, "srec_click_for_next_page"));
			clickForNext.setGravity(Gravity.CENTER);
			clickForNext.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ResHelper.dipToPx(activity, 48)));
			clickForNext.setOnClickListener(this);
			iCommentLl.addView(clickForNext);
		}
	}

	/**
	 * Opens the video list for this video's game, passing the app name, icon, package name and
	 * appkey.
	 */
	private void showGameDetails() {
		VideoListActivity gdp = new VideoListActivity();
		gdp.setBackground(iBackground);
		String ackey = (String) iDetails.get("appkey");
		gdp.setQuery((String) iDetails.get("appname"), (String) iDetails.get("appicon"),
				(String) iDetails.get("apppackagename"), ackey);
		gdp.show(activity, null);
	}

	/**
	 * Matches the clicked view against the fields first. A view that matches none of them is told
	 * apart by its tag: a PlatformWrapper opens the share panel, a String opens that user's
	 * profile, and anything else, such as the untagged next-page item, loads more comments.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(iReportButton)) {
			iReportLl.setVisibility(View.VISIBLE);
		} else if (v.equals(iLikeRlButton)) {
			// Like, follow, comment and report each send one request with their own callback and
			// the same operation-failed message.
			ProgressDialogHandler handler = new LikeCallback(this, activity);
			handler.setErrorMessage("srec_operation_failed");
			MilaLiaApi.likeVideo(iVideoId, handler);
		} else if (v.equals(iGamePlatformIcon)) {
			showGameDetails();
		} else if (v.equals(iDownloadButton)) {
			InstallManager im = InstallManager.getInstance(activity);
			ProgressDialogHandler handler = new ProgressDialogHandler(activity);
			handler.setErrorMessage("srec_operation_failed");
			im.download((String) iDetails.get("apppackagename"), handler);
		} else if (v.equals(iOwnerAvatarButton)) {
			String userId = (String) iDetails.get("userid");
			if (userId != null) {
				ProfileOtherActivity pva = new ProfileOtherActivity();
				pva.setBackground(iBackground);
				pva.setUserId(userId);
				pva.show(activity, null);
			}
		} else if (v.equals(iFollowRlButton)) {
			ProgressDialogHandler handler = new HideViewCallback(this, activity);
			handler.setErrorMessage("srec_operation_failed");
			MilaLiaApi.addFollow((String) iDetails.get("userid"), handler);
		} else if (v.equals(iAddCommentButton)) {
			// The timestamp is stored before the empty check, so an empty attempt also starts the
			// five-second wait. For example, clicks at 0 ms and 3000 ms give the toast, because
			// 3000 is less than 5000.
			long now = System.currentTimeMillis();
			if (now - iLastCommentTs < 5000) {
				int messageResId = ResHelper.getStringRes(activity, "srec_min_comment_interval_is_5_sec");
				Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
			} else {
				iLastCommentTs = now;
				String s = iCommentEt.getText().toString();
				if (s == null || s.trim().length() <= 0) {
					int messageResId = ResHelper.getStringRes(activity, "srec_comment_can_not_be_empty");
					Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
				} else {
					ProgressDialogHandler handler = new ResetCallback(this, activity);
					handler.setErrorMessage("srec_operation_failed");
					MilaLiaApi.commentVideoWithBody(iVideoId, s, handler);
				}
			}
		} else if (v.equals(iReportDimBackground)) {
			iReportLl.setVisibility(View.GONE);
		} else if (v.equals(iReportVideoButton)) {
			iReportLl.setVisibility(View.GONE);
			ProgressDialogHandler handler = new ReportSuccessCallback(this, activity);
			handler.setErrorMessage("srec_operation_failed");
			MilaLiaApi.reportVideo(iVideoId, handler);
		} else if (v.equals(iReportCancelButton)) {
			iReportLl.setVisibility(View.GONE);
		} else if (v.equals(iShareVideoButton)) {
			// The platform was put into this button's tag when its icon was clicked, so an icon
			// click must come before sharing.
			iShareLayout.setVisibility(View.GONE);
			shareTo((PlatformWrapper) v.getTag());
		} else if (v.equals(iShareCloseButton)) {
			iShareLayout.setVisibility(View.GONE);
		} else {
			Object tag = v.getTag();
			if (tag instanceof PlatformWrapper) {
				try {
					PlatformWrapper platform = (PlatformWrapper) tag;
					// The lower-cased platform name is looked up as a string resource for the
					// button label. Any failure while building the label is logged, shown as a
					// toast, and hides the panel.
					int textId = ResHelper.getStringRes(activity, "srec_share_to_x");
					int snsId = ResHelper.getStringRes(activity, platform.getName().toLowerCase());
					String sns = activity.getString(snsId);
					String s = activity.getString(textId, sns);
					iShareVideoButton.setText(s);
					iShareVideoButton.setTag(platform);
					iShareLayout.setVisibility(View.VISIBLE);
				} catch (Throwable t) {
					Logger.w(t);
					int messageResId = ResHelper.getStringRes(activity, "srec_operation_failed");
					Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
					iShareLayout.setVisibility(View.GONE);
				}
			} else if (tag instanceof String) {
				String userId = (String) tag;
				String myUserId = UserPrefs.getInstance(activity).getUserid();
				// Tapping one's own avatar in a comment does nothing.
				if (userId != null && !userId.equals(myUserId)) {
					ProfileOtherActivity pva = new ProfileOtherActivity();
					pva.setBackground(iBackground);
					pva.setUserId(userId);
					pva.show(activity, null);
				}
			} else {
				loadComments();
			}
		}
	}

	@Override
	public void onClose(SimpleVideoView player) {
		// Closing the player closes the whole page.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dsm = activity.getResources().getDisplayMetrics();
		iScreenSizePx = new int[] { dsm.widthPixels, dsm.heightPixels };
		// The player is resized to the new full screen only when the orientation differs from the
		// one saved on entering full screen. Otherwise onFullScreen already sized it, or full
		// screen was never entered (nothing saved yet).
		if (iSavedOrientation != 0 && iSavedOrientation != newConfig.orientation) {
			iPlayer.setVideoSize(iScreenSizePx[0], iScreenSizePx[1]);
		}
	}

	@Override
	public void onDestroy() {
		if (iPlayer != null) {
			iPlayer.release();
		}
		// A newer page may already own the static reference, so only a reference that still points
		// at this page is cleared.
		if (iVideoDtsPgInstance == this) {
			iVideoDtsPgInstance = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(iPlayer.getCurrentUri(), "video/mp4");
		PackageManager pm = activity.getPackageManager();
		// The user is offered an external player only if some activity can open the mp4 URI.
		List<ResolveInfo> l = pm.queryIntentActivities(i, 1);
		if (l != null && l.size() > 0) {
			StartIntentListener yesCancelListener = new StartIntentListener(this, i);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResHelper.getStringRes(activity, "srec_faile_to_play_try_skip_out"));
			builder.setPositiveButton(ResHelper.getStringRes(activity, "srec_yes"), yesCancelListener);
			builder.setNegativeButton(ResHelper.getStringRes(activity, "srec_cancel"), yesCancelListener);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResHelper.getStringRes(activity, "srec_faile_to_play"));
			builder.setPositiveButton(ResHelper.getStringRes(activity, "srec_ok"), null);
			builder.show();
		}
		return true;
	}

	@Override
	public void onFullScreen(SimpleVideoView player) {
		// Full screen hides every child of the page layout except the first and lets the player
		// fill the height. A screenType of 1 asks for landscape, and any other value asks for
		// portrait.
		requestFullScreen(true);
		iSavedOrientation = getOrientation();
		boolean rotationRequested = false;
		Object screenType = iDetails.get("screenType");
		if (screenType == Integer.valueOf(1)) {
			if (iSavedOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				requestLandscapeOrientation();
				rotationRequested = true;
			}
		} else if (iSavedOrientation != Configuration.ORIENTATION_PORTRAIT) {
			requestPortraitOrientation();
			rotationRequested = true;
		}
		for (int i = 1; i < iPageLayout.getChildCount(); i++) {
			iPageLayout.getChildAt(i).setVisibility(View.GONE);
		}
		ViewGroup.LayoutParams params = iPlayer.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		iPlayer.setLayoutParams(params);
		// When a rotation was requested, onConfigurationChanged sizes the player once the new
		// orientation arrives, because iSavedOrientation then differs from it; otherwise the
		// current screen size is applied right away.
		if (!rotationRequested) {
			iPlayer.setVideoSize(iScreenSizePx[0], iScreenSizePx[1]);
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		boolean b;
		// The back key presses the player's close button instead of leaving the page.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			iPlayer.triggerClose();
			b = true;
		} else {
			b = super.onKeyEvent(keyCode, event);
		}
		return b;
	}

	@Override
	public void onPause() {
		// Pauses only a video that is playing; the player is null before bindViews.
		if (iPlayer != null && iPlayer.isPlaying()) {
			iPlayer.postPlayPause();
		}
	}

	@Override
	public void onToView(SimpleVideoView player) {
		// Rotates back to the orientation saved in onFullScreen if it changed, restores the 220 dp
		// height at the creation-time width, and shows the hidden children again.
		requestFullScreen(false);
		boolean rotationRequested = false;
		int cor = getOrientation();
		if (cor != iSavedOrientation) {
			if (iSavedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				requestLandscapeOrientation();
			} else {
				requestPortraitOrientation();
			}
			rotationRequested = true;
		}
		ViewGroup.LayoutParams params = iPlayer.getLayoutParams();
		params.height = ResHelper.dipToPx(activity, iVideoPlayerHeightDp);
		iPlayer.setLayoutParams(params);
		iPlayer.setVideoSize(iScreenWidthPx, params.height);
		for (int i = 1; i < iPageLayout.getChildCount(); i++) {
			iPageLayout.getChildAt(i).setVisibility(View.VISIBLE);
		}
		// After a rotation, ScrollToTopTask runs after 300 ms; without a rotation,
		// ScrollOnLayoutListener waits for the player's next layout pass.
		if (rotationRequested) {
			runOnUIThread(new ScrollToTopTask(this), 300);
		} else {
			iPlayer.getViewTreeObserver().addOnGlobalLayoutListener(
					new ScrollOnLayoutListener(this));
		}
	}
}
