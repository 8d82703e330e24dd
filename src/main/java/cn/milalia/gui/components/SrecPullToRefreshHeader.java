/*
 * Builds a pull-to-refresh header: a 67 dp row holding an arrow, a hidden spinner, and status and
 * time lines, with a 1 dp separator below. setPullProgress turns the arrow and switches the text
 * as the pull grows, and showRefreshing swaps the arrow for the spinner. resetToPull brings the
 * arrow back and stamps the current time as the last update shown by the time line.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;

public class SrecPullToRefreshHeader extends LinearLayout {
	/**
	 * Set when the header is built or last reset, and formatted relative to now on each
	 * pull-progress change.
	 */
	private long lastUpdateTime;
	private ImageView arrowView;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView timeText;

	public SrecPullToRefreshHeader(Context context, AttributeSet attrs,
								   int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public SrecPullToRefreshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public SrecPullToRefreshHeader(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// Starting from construction time gives the first pull a time line even before any reset.
		lastUpdateTime = System.currentTimeMillis();
		
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(ResourceUtil.getDrawableRes(getContext(),
				"srec_prt_header_back"));
		
		LinearLayout header = new LinearLayout(context);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
													  LinearLayout.LayoutParams.WRAP_CONTENT,
													  ResourceUtil.dipToPx(context, 67));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		addView(header, params);
		
		View separator = new View(context);
		separator.setBackgroundColor(0xffeeeeee);
		addView(separator, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ResourceUtil.dipToPx(context, 1)));
		
		arrowView = new ImageView(context);
		arrowView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		arrowView.setImageResource(ResourceUtil.getDrawableRes(context,
				"srec_pull_to_refresh"));
		int iconSize = ResourceUtil.dipToPx(context, 40);
		params = new LinearLayout.LayoutParams(iconSize, iconSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		int margin = ResourceUtil.dipToPx(context, 10);
		params.leftMargin = margin;
		params.rightMargin = margin;
		header.addView(arrowView, params);
		
		progressBar = new ProgressBar(context);
		// Hidden until showRefreshing; it takes the same size and margins as the arrow so the swap
		// does not shift the text.
		progressBar.setVisibility(GONE);
		params = new LinearLayout.LayoutParams(iconSize, iconSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = margin;
		params.rightMargin = margin;
		header.addView(progressBar, params);
		
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		params = new LinearLayout.LayoutParams(
												  LinearLayout.LayoutParams.WRAP_CONTENT,
												  LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		header.addView(textLayout, params);
		
		statusText = new TextView(context);
		statusText.setSingleLine();
		statusText.setTextColor(0xffbac0c3);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		statusText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		textLayout.addView(statusText, params);
		
		timeText = new TextView(context);
		timeText.setSingleLine();
		timeText.setTextColor(0xffbac0c3);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		timeText.setText(MilaLiaApi.formatRelativeTime(lastUpdateTime));
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		textLayout.addView(timeText, params);
	}

	public void showRefreshing() {
		// The arrow and the spinner fill the same slot in the row, so only one is visible at a
		// time.
		arrowView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		statusText.setText(ResourceUtil.getStringRes(getContext(), "srec_refreshing"));
	}
	
	public void setPullProgress(int percent) {
		// Up to 50 percent the arrow stays unrotated. From 51 to 100 it turns (percent - 50) * 360
		// / 100 degrees, so 75 gives 90 and 100 gives 180. Beyond 100 it holds at 180 and the text
		// asks for release.
		if (percent <= 50) {
			arrowView.setRotation(0);
			statusText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
			timeText.setText(MilaLiaApi.formatRelativeTime(lastUpdateTime));
		} else if (percent <= 100) {
			// Integer math truncates, so 51 gives 3 degrees (360 / 100).
			arrowView.setRotation((percent - 50) * 360 / 100);
			statusText.setText(ResourceUtil.getStringRes(getContext(), "srec_pull_to_refresh"));
			timeText.setText(MilaLiaApi.formatRelativeTime(lastUpdateTime));
		} else {
			arrowView.setRotation(180);
			statusText.setText(ResourceUtil.getStringRes(getContext(), "srec_release_to_refresh"));
			timeText.setText(MilaLiaApi.formatRelativeTime(lastUpdateTime));
		}
	}

	public void resetToPull() {
		// The status text is left as it is; the next setPullProgress call rewrites it.
		arrowView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Recording the time here makes the next pull show how long ago this reset ran.
		lastUpdateTime = System.currentTimeMillis();
	}
	
}
