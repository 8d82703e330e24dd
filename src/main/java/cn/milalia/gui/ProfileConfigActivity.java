/*
 * Profile settings page for the signed-in user. onCreate fills the views from UserPrefs and
 * registers this object as their click listener; onClick routes each click to nickname saving,
 * avatar capture, password change, phone binding, bit-rate choice or sign-out. Server calls are
 * asynchronous, and the package-level callback classes write their results back into avatarView,
 * phoneText and resultType. resultType records the last kind of change (1 avatar, 2 nickname, 5
 * sign-out, or a value a child page reports through onResult). onFinish turns any non-zero value
 * into a result map for the page that opened this one.
 */
package cn.milalia.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.MilaLiaActivity;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareSdkWrapper;
import cn.milalia.biz.SmsSdkWrapper;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.AsyncImageView;
import cn.milalia.gui.components.ProgressDialogs;

import java.util.HashMap;

/**
 * 个人资料设置页
 */
public class ProfileConfigActivity extends MilaLiaActivity implements Handler.Callback,
		View.OnClickListener {
	
	/**
	 * Passed on to ChangePswActivity both from onClick and from PasswordChangeListener; when null,
	 * onCreate paints a flat blended color instead.
	 */
	BitmapDrawable background;
	
	private View backButton;
	/**
	 * Package-visible so AvatarRefreshCallback can reload the image after a successful avatar
	 * update.
	 */
	AsyncImageView avatarView;
	private EditText nicknameInput;
	private View saveButton;
	private View changePasswordButton;
	/**
	 * Package-visible so BindPhoneCallback can show the newly bound number; onResult also rewrites
	 * it.
	 */
	TextView phoneText;
	private View bitRateLayout;
	private TextView bitRateText;
	private View signOutButton;
	/**
	 * Camera/album chooser popup; it is hidden at the start of every onClick and shown again only
	 * by a click on the avatar.
	 */
	private View takePicLayout;
	private View takePicFromCamButton;
	private View takePicFromAlbButton;
	/**
	 * Bit-rate option popup, hidden the same way as takePicLayout and reopened only by a click on
	 * bitRateLayout.
	 */
	private View bitRateOptionsLayout;
	private View bitRateHdButton;
	private View bitRateSdButton;
	private View bitRateFluentButton;
	private View bitRateDefaultButton;
	
	/**
	 * 0 means nothing changed. It is written by AvatarRefreshCallback (1), NicknameSaveCallback
	 * (2), signOut (5) and onResult; only the value present when the page finishes is reported.
	 */
	int resultType;
	
	// 保存昵称
	private void saveNickname() {
		// 先检查昵称是否有变化
		HashMap<String, Object> user = UserPrefs.getInstance(activity).getSignInUser();
		// Stays null when no user is signed in, so any non-blank input then counts as a change.
		String oldNickname = null;
		if(user != null) {
			oldNickname = (String) user.get("nickname");
		}
		String newNickname = nicknameInput.getText().toString().trim();
		// Blank or whitespace-only input is never sent. The field is reset to the stored nickname
		// when there is one, and otherwise left alone.
		if(TextUtils.isEmpty(newNickname)) {
			// 不正确的昵称
			if(!TextUtils.isEmpty(oldNickname)) {
				nicknameInput.setText(oldNickname);
			}
			return;
		}
		// An unchanged nickname skips the server round trip and shows no message.
		if(newNickname.equals(oldNickname)) {
			return;
		}
		
		// 检查昵称长度是否达到要求
		int nickLength = ResourceUtil.getCharCount(newNickname);
		// Accepted counts run from 3 to 14 inclusive. A count of 2 shows the too-short toast and
		// 15 shows the too-long toast; neither sends anything.
		if(nickLength < 3) { // 昵称不符合长度
			int resId = ResourceUtil.getStringResId(activity, "srec_len_of_nick_must_longer_than_2_char_or_3_word");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			return;
		}
		if(nickLength > 14) {
			int resId = ResourceUtil.getStringResId(activity, "srec_len_of_nick_must_less_than_7_char_or_14_word");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 提交到服务器
		Dialog dialog = ProgressDialogs.createDialog(activity);
		dialog.show();
		ProgressDialogHandler handler = new NicknameSaveCallback(this, activity);
		handler.setDialog(dialog);
		MilaLiaApi.updateNickname(newNickname, handler);
	}
	
	/* 退出登录 */
	private void signOut() {
		// 判断用户有没有设置过密码，没有的话不给其退出
		if(UserPrefs.getInstance(activity).getPassword().isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			int resId = ResourceUtil.getStringResId(activity, "srec_password_is_needed");
			builder.setMessage(resId);
			resId = ResourceUtil.getStringResId(activity, "srec_yes");
			builder.setPositiveButton(resId, new PasswordChangeListener(this));
			builder.setCancelable(false);
			builder.show();
			return;
		}
		
		// 禁用ShareRecApi接口
		MilaLiaApi.setEnabled(false);
		
		// 清除用户信息
		try {
			// Clearing preferences and removing each third-party account share one try block, so a
			// failure in either is only logged and the page still finishes with resultType 5. A
			// null platform list skips the account loop.
			UserPrefs.getInstance(activity).clear();
			// 清除所有第三方的OAuth信息
			ShareSdkWrapper ssw = new ShareSdkWrapper(activity);
			ShareSdkWrapper.PlatformWrapper[] platforms = ssw.getPlatformList();
			if(platforms != null) {
				for(ShareSdkWrapper.PlatformWrapper p : platforms) {
					p.removeAccount();
				}
			}
		} catch(Throwable t) {
			ErrorLogger.logError(t);
		}
		// 5 makes onFinish report signout=true along with changed=true.
		resultType = 5;
		finish();
	}
	
	// 绑定手机
	private void bindPhone() {
		// 打开验证码页面
	    try {
	    	// The wrapper and both handlers declare reflective exceptions in their constructors.
	    	// Any throwable here, including a missing SMS library, is logged and shown as the
	    	// srec_can_not_find_smssdk toast instead of opening the page.
	    	SmsSdkWrapper.RegisterPageWrapper regPageWrapper
	    			= new SmsSdkWrapper.RegisterPageWrapper();
	    	// PhoneVerifyCallback stops the code from being sent for an already registered number;
	    	// SmsSendListener binds the number once verification reports success.
	    	regPageWrapper.setSendMessageHandler(new PhoneVerifyCallback(this));
	    	regPageWrapper.setRegisterCallback(new SmsSendListener(this));
			regPageWrapper.show(activity);
	    } catch(Throwable t) {
	    	ErrorLogger.logError(t);
	    	int resId = ResourceUtil.getStringResId(activity, "srec_can_not_find_smssdk");
	    	Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * 设置背景图像
	 * @param background 背景图像
	 */
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// An arg1 of 1 carries the picked image path in obj and starts the upload under a shown
		// progress dialog that is passed to AvatarUploadCallback. Any other arg1 only shows the
		// srec_take_pic_failed toast. Both cases return false.
		if(msg.arg1 == 1) {
			String imgPath = (String) msg.obj;
			Dialog dialog = ProgressDialogs.createDialog(activity);
			dialog.show();
			AvatarUploadCallback callback = new AvatarUploadCallback(this, activity, dialog);
			MilaLiaApi.uploadAvatar(imgPath, callback);
		} else {
			// 提示失败
			int resId = ResourceUtil.getStringResId(activity, "srec_take_pic_failed");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Both popups are hidden before dispatch, so any click closes them. This includes the
		// popup backgrounds and cancel buttons, which have no branch below; the avatar and
		// bit-rate rows then reopen their own popup.
		takePicLayout.setVisibility(View.GONE);
		bitRateOptionsLayout.setVisibility(View.GONE);
		
		if(v.equals(backButton)) {
			// 返回上一页
			finish();
		} else if(v.equals(avatarView)) { // 修改头像
			// 拍摄头像
			takePicLayout.setVisibility(View.VISIBLE);
		} else if(v.equals(saveButton)) {
			// 保存昵称
			saveNickname();
		} else if(v.equals(changePasswordButton)) {
			// 修改密码(跳转到修改密码页)
			ChangePswActivity changePsw = new ChangePswActivity();
			changePsw.setBackground(background);
			changePsw.showForResult(activity, null, this);
		} else if(v.equals(phoneText)) {
			// 绑定手机
			bindPhone();
		} else if(v.equals(bitRateLayout)) {
			// 修改清晰度
			bitRateOptionsLayout.setVisibility(View.VISIBLE);
		} else if(v.equals(signOutButton)) {
			// 退出登录
			signOut();
		} else if(v.equals(takePicFromCamButton)) {
			// 使用相机
			PhotoCropActivity pca = new PhotoCropActivity();
			// Both photo sources request a 180 by 180 result and register this object as the
			// result callback.
			pca.setTargetSize(180, 180);
			pca.setResultCallback(this);
			pca.startCapture(v.getContext());
		} else if(v.equals(takePicFromAlbButton)) {
			// 从相册中选择图片
			PhotoCropActivity pca = new PhotoCropActivity();
			pca.setTargetSize(180, 180);
			pca.setResultCallback(this);
			pca.startPick(v.getContext());
		}else if(v.equals(bitRateHdButton)) {
			// Each preset copies the tapped option's label into bitRateText and stores its value.
			// These three numbers must match the ones onCreate compares against, or the page shows
			// the default label the next time it opens.
			bitRateText.setText(((TextView)v).getText());
			UserPrefs.getInstance(activity).setEncoderBitRate(1572864);
		} else if(v.equals(bitRateSdButton)) {
			bitRateText.setText(((TextView)v).getText());
			UserPrefs.getInstance(activity).setEncoderBitRate(614400);
		} else if(v.equals(bitRateFluentButton)) {
			bitRateText.setText(((TextView)v).getText());
			UserPrefs.getInstance(activity).setEncoderBitRate(307200);
		} else if(v.equals(bitRateDefaultButton)) {
			bitRateText.setText(((TextView)v).getText());
			// The default option stores whatever getEncoderDefaultBitRate returns. If that equals
			// one of the three preset values, onCreate later shows that preset's label instead of
			// the default label.
			int defaultBitRate = UserPrefs.getInstance(activity).getEncoderDefaultBitRate();
			UserPrefs.getInstance(activity).setEncoderBitRate(defaultBitRate);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Without a given background, the window gets 0x1A000000 (black at alpha 0x1a) blended
		// with 0xffffff through BitmapUtils.blendColor.
		if(background == null) {
			int color = 0x1a << 24;
			color = BitmapUtils.blendColor(color, 0xffffff);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		} else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		setContentViewLayoutResName("srec_profile_config");
		
		// 加载界面数据
		HashMap<String, Object> user = UserPrefs.getInstance(activity).getSignInUser();
		
		backButton = findViewByResName("llBack");
		backButton.setOnClickListener(this);
		
		avatarView = (AsyncImageView) findViewByResName("aivAvatar");
		// A 52dp box with a 26dp rounding radius, exactly half its side, is what gives the round
		// shape.
		int size = ResourceUtil.dipToPx(activity, 52);
		avatarView.getLayoutParams().width = size;
		avatarView.getLayoutParams().height = size;
		size = ResourceUtil.dipToPx(activity, 26);
		avatarView.setRound(size); // 头像形状为圆形
		int defImgResId = ResourceUtil.getDrawableResId(activity, "srec_default_user_icon");
		// Like the nickname and phone reads below, this uses the signed-in user map with no null
		// check, so onCreate needs a user to be signed in.
		avatarView.loadImage((String) user.get("avatar"), defImgResId);
		avatarView.setOnClickListener(this);
		
		nicknameInput = (EditText) findViewByResName("etNickname");
		nicknameInput.setText((String) user.get("nickname"));
		saveButton = findViewByResName("tvSave");
		saveButton.setOnClickListener(this);
		
		changePasswordButton = findViewByResName("tvChangePsw");
		changePasswordButton.setOnClickListener(this);
		
		phoneText = (TextView) findViewByResName("tvBinePhone");
		String phone = (String) user.get("phone");
		// An empty or missing phone shows the plain bind prompt. Otherwise srec_bine_phone_x is
		// formatted with the number, the same text BindPhoneCallback and onResult produce.
		if(TextUtils.isEmpty(phone)) {
			phoneText.setText(ResourceUtil.getStringResId(activity, "srec_bine_phone"));
		} else {
			int resId = ResourceUtil.getStringResId(activity, "srec_bine_phone_x");
			String f = activity.getString(resId, phone);
			phoneText.setText(f);
		}
		phoneText.setOnClickListener(this);
		
		bitRateLayout = findViewByResName("llBitRate");
		bitRateLayout.setOnClickListener(this);
		bitRateText = (TextView) findViewByResName("tvBitRate");
		int bitRate = UserPrefs.getInstance(activity).getEncoderBitRate();
		// Only exact matches pick the HD, SD or fluent label; any other stored value shows the
		// default label.
		if(bitRate == 1572864){
			bitRateText.setText(ResourceUtil.getStringResId(activity, "srec_hd"));
		} else if (bitRate == 614400) {
			bitRateText.setText(ResourceUtil.getStringResId(activity, "srec_sd"));
		} else if (bitRate == 307200) {
			bitRateText.setText(ResourceUtil.getStringResId(activity, "srec_fluent"));
		}else {
			bitRateText.setText(ResourceUtil.getStringResId(activity, "srec_default"));
		}
		
		signOutButton = findViewByResName("tvSignout");
		signOutButton.setOnClickListener(this);
		
		takePicLayout = findViewByResName("llProfileTakePic");
		// The popup layouts listen for clicks themselves, so a tap on their background reaches
		// onClick and closes them.
		takePicLayout.setOnClickListener(this);
		takePicFromCamButton = findViewByResName("tvProfileTakePicFromCam");
		takePicFromCamButton.setOnClickListener(this);
		takePicFromAlbButton = findViewByResName("tvProfileTakePicFromAlb");
		takePicFromAlbButton.setOnClickListener(this);
		// This cancel button has no branch in onClick; the hide at the start of onClick is all it
		// does.
		findViewByResName("tvProfileTakePicCancel").setOnClickListener(this);
		
		bitRateOptionsLayout = findViewByResName("llChangeBitRate");
		bitRateOptionsLayout.setOnClickListener(this);
		bitRateHdButton = findViewByResName("tvBitRateHD");
		bitRateHdButton.setOnClickListener(this);
		bitRateSdButton = findViewByResName("tvBitRateSD");
		bitRateSdButton.setOnClickListener(this);
		bitRateFluentButton = findViewByResName("tvBitRateFluent");
		bitRateFluentButton.setOnClickListener(this);
		bitRateDefaultButton  = findViewByResName("tvBitRateDefault");
		bitRateDefaultButton.setOnClickListener(this);
		// Same as the avatar popup's cancel button: the click only closes the bit-rate popup.
		findViewByResName("tvBitRateCancel").setOnClickListener(this);

	}

	@Override
	public boolean onFinish() {
		// With resultType 0 no result is set. For example, resultType 2 gives changed=true and
		// signout=false, and 5 gives changed=true and signout=true.
		if(resultType != 0){
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("changed", true);
			result.put("signout", resultType == 5); // 是否注销了帐号
			setResult(result);
		}
		return super.onFinish();
	}
	
	@Override
	public void onResult(HashMap<String, Object> params) {
		// A child page reports its kind of change under type, and that value replaces resultType.
		// Type 4 also refreshes phoneText from the stored user, as onCreate does. Params without
		// type change nothing.
		if(params != null && params.containsKey("type")) {
			resultType = (Integer) params.get("type");
			if(resultType == 4) {
				HashMap<String, Object> user = UserPrefs.getInstance(activity).getSignInUser();
				String phone = (String) user.get("phone");
				if(TextUtils.isEmpty(phone)) {
					phoneText.setText(ResourceUtil.getStringResId(activity, "srec_bine_phone"));
				} else {
					int resId = ResourceUtil.getStringResId(activity, "srec_bine_phone_x");
					String f = activity.getString(resId, phone);
					phoneText.setText(f);
				}
			}
		}
	}
	
}
