package cn.milalia.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Hosts one RefreshablePage: the page's header sits hidden above its scrolling body. A downward
 * drag while the page is scrolled to its top pulls the header into view; releasing it past its
 * full height holds it open and refreshes the page until stopPulling.
 */
public class PullToRefreshView extends ViewGroup {
	private RefreshablePage page;
	private View header;
	private View body;
	private int touchSlop;
	private boolean pullEnabled = true;
	private boolean dragging;
	private float downY;
	// how far the body is dragged down, in px
	private int pullOffset;
	private boolean refreshing;
	private boolean headerShown;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(RefreshablePage page) {
		this.page = page;
		// Views of any earlier page are removed first.
		removeAllViews();
		header = page.createHeaderView();
		body = (View) page.getScrollable();
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setPullEnabled(boolean enabled) {
		pullEnabled = enabled;
	}

	/**
	 * Refreshes the page from code, as a released pull would; with showHeader the header is held
	 * open meanwhile. Nothing happens while a refresh runs; returns whether a refresh started.
	 */
	public boolean performPulling(boolean showHeader) {
		// A second call during a refresh is ignored and returns false.
		if (page == null || refreshing) {
			return false;
		}
		refreshing = true;
		headerShown = showHeader;
		// Any drag in progress is dropped so layout uses the refreshing offset.
		dragging = false;
		pullOffset = 0;
		requestLayout();
		page.onRefresh();
		return true;
	}

	/**
	 * Closes the header and tells the page its refresh is over.
	 */
	public void stopPulling() {
		// This also runs when no refresh is active, and the page is still told onRefreshComplete.
		refreshing = false;
		headerShown = false;
		pullOffset = 0;
		requestLayout();
		if (page != null) {
			page.onRefreshComplete();
		}
	}

	public void resetPullState() {
		dragging = false;
		pullOffset = 0;
		requestLayout();
	}

	private int getHeaderHeight() {
		return header == null ? 0 : header.getMeasuredHeight();
	}

	private int getOffset() {
		if (refreshing) {
			// While refreshing, the drag distance is ignored: the header is either fully open or
			// hidden.
			return headerShown ? getHeaderHeight() : 0;
		}
		return pullOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (header != null) {
			// The header takes its own height (UNSPECIFIED), while the body fills the whole view.
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		if (body != null) {
			body.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = getOffset();
		if (header != null) {
			// The header ends where the body starts. With a header height of 120 and an offset of
			// 60, the header spans -60..60 and the body starts at 60.
			header.layout(0, offset - getHeaderHeight(), r - l, offset);
		}
		if (body != null) {
			// The body keeps its full height, so its bottom is pushed offset px below this view's
			// bottom.
			body.layout(0, offset, r - l, offset + b - t);
		}
	}

	private boolean canPull() {
		return page != null && pullEnabled && !refreshing;
	}

	/**
	 * Takes over the gesture once it moves down by more than the touch slop while the page is at
	 * its top.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move beyond the slop counts; upward moves stay with the body.
				if (ev.getY() - downY > touchSlop && page.isScrolledToTop()) {
					dragging = true;
				}
				break;
			default:
				break;
		}
		// Returning true takes the rest of the gesture from the body.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				// Claiming the down event makes later moves arrive here.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && ev.getY() - downY > touchSlop && page.isScrolledToTop()) {
					dragging = true;
				}
				if (dragging) {
					// the header moves at half the finger's speed
					pullOffset = Math.max(0, (int) (ev.getY() - downY) / 2);
					requestLayout();
					page.onPullProgress(getPullProgress());
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					// Only a release can refresh; a cancel never does, however far it pulled.
					// Exactly 100 is not enough.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && getPullProgress() > 100) {
						performPulling(true);
					} else {
						post(new RefreshRunnable(this));
					}
				}
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	/**
	 * Pull distance in percent of the header's height; above 100 a release refreshes.
	 */
	private int getPullProgress() {
		int headerHeight = getHeaderHeight();
		// With a 120 px header, an offset of 150 gives 125, which is enough to refresh. An
		// unmeasured header gives 0, so no release refreshes.
		return headerHeight <= 0 ? 0 : pullOffset * 100 / headerHeight;
	}

}
