/*
 * Connects a filter panel to a GameVideoList. The settings button shows the panel, and any other
 * tap closes it, choosing a sort mode when the tap was on one of the four filter options. A
 * changed mode reaches the list through loadData, and setVisibility resumes or pauses the list.
 * All views are found once by resource name in the constructor, and each uses this object as its
 * click listener.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.View;

import cn.milalia.framework.utils.ResourceUtil;

public class VideoFilterController implements View.OnClickListener {
	
	private View settingButton;

	private GameVideoList videoList;

	/**
	 * Sort mode 1 to 4 as mapped in onClick. It starts at 1 and reaches the list only through
	 * loadData.
	 */
	private int filterMode;

	private View filterLayer;

	private View closeFilter;

	private View filterNewest;

	private View filterPlay;

	private View filterLike;

	private View filterAll;

	public VideoFilterController(View view) {
		Context context = view.getContext();
		this.filterMode = 1;
		this.settingButton = view.findViewById(ResourceUtil.getIdRes(context,
				"vVideoCenterSetting"));
		this.settingButton.setOnClickListener(this);
		this.videoList = (GameVideoList) view.findViewById(ResourceUtil.getIdRes(
				context, "lvVideoCenterList"));
		this.filterLayer = view.findViewById(ResourceUtil.getIdRes(context,
				"llFilterLayer"));
		this.filterLayer.setOnClickListener(this);
		this.closeFilter = view.findViewById(ResourceUtil.getIdRes(context,
				"ivCloseFilter"));
		this.closeFilter.setOnClickListener(this);
		this.filterNewest = view.findViewById(ResourceUtil.getIdRes(context,
				"tvFilterNewest"));
		this.filterNewest.setOnClickListener(this);
		this.filterPlay = view.findViewById(ResourceUtil.getIdRes(context,
				"tvFilterPlay"));
		this.filterPlay.setOnClickListener(this);
		this.filterLike = view.findViewById(ResourceUtil.getIdRes(context,
				"tvFilterLike"));
		this.filterLike.setOnClickListener(this);
		this.filterAll = view.findViewById(ResourceUtil.getIdRes(context,
				"tvFilterAll"));
		this.filterAll.setOnClickListener(this);
	}

	public void loadData() {
		this.videoList.setSortMode(this.filterMode);
	}

	/**
	 * Only View.VISIBLE resumes the list; any other value pauses it.
	 */
	public void setVisibility(int state) {
		if (state == View.VISIBLE) {
			this.videoList.resume();
		} else {
			this.videoList.pause();
		}
	}

	public void onClick(View view) {

		if (view.equals(settingButton)) {
			filterLayer.setVisibility(View.VISIBLE);
		} else {
			// Taps on the panel itself or on the close icon hide it without changing the mode, so
			// nothing reloads. Example: mode 1 and a tap on tvFilterLike gives mode 3 and calls
			// loadData.
			filterLayer.setVisibility(View.GONE);
			int oldFilterMode = filterMode;

			if (view.equals(this.filterNewest)) {
				filterMode = 1;
			} else if (view.equals(this.filterPlay)) {
				filterMode = 2;
			} else if (view.equals(this.filterLike)) {
				filterMode = 3;
			} else if (view.equals(this.filterAll)) {
				filterMode = 4;
			}

			if (filterMode != oldFilterMode) {
				loadData();
			}
		}
	}
}
