/*
 * Video list for one game. onCreate sets the window background, hands the game fields to a
 * VideoListAdapter on the pull-to-refresh view, and starts the first pull. setBackground and
 * setQuery must therefore be called before the page is created.
 */
package cn.milalia.gui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import cn.milalia.MilaLiaActivity;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.gui.components.PullToRefreshView;
import cn.milalia.gui.components.VideoListAdapter;

/**
 * 游戏的视频列表
 * 
 */
public class VideoListActivity extends MilaLiaActivity {
	
	private String gameName;
	private String iconUrl;
	private String gameUrl;
	private String gameId;
	/**
	 * Null means onCreate fills the window with a colour blended from two fixed values.
	 */
	private BitmapDrawable background;
	
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	public void setQuery(String gameName, String iconUrl, String gameUrl, String gameId) {
		this.gameName = gameName;
		this.iconUrl = iconUrl;
		this.gameUrl = gameUrl;
		this.gameId = gameId;
	}
	
	public BitmapDrawable getBackground() {
		return background;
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
		
		setContentViewLayoutResName("srec_game_video_list");
		PullToRefreshView ptrView = (PullToRefreshView) findViewByResName("ptrVideos");
		VideoListAdapter adapter = new VideoListAdapter(ptrView);
		// If setQuery was not called, the fields are still null and are passed to the adapter
		// unchanged.
		adapter.setGameInfo(gameName, iconUrl, gameUrl, gameId);
		ptrView.setAdapter(adapter);
		ptrView.performPulling(true);
	}
	
}
