/*
 * Screen for changing the account password. onCreate picks the window background and binds three
 * password fields. A tap on the change button validates them, shows a progress dialog and calls
 * MilaLiaApi.changePassword with a ChangePswCallback, which confirms success, returns a result map
 * and closes the screen. setBackground only takes effect if it is called before onCreate.
 */
package cn.milalia.gui;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.milalia.MilaLiaActivity;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.ProgressDialogs;

/**
 * 修改密码
 * 
 */
public class ChangePswActivity extends MilaLiaActivity implements View.OnClickListener {
	
	private View backView;
	private EditText oldPswEdit;
	private EditText newPswEdit;
	private EditText confirmPswEdit;
	private View changeView;
	
	/**
	 * Optional backdrop. When it is null, onCreate fills the window with a colour blended from two
	 * fixed ARGB values instead.
	 */
	private BitmapDrawable background;
	
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	@Override
	public void onClick(View v) {
		// Only backView and changeView register this listener, so any click that is not on
		// backView comes from the change button.
		if (v.equals(backView)) {
			finish();
		} else {
			// 提交修改
			String oldPsw = oldPswEdit.getText().toString().trim();
			if (oldPsw.length() <= 0) {
				int id = ResourceUtil.getStringRes(activity, "srec_old_psw_is_empty");
				Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
				return;
			}
			String newPsw = newPswEdit.getText().toString().trim();
			// The length is checked after trimming, so "  abc12 " counts as 5 characters and is
			// rejected.
			if (newPsw.length() < 6) {
				int id = ResourceUtil.getStringRes(activity, "srec_len_of_psw_must_longer_than_6");
				Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
				return;
			}
			String confirmPsw = confirmPswEdit.getText().toString().trim();
			if (newPsw.length() <= 0 || !newPsw.equals(confirmPsw)) {
				int id = ResourceUtil.getStringRes(activity, "srec_psw_not_be_conf");
				Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
				return;
			}
		
			Dialog loadingDialog = ProgressDialogs.createDialog(activity);
			loadingDialog.show();
			ProgressDialogHandler callback = new ChangePswCallback(this, activity);
			callback.setDialog(loadingDialog);
			MilaLiaApi.changePassword(oldPsw, newPsw, callback);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (background == null) {
			int lightGray = BitmapUtils.blendColor(0x1a000000, 0x00ffffff);
			Drawable back = new ColorDrawable(lightGray);
			activity.getWindow().setBackgroundDrawable(back);
		} else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		setContentViewLayoutResName("srec_change_password");
		
		backView = findViewByResName("llBack");
		backView.setOnClickListener(this);
		oldPswEdit = (EditText) findViewByResName("etOldPsw");
		UserPrefs userPrefs = UserPrefs.getInstance(activity);
		// With no stored password, the old-password row and its separator are hidden. The field is
		// also prefilled, so the non-empty check in onClick passes.
		if (TextUtils.isEmpty(userPrefs.getPassword())) {
			oldPswEdit.setText("unknwon");
			((View) oldPswEdit.getParent()).setVisibility(View.GONE);
			findViewByResName("vSep").setVisibility(View.GONE);
		}
		newPswEdit = (EditText) findViewByResName("etNewPsw");
		confirmPswEdit = (EditText) findViewByResName("etNewPswConf");
		changeView = findViewByResName("tvChange");
		changeView.setOnClickListener(this);
	}
	
}
