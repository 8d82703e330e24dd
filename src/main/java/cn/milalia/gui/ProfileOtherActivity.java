package cn.milalia.gui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import cn.milalia.MilaLiaActivity;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.gui.components.PullToRefreshView;
import cn.milalia.gui.components.VideoListAdapter2;

/**
 * 他人主页
 */
public class ProfileOtherActivity extends MilaLiaActivity {
	
	private BitmapDrawable background;
	private VideoListAdapter2 profileController;
	private String userId;
	
	private static ProfileOtherActivity instance;
	
	/**
	 * 设置背景图像
	 * @param background 背景图像
	 */
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	/**
	 * 设置用户ID
	 * @param userId 用户ID
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * 背景图像
	 * @return 当前设置的背景图像
	 */
	public BitmapDrawable getBackground() {
		return background;
	}
	
	@Override
	public void onCreate() {
		// Only one instance of this page is kept: an earlier one is finished before the new one
		// replaces the static reference.
		if(instance != null) {
			instance.finish();
		}
		instance = this;
		super.onCreate();
		
		if(background == null) {
			// No background image given: black at alpha 0x1a over white, i.e. an opaque light gray
			// window background.
			int color = 0x1a << 24;
			color = BitmapUtils.blendColor(color, 0xffffff);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		} else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		this.setContentViewLayoutResName("srec_profile_other");
		
		PullToRefreshView ptr = (PullToRefreshView) findViewByResName("ptrProfile");
		// The adapter must get the user ID before it is attached, so the first load targets this
		// user.
		profileController = new VideoListAdapter2(ptr);
		profileController.setUserId(userId);
		ptr.setAdapter(profileController);
		ptr.setPullEnabled(true);
		// Starts loading right away so the profile and videos show on first display.
		ptr.performPulling(true);
	}
	
	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
	}
	
}
