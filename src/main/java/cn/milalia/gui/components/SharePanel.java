/*
 * Drives the share screen for the current video. It binds views, fetches app info to build a share
 * title, submits the video to get a link and an upload target, uploads the file and posts the link
 * to a share platform. bindContent runs only on the app info reply and attaches the click handlers
 * there, so no action can run until videoInfo and the views are set. Submit replies pass through
 * onUploadResult, which stores the ids and starts the upload, and UploadProgressCallback reports
 * progress and the result. The uploading and uploaded flags, shared with the callbacks, are
 * checked before each upload started from a click.
 */
package cn.milalia.gui.components;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareSdkWrapper;
import cn.milalia.biz.ShareSdkWrapper.PlatformWrapper;
import cn.milalia.biz.ShareSdkWrapper.ShareParamsWrapper;
import cn.milalia.biz.UploadOffsetNotFoundException;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.DeviceInfo;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SharePanel implements View.OnClickListener {
	EditText contentEdit;
	Context context;
	private ImageView thumbView;
	private TextView durationView;
	private TextView fileSizeView;
	View progressView;
	TextView uploadText;
	private View sinaButton;
	private View facebookButton;
	private View wechatButton;
	private View wechatMomentsButton;
	/**
	 * Taken from VideoInfo.currentVideo at construction. cleanup clears that static, not this
	 * field.
	 */
	VideoInfo videoInfo;
	/**
	 * Set by bindContent when the thumbnail saves. It stays null if that step throws, and
	 * sendShare passes it as the share image either way.
	 */
	private String thumbPath;
	/**
	 * Playable link from the submit reply (mp4Url). While it is empty, share and upload clicks
	 * submit the video first.
	 */
	String videoUrl;
	/**
	 * Set true by UploadProgressCallback on success, and cleanup deletes the file only when it is
	 * set.
	 */
	boolean uploaded;
	/**
	 * True from startUpload until success or a failure that resets the button. An offset failure
	 * leaves it true while the reupload prompt is open.
	 */
	boolean uploading;
	
	public SharePanel(View root) {
		context = root.getContext();
		int id;
		
		id = ResourceUtil.getIdRes(context, "ivShareThumb");
    	thumbView = (ImageView) root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "tvShareDuration");
    	durationView = (TextView) root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "etShareContent");
    	contentEdit = (EditText) root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "vShareUploadProgress");
    	progressView = root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "tvShareUpload");
    	uploadText = (TextView) root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "flShareToSinaWeibo");
    	sinaButton = root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "flShareToWechat");
    	wechatButton = root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "flShareToFacebook");
    	facebookButton = root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "flShareToWechatMom");
    	wechatMomentsButton = root.findViewById(id);
    	
    	id = ResourceUtil.getIdRes(context, "tvShareFileSize");
    	fileSizeView = (TextView) root.findViewById(id);
    	
    	// With no current video only a toast shows, and no view gets a listener, so the panel does
    	// nothing.
    	videoInfo = VideoInfo.currentVideo;
    	if (videoInfo == null) {
    		id = ResourceUtil.getStringRes(context, "srec_load_video_failed");
    		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    	} else {
    		Dialog dialog = ProgressDialogs.createDialog(context);
    		dialog.show();
    		
    		ShareInfoCallback hi = new ShareInfoCallback(this, context);
    		hi.setDialog(dialog);
    		MilaLiaApi.getAppInfo(hi);
    	}
	}
	
	/**
	 * Maps button codes 1 to 4 to platform names. An unknown code, or a name for which the wrapper
	 * returns no platform, ends with a toast.
	 */
	private void shareToPlatform(int platformType) {
		try {
			ShareSdkWrapper shareSdk = new ShareSdkWrapper(context);
			PlatformWrapper platform = null;
			switch(platformType) {
				case 1:
					platform = shareSdk.getPlatform("SinaWeibo");
					break;
				case 2:
					platform = shareSdk.getPlatform("Wechat");
					break;
				case 3:
					platform = shareSdk.getPlatform("Facebook");
					break;
				case 4:
					platform = shareSdk.getPlatform("WechatMoments");
					break;
				default:
					break;
			}
			if (platform == null) {
				int id = ResourceUtil.getStringRes(context, "srec_can_not_find_share_platform");
				Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
				return;
			}
			String platformName = platform.getName();
			int platformId = shareSdk.platformNameToId(platformName);
			// With a link already known the share goes out at once, starting the upload first if
			// none has run. Otherwise the video is submitted, and ShareToPlatformCallback shares
			// after the reply.
			if (!TextUtils.isEmpty(videoUrl)) {
				startShare(platformId, platformName, getShareText());
			} else {
				String shareText = getShareText();
				// getShareText is empty only when the box, the stored text, the title and the
				// resource string are all blank.
				if (TextUtils.isEmpty(shareText)) {
					int id = ResourceUtil.getStringRes(context, "srec_share_a_video_clip");
					Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
					return;
				}

				Dialog dialog = ProgressDialogs.createDialog(context);
				dialog.show();

				ShareToPlatformCallback ha = 
						new ShareToPlatformCallback(this, context,
						shareText, platformId, platformName);
				ha.setDialog(dialog);
				MilaLiaApi.submitVideo(videoInfo.path, shareText, 
						videoInfo.attData, ha);
			}
		} catch(Throwable t) {
			ErrorLogger.log(t);
		}
	}
	
	final void startShare(int platformId, String platformName, 
			String shareText) {
		// The share proceeds even when an upload is already running or the network check stops the
		// upload.
		if (!uploaded && !uploading) {
			checkNetworkAndUpload();
		}
		
		sendShare(platformId, platformName, shareText);
	}
	
	/**
	 * Stores the submit reply. mp4Url becomes the link to share, and videoid, uploadUrl and vid go
	 * into the record, which is saved with the text before onUploadRequested reaches startUpload
	 * and uses videoId to name the cached file.
	 */
	final void onUploadResult(Object res, String shareText) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) res;
		videoUrl = data.get("mp4Url");
		videoInfo.videoId = data.get("videoid");
		videoInfo.uploadUrl = data.get("uploadUrl");
		videoInfo.vid = data.get("vid");
		videoInfo.text = shareText;
		videoInfo.addOrUpdate(context);
		onUploadRequested();
	}
	
	void onUploadError(Throwable t) {
		// An offset failure skips the reset here. ReuploadHandler asks the user and then either
		// retries or resets.
		if (t instanceof UploadOffsetNotFoundException) {
			MessageDispatcher.sendEmptyMessage(1, new ReuploadHandler(this));
		} else {
			int id = ResourceUtil.getStringRes(context, "srec_upload_failed");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
			uploading = false;
			int uploadVideo = ResourceUtil.getStringRes(context, "srec_upload_video");
			uploadText.setText(uploadVideo);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetTextI18n")
	void bindContent(HashMap<String, Object> appInfo) {
		// Listeners are attached first, and the thumbnail, duration, size and title steps each
		// catch and log on their own, so a failing step still leaves the panel usable.
		thumbView.setOnClickListener(this);
		uploadText.setOnClickListener(this);
		sinaButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		wechatMomentsButton.setOnClickListener(this);
		
		try {
			thumbPath = videoInfo.saveThumbnail(context, 
					ResourceUtil.dipToPx(context, 135));
			Bitmap thumbData = BitmapUtils.decodeFile(thumbPath);
    		// toRoundedBitmap sizes its bitmap from thumbView. A zero width or height makes
    		// createBitmap throw, which leaves the default background.
    		Drawable d = new BitmapDrawable(context.getResources(), toRoundedBitmap(thumbData));
    		thumbView.setBackground(d);
		} catch(Throwable t) {
			ErrorLogger.log(t);
		}
		
		try {
			long duration = videoInfo.getDuration();
    		// Milliseconds become whole seconds, rounded down, with a floor of one: 800 ms shows
    		// as 1 and 61500 ms as 61.
    		int secs = (int) (duration / 1000);
    		if (secs < 1) {
    			secs = 1;
    		}
    		durationView.setText(MilaLiaApi.formatDuration(secs));
		} catch(Throwable t) {
			ErrorLogger.log(t);
		}
		
		try {
    		long fileSize = videoInfo.getFileSize();
    		// Size shows as KB under 1024 KB, else as MB with one decimal taken from the KB
    		// remainder. For example, 1536 KB gives 1 MB and 512 left, and 512 * 10 / 1024 = 5, so
    		// it shows "1.5 MB".
    		int fsize = (int) (fileSize / 1024);
    		if (fsize < 1) {
    			// Under 1024 bytes the size shows as 1 KB rather than 0 KB.
    			fileSizeView.setText("1 KB");
    		} else if (fsize < 1024) {
    			fileSizeView.setText(fsize + " KB");
    		} else {
    			int restKb = fsize % 1024;
    			int wholeMb = fsize / 1024;
    			fileSizeView.setText(wholeMb + "." + (restKb * 10 / 1024) + " MB");
    		}
    	} catch(Throwable t) {
			ErrorLogger.log(t);
		}
    	
		String text = null;
		try {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> titles = 
				(ArrayList<HashMap<String, String>>) appInfo.get("titles");
			if (titles != null && titles.size() > 0) {
				Random r = new Random(System.currentTimeMillis());
				int index = r.nextInt(titles.size());
				HashMap<String, String> title = titles.get(index);
				String t = title.get("title");
				if (videoInfo == null || videoInfo.attData == null) {
					text = null;
				} else {
					for (Map.Entry<String, String> ent : videoInfo.attData.entrySet()) {
						String key = ent.getKey();
						String value = ent.getValue();
						t = t.replace("{" + key + "}", value);
					}
					text = t;
				}
			}
			if (!TextUtils.isEmpty(text)) {
				videoInfo.title = text;
			}
		} catch(Throwable t) {
			ErrorLogger.log(t);
		}
    	
    	// The box is filled before the watcher is added, so ContentTextWatcher does not see this
    	// first setText.
    	contentEdit.setText(getShareText());
    	contentEdit.addTextChangedListener(new ContentTextWatcher(this));
	}
	
	/**
	 * Returns the first non-blank of the trimmed box text, videoInfo.text, videoInfo.title and the
	 * share-a-video-clip string, or "" if all are blank. The fallback values are returned
	 * untrimmed.
	 */
	private String getShareText() {
		String shareText = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(shareText)) {
			shareText = videoInfo.text;
			if (shareText == null || TextUtils.isEmpty(shareText.trim())) {
				shareText = videoInfo.title;
				if (shareText == null || TextUtils.isEmpty(shareText.trim())) {
					int id = ResourceUtil.getStringRes(context, "srec_share_a_video_clip");
					shareText = context.getString(id);
					if (shareText == null || TextUtils.isEmpty(shareText.trim())) {
						shareText = "";
					}
				}
			}
		}
		return shareText;
	}
	
	/**
	 * Builds the share parameters: type 6, the fixed share-a-video-clip title, the text plus a
	 * space and videoUrl, the same URL in all three URL fields, and the thumbnail as the image.
	 * Any throw is logged and shown as share failed.
	 */
	void sendShare(int platformId, String platformName, 
			String shareText) {
		try {
			ShareSdkWrapper shareSdk = new ShareSdkWrapper(context);
			ShareParamsWrapper spw = new ShareParamsWrapper();
			spw.setShareType(6);
			int id = ResourceUtil.getStringRes(context, "srec_share_a_video_clip");
			spw.setTitle(context.getString(id));
			spw.setText(shareText + " " + videoUrl);
			spw.setTitleUrl(videoUrl);
			spw.setUrl(videoUrl);
			spw.setSiteUrl(videoUrl);
			spw.setImagePath(thumbPath);
			ShareResultCallback callback = new ShareResultCallback(this, spw, platformId);
			PlatformWrapper platform = shareSdk.getPlatform(platformName);
			platform.setActionListener(callback);
			platform.setSsoEnabled(true);
			platform.share(spw);
		} catch(Throwable t) {
			ErrorLogger.log(t);
			int id = ResourceUtil.getStringRes(context, "srec_share_failed");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Starts an upload only when neither flag is set. Otherwise it only toasts the current state.
	 */
	private void onUploadRequested() {
		if (uploaded) {
			int id = ResourceUtil.getStringRes(context, "srec_video_uploaded");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		} else if (uploading) {
			int id = ResourceUtil.getStringRes(context, "srec_uploading");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		} else {
			checkNetworkAndUpload();
		}
	}
	
	/**
	 * With no network the method only shows a toast. On 2G, 3G or 4G it asks once before
	 * uploading, and the WifiWarningListener "yes" sets MilaLiaApi enabled so later uploads skip
	 * the prompt.
	 */
	final void checkNetworkAndUpload() {
		DeviceInfo di = DeviceInfo.getInstance(context);
		String networkType = di.getNetworkType();
		// A null network type counts as no network.
		if (networkType == null || "none".equals(networkType)) {
			int id = ResourceUtil.getStringRes(context, "srec_network_disconnected");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		} else {
			if (!MilaLiaApi.isEnabled() && 
					(networkType.startsWith("4G") || 
					networkType.startsWith("3G") || 
					networkType.startsWith("2G"))) {
				WifiWarningListener h = new WifiWarningListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				int m = ResourceUtil.getStringRes(context, "srec_you_are_not_in_wifi_envi");
				builder.setMessage(m);
				int yes = ResourceUtil.getStringRes(context, "srec_yes");
				builder.setPositiveButton(yes, h);
				int cancel = ResourceUtil.getStringRes(context, "srec_cancel");
				builder.setNegativeButton(cancel, h);
				builder.show();
			} else {
				// Any network type not starting with 2G, 3G or 4G, or any type once MilaLiaApi is
				// enabled, uploads without asking.
				startUpload();
			}
		}
	}
	
	final void startUpload() {
		// This local int shadows the uploading field until the last line sets the field.
		int uploading = ResourceUtil.getStringRes(context, "srec_uploading");
		uploadText.setText(uploading);
		
		// The file is moved into the uploadings cache as <videoId>.mp4 unless it is already there.
		// Where it cannot be moved (another volume, say) it is uploaded from where it is.
		File file = new File(videoInfo.path);
		String parent = ResourceUtil.getCachePath(context, "uploadings");
		File to = new File(parent, videoInfo.videoId + ".mp4");
		boolean match = to.getAbsolutePath().equals(
				videoInfo.path);
		if (!match && file.renameTo(to)) {
			videoInfo.path = to.getAbsolutePath();
		}
		
		// The record is saved with whichever path now holds the file, so a later retry reads the
		// right location.
		videoInfo.addOrUpdate(context);

		UploadProgressCallback callback = new UploadProgressCallback(this, context);
		MilaLiaApi.uploadVideo(videoInfo.path, videoInfo.uploadUrl, callback);
		this.uploading = true;
	}
	
	/**
	 * Draws the thumbnail left-aligned and vertically centred on a black canvas the size of
	 * thumbView. A 240 px tall bitmap in a 200 px view is drawn at y = -20, cropping 20 px at the
	 * top and bottom. The corners are then rounded by 5dp through roundCorners with the arguments
	 * i, 0, 0, i.
	 */
	public Bitmap toRoundedBitmap(Bitmap bitmap) {
        int width = thumbView.getWidth();
        int height = thumbView.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(0xFF000000);
        canvas.drawBitmap(bitmap, 0, (height - bitmap.getHeight()) / 2, paint);
        int i = ResourceUtil.dipToPx(context, 5);
        return BitmapUtils.roundCorners(output, width, height, i, 0, 0, i);
    }
	
	/**
	 * Deletes the video file only after a successful upload. The static current video is cleared
	 * in every case, so a panel built later finds none unless it is set again.
	 */
	public void cleanup() {
		if (uploaded) {
			try {
				File f = new File(videoInfo.path);
				if (f.exists()) {
					f.delete();
				}
			} catch(Throwable t) {
				ErrorLogger.log(t);
			}
		}
		VideoInfo.currentVideo = null;
	}

	/**
	 * The thumbnail plays the video, and the four share buttons pass codes 1 to 4. The remaining
	 * listened view is the upload text: it uploads at once when videoUrl is known, and otherwise
	 * it submits first through ShareTextCallback, whose reply starts the upload.
	 */
	@Override
	public void onClick(View v) {
		if (videoInfo != null) {
			if (v.equals(thumbView)) {
				VideoPlayerActivity vpa = new VideoPlayerActivity();
				vpa.setVideoUri(Uri.parse(videoInfo.path));
				vpa.show(context, null);
			} else if (v.equals(sinaButton)) {
				shareToPlatform(1);
			} else if (v.equals(wechatButton)) {
				shareToPlatform(2);
			} else if (v.equals(facebookButton)) {
				shareToPlatform(3);
			} else if (v.equals(wechatMomentsButton)) {
				shareToPlatform(4);
			} else if (!TextUtils.isEmpty(videoUrl)) {
				onUploadRequested();
			} else {
				String shareText = getShareText();
				if (TextUtils.isEmpty(shareText)) {
					int id = ResourceUtil.getStringRes(context, "srec_share_a_video_clip");
					Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
					return;
				}

				Dialog dialog = ProgressDialogs.createDialog(context);
				dialog.show();
				
				ShareTextCallback ha = new ShareTextCallback(this, context, shareText);
				ha.setDialog(dialog);
				MilaLiaApi.submitVideo(videoInfo.path, shareText, 
						videoInfo.attData, ha);
			}
		}
	}
}
