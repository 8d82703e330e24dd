/*
 * Drives a two-panel screen for signing in and signing up. onCreate sets the window background
 * (the drawable given to setBackground, or a mixed color), loads the layout by resource name and
 * routes four clickable views to onClick. onClick either swaps which panel is visible or runs
 * signin or signup. Those check the trimmed input and show a toast and stop on bad input;
 * otherwise they show a progress dialog and call MilaLiaApi with a callback that carries the
 * dialog and an error message key.
 */
package cn.milalia.gui;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import cn.milalia.MilaLiaActivity;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.ProgressDialogs;

/**
 * 登录界面
 */
public class SigninActivity
		extends
			MilaLiaActivity
		implements
			OnClickListener {

	/**
	 * Set through setBackground and read only in onCreate, so it must be supplied before onCreate
	 * runs to replace the default color.
	 */
	private BitmapDrawable backgroundDrawable;
	/**
	 * The sign-in and sign-up panels share one layout; onClick hides one and shows the other.
	 */
	private View signinLayer;
	private EditText signinNick;
	private EditText signinPsw;
	private View goSignupView;
	private View signinButton;
	private View signupLayer;
	private View goSigninView;
	private EditText signupNick;
	private EditText signupPsw;
	private EditText signupPswConf;
	private View signupButton;
	
	/**
	 * 登录
	 */
	private void signin() {
		String nick = signinNick.getText().toString().trim();
		// An empty nick and an empty password both report the same sign-in failure message, giving
		// no hint which field was blank.
		if (nick.length() <= 0) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_signin_failed");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		String psw = signinPsw.getText().toString().trim();
		if (psw.length() <= 0) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_signin_failed");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog is shown before the request and handed to the callback along with the error
		// message resource name, so the callback holds both when MilaLiaApi answers.
		Dialog progressDialog = ProgressDialogs.createDialog(activity);
		progressDialog.show();
		
		ProgressDialogHandler callback = new SigninCallback(this, activity);
		callback.setDialog(progressDialog);
		callback.setErrorMessage("srec_signin_failed");
		MilaLiaApi.signin(nick, psw, callback);
	}
	
	/**
	 * 注册
	 */
	private void signup() {
		String nick = signupNick.getText().toString().trim();
		// Length is measured by ResourceUtil.getWordLength, not String.length, and must fall in 3
		// to 14 inclusive; for example 2 fails the first check and 15 fails the second.
		int nickLen = ResourceUtil.getWordLength(nick);
		if (nickLen < 3) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_len_of_nick_must_longer_than_2_char_or_3_word");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		if (nickLen > 14) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_len_of_nick_must_less_than_7_char_or_14_word");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String psw = signupPsw.getText().toString().trim();
		// The trimmed password needs at least 6 characters, so leading and trailing spaces do not
		// count toward it.
		if (psw.length() < 6) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_len_of_psw_must_longer_than_6");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String pswConf = signupPswConf.getText().toString().trim();
		// The trimmed confirmation must equal the trimmed password exactly, including case.
		if (psw.length() <= 0 || !psw.equals(pswConf)) {
			int id = ResourceUtil.getStringRes(activity, 
					"srec_psw_not_be_conf");
			Toast.makeText(activity,
					id, Toast.LENGTH_SHORT).show();
			return;
		}
		
		Dialog progressDialog = ProgressDialogs.createDialog(activity);
		progressDialog.show();
		
		ProgressDialogHandler callback = new SignupCallback(this, activity);
		callback.setDialog(progressDialog);
		callback.setErrorMessage("srec_signup_failed");
		MilaLiaApi.signup(nick, psw, callback);
	}
	
	public void setBackground(BitmapDrawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
	}
	
	@Override
	public void onClick(View v) {
		// Views are compared with the fields set in onCreate, and a click on any other view does
		// nothing.
		if (v.equals(goSignupView)) {
			signinLayer.setVisibility(View.GONE);
			signupLayer.setVisibility(View.VISIBLE);
		} else if (v.equals(signinButton)) {
			signin();
		} else if (v.equals(goSigninView)) {
			signupLayer.setVisibility(View.GONE);
			signinLayer.setVisibility(View.VISIBLE);
		} else if (v.equals(signupButton)) {
			signup();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (backgroundDrawable == null) {
			// With no drawable supplied, the window gets a solid color that BitmapUtils.mixColor
			// computes from these two fixed values.
			int color = BitmapUtils.mixColor(0x1A000000, 0xFFFFFF);
			ColorDrawable colorDrawable = new ColorDrawable(color);
			activity.getWindow().setBackgroundDrawable(colorDrawable);
		} else {
			activity.getWindow().setBackgroundDrawable(backgroundDrawable);
		}
		
		// The layout is set first so the views named below can be found in it.
		setContentViewLayoutResName("srec_signin");
		
		signinLayer = this.findViewByResName("llSigninLayer");
		signinNick = (EditText) this.findViewByResName("etSigninNick");
		signinPsw = (EditText) this.findViewByResName("etSigninPsw");
		goSignupView = this.findViewByResName("tvGoSignup");
		goSignupView.setOnClickListener(this);
		signinButton = this.findViewByResName("tvSignin");
		signinButton.setOnClickListener(this);
		
		signupLayer = this.findViewByResName("llSignupLayer");
		goSigninView = this.findViewByResName("llGoSignin");
		goSigninView.setOnClickListener(this);
		signupNick = (EditText) this.findViewByResName("etSignupNick");
		signupPsw = (EditText) this.findViewByResName("etSignupPsw");
		signupPswConf = (EditText) this.findViewByResName("etSignupPswConf");
		signupButton = this.findViewByResName("tvSignup");
		signupButton.setOnClickListener(this);
	}

}
