/*
 * Main window with share, video and profile tabs. onCreate sets the window background and builds
 * the layout at once if a user id is stored. Otherwise it signs in with the stored nickname and
 * password, and InitCallback or onResult later build the layout or close the window. initLayout
 * binds the views and calls switchTab, which shows one panel and creates that panel's controller
 * only on its first visit, tracked by the ready flags that reset clears. buildBackground must run
 * before onCreate; enableShare works before or after initLayout.
 */
package cn.milalia.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.milalia.MilaLiaActivity;
import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.ProgressDialogs;
import cn.milalia.gui.components.SharePanel;
import cn.milalia.gui.components.SrecMyProfileView;
import cn.milalia.gui.components.VideoFilterController;

import java.util.HashMap;

/**
 * 主页窗口：分享、视频、我的信息三个标签页
 * 
 */
public class MainActivity extends MilaLiaActivity implements View.OnClickListener {
	
	// tab类型
	private int tab;
	// 当前tab
	private int currentTab;
	
	/**
	 * Package-visible so InitCallback can pass the same backdrop to SigninActivity. Null means a
	 * blended colour fill.
	 */
	BitmapDrawable background;
	
	// tab对应视图
	private View shareView;
	private View videoCenterView;
	private SrecMyProfileView profileView;
	
	// 分享按钮
	private FrameLayout shareTab;
	// 选中的tab
	private View selectedTab;
	
	private boolean shareShown;
	
	/**
	 * 设置默认tab
	 * 
	 * @param tab
	 */
	public void setTab(int tab) {
		this.tab = tab;
	}
	
	public BitmapDrawable getBackground() {
		return background;
	}

    private FrameLayout playTab;
    private FrameLayout infoTab;
	private ImageView closeButton;
	
	/**
	 * Lazy-initialisation flags, one per tab. reset clears them so the next visit rebuilds the
	 * controller or pulls the profile again.
	 */
	private boolean shareReady;
	private boolean profileReady;
	private SharePanel shareController;

    private VideoFilterController videoController;
	private boolean videoReady;

    /**
     * 设置自定义背景
     * 
     * @param context
     * @param background
     */
    public void buildBackground(Context context, Bitmap background) {
    	if (background == null || background.isRecycled()) {
    		return;
    	}
    	
    	try {
    		int[] shot = {background.getWidth(), background.getHeight()};
    		int[] display = ResourceUtil.getScreenSize(MilaLiaApi.getContext());
    		int left = 0, top = 0, right = 0, bottom = 0;
    		// Crops the shot evenly on both sides to the screen's aspect ratio. Example: a
    		// 1080x1920 screen and a 1080x2400 shot give 1080*2400 > 1920*1080 and diff 518400, so
    		// 518400/1080/2 = 240 pixels come off the top and the bottom, leaving 1080x1920.
    		if (display[0] * shot[1] > display[1] * shot[0]) {
    			int diff = shot[1] * display[0] - shot[0] * display[1];
    			top = diff / display[0] / 2;
    			bottom = diff / display[0] / 2;
    		} else {
    			int diff = shot[0] * display[1] - shot[1] * display[0];
    			left = diff / display[1] / 2;
    			right = diff / display[1] / 2;
    		}
    		Bitmap cut = BitmapUtils.crop(background, left, top, right, bottom);
    		// A blank crop leaves the previous background untouched. Otherwise a translucent black
    		// layer is drawn over the blurred copy before it becomes the window backdrop.
    		if (!BitmapUtils.isBlankBitmap(cut)) {
    			Bitmap blur = BitmapUtils.blur(cut, 10, 4);
        		Canvas canvas = new Canvas(blur);
        		canvas.drawColor(0x1a000000);
        		this.background = new BitmapDrawable(context.getResources(), blur);
    		}
    	} catch (Throwable t) {
    		ErrorLogger.logError(t);
    		// Any failure drops the backdrop, so onCreate falls back to the colour fill.
    		this.background = null;
    	}
    }
    
    /**
     * Called after initLayout, this shows the tab at once. Called before it, only the flag is
     * recorded for initLayout to read.
     */
    public void enableShare() {
    	shareShown = true;
    	if (shareTab != null) {
    		shareTab.setVisibility(View.VISIBLE);
    	}
    }
    
    public void switchTab(int which) {
		// Repeating the current tab is a no-op. tab defaults to 0, which matches the initial
		// currentTab, so switchTab(0) changes nothing and selects no tab.
		if (currentTab == which) {
			// do nothing
		} else {
			if (selectedTab != null) {
				selectedTab.setSelected(false);
			}
			currentTab = which;
			tab = which;
			// This needs initLayout to have bound the three panels. Tabs 1 and 3 hide the video
			// filter bar if it exists. Tab 2 creates it and loads its data on the first visit
			// only.
			switch (which) {
			case 3:
				// 切到“我的信息”
				shareView.setVisibility(View.GONE);
				videoCenterView.setVisibility(View.GONE);
				profileView.setVisibility(View.VISIBLE);
				selectedTab = infoTab;
				if (!profileReady) {
					profileView.performPulling(true);
					profileReady = true;
				}
				if (videoController != null) {
					videoController.setVisibility(View.GONE);
				}
				break;
			
			case 1:
				// 切到“分享列表”
				shareView.setVisibility(View.VISIBLE);
				videoCenterView.setVisibility(View.GONE);
				profileView.setVisibility(View.GONE);
				selectedTab = shareTab;
				if (!shareReady) {
					shareController = new SharePanel(shareView);
					shareReady = true;
				}
				if (videoController != null) {
					videoController.setVisibility(View.GONE);
				}
				break;
				
			case 2:
                // 切到“视频中心”
                shareView.setVisibility(View.GONE);
                videoCenterView.setVisibility(View.VISIBLE);
                profileView.setVisibility(View.GONE);
                selectedTab = playTab;
                if (!videoReady) {
                    videoController = new VideoFilterController(videoCenterView);
                    videoController.loadData();
                    videoReady = true;
                }
                videoController.setVisibility(View.VISIBLE);
                break;
            default:
                break;
			}
			if (selectedTab != null) {
				selectedTab.setSelected(true);
			}
		}
    }
    
    /**
     * Clearing currentTab makes the next switchTab act even for the same tab. The cleared flags
     * make it rebuild the share panel and the video controller, and pull the profile again.
     */
    public void reset() {
    	currentTab = 0;
    	shareReady = false;
        videoReady = false;
    	profileReady = false;
    }
    
    @Override
    public void onClick(View v) {
		if (v.equals(shareTab)) {
			switchTab(1);
		} else if (v.equals(playTab)) {
            switchTab(2);
        } else if (v.equals(infoTab)) {
			switchTab(3);
		} else if (v.equals(closeButton)) {
			finish();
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
        
        UserPrefs userPrefs = UserPrefs.getInstance(activity);
		// A stored user id skips sign-in. Without one, the stored nickname and password are sent
		// as they are, even if empty.
		if (!TextUtils.isEmpty(userPrefs.getUserid())) {
			// 免登录
			initLayout();
			return;
		}
		
		loadingDialog = ProgressDialogs.createDialog(activity);
		loadingDialog.show();
		ProgressDialogHandler callback = new InitCallback(this, activity);
		callback.setDialog(loadingDialog);
		MilaLiaApi.signin(userPrefs.getNickname(), userPrefs.getPassword(), callback);
	}
    
    private Dialog loadingDialog;
    
    @Override
    public boolean onFinish() {
    	// The share panel is cleaned up and the profile refreshed before the base finish logic
    	// runs.
    	if (shareController != null) {
    		shareController.cleanup();
    	}
    	if (profileView != null) {
    		profileView.refresh();
    	}
    	return super.onFinish();
    }
    
    final void initLayout() {
    	// Landscape uses a separate layout; both layouts must contain every view name looked up
    	// below.
    	if (getPageOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
    		setContentViewLayoutResName("srec_main_2_land");
    	} else {
    		setContentViewLayoutResName("srec_main_2");
    	}
    	shareView = findViewByResName("llShare");
        videoCenterView = findViewByResName("rlVideoCenter");
    	profileView = (SrecMyProfileView) findViewByResName("lvProfile");
    	
    	shareTab = (FrameLayout) findViewByResName("flShare");
    	shareTab.setOnClickListener(this);
        playTab = (FrameLayout) findViewByResName("flPlay");
        playTab.setOnClickListener(this);
    	infoTab = (FrameLayout) findViewByResName("flInfo");
    	infoTab.setOnClickListener(this);
    	closeButton = (ImageView) findViewByResName("ivClose");
    	closeButton.setOnClickListener(this);
    	
    	if (!shareShown) {
    		shareTab.setVisibility(View.GONE);
    	}
    	
    	switchTab(tab);
    }
    
	@Override
	public void onResult(HashMap<String, Object> res) {
		// String.valueOf lets status be a number or a string. A value of 200 rebuilds the layout;
		// anything else, including a null map, closes the window.
		if (res != null && "200".equals(String.valueOf(res.get("status")))) {
			initLayout();
		} else {
			finish();
		}
	}

}
