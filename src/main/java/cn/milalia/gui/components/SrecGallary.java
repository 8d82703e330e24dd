/*
 * Stays hidden until populate fills it with one AsyncImageView per item map, with each image
 * tagged with its map. A GestureDetector receives every touch. A horizontal fling of more than 120
 * pixels steps back or forward with its own animation pair and stops the timer. The end of that
 * fling animation restores the automatic slide-left pair and restarts flipping. Taps open the
 * current slide's url, and while tracking is enabled each slide reached through showNext is
 * reported.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Banner flipper that loads slides from MilaLiaApi, flips every 3 seconds, and switches on swipes
 * and opens a slide's url on tap.
 */
public class SrecGallary extends ViewFlipper implements GestureDetector.OnGestureListener, Animation.AnimationListener {
	private GestureDetector gestureDetector;
	/**
	 * slideInFromRight and slideOutToLeft form the automatic pair; slideOutToLeft has no listener,
	 * so timed flips never reach onAnimationEnd.
	 */
	private Animation slideInFromRight;
	private Animation slideOutToLeft;
	private Animation slideInFromLeft;
	private Animation slideOutToRight;
	/**
	 * These duplicate the automatic animations but are kept separate so that only the fling
	 * out-animation carries the end listener.
	 */
	private Animation flingInFromRight;
	private Animation flingOutToLeft;
	/**
	 * Banner maps keyed by img, url and bannerid; the list must be filled before populate, which
	 * reads its size.
	 */
	ArrayList<HashMap<String, Object>> items;
	private boolean trackingEnabled;
	
	public SrecGallary(Context context) {
		super(context);
		initView(context);
	}
	
	public SrecGallary(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setVisibility(GONE);
		gestureDetector = new GestureDetector(context, this);
		
		slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												  1.0f,
												  Animation.RELATIVE_TO_SELF,
											 	  0.0f,
											 	  Animation.RELATIVE_TO_SELF,
												  0.0f,
												  Animation.RELATIVE_TO_SELF,
												  0.0f);
		slideInFromRight.setDuration(500);
		
		slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												-1.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f);
		slideOutToLeft.setDuration(500);
		
		slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												 -1.0f,
												 Animation.RELATIVE_TO_SELF,
												 0.0f,
												 Animation.RELATIVE_TO_SELF,
												 0.0f,
												 Animation.RELATIVE_TO_SELF,
												 0.0f);
		slideInFromLeft.setDuration(500);
		
		slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												 0.0f,
												 Animation.RELATIVE_TO_SELF,
												 1.0f,
												 Animation.RELATIVE_TO_SELF,
												 0.0f,
												 Animation.RELATIVE_TO_SELF,
												 0.0f);
		slideOutToRight.setDuration(500);
		slideOutToRight.setAnimationListener(this);
		
		flingInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												  1.0f,
												  Animation.RELATIVE_TO_SELF,
												  0.0f,
												  Animation.RELATIVE_TO_SELF,
												  0.0f,
												  Animation.RELATIVE_TO_SELF,
												  0.0f);
		flingInFromRight.setDuration(500);
		
		flingOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												-1.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f);
		flingOutToLeft.setDuration(500);
		flingOutToLeft.setAnimationListener(this);
		
		loadBanners();
	}
	
	private void loadBanners() {
		GalleryLoadCallback callback = new GalleryLoadCallback(this, getContext());
		// Requests banners for portrait (1) or landscape (2); the context must be a
		// MilaLiaUIShell or the cast fails.
		MilaLiaApi.getBanners(((MilaLiaUIShell) getContext())
				.getDisplayInfo().getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 1 : 2, callback);
	}

	final void populate() {
		setVisibility(VISIBLE);
		setFlipInterval(3000);
		setInAnimation(slideInFromRight);
		setOutAnimation(slideOutToLeft);
		int width;
		int height;
		// Portrait slides keep a 640:360 ratio of the full width, so 1080 px gives 607 px high.
		// Landscape uses the width minus 10 dp at 960:320 plus 5 dp: if dipToPx gives 2 px per dp,
		// 1920 px becomes 1900 by 643.
		if (((MilaLiaUIShell) getContext()).getDisplayInfo().getOrientation()
				== Configuration.ORIENTATION_PORTRAIT) {
			width = getWidth();
			height = (width * 360) / 640;
		} else {
			width = getWidth() - ResourceUtil.dipToPx(getContext(), 10);
			height = (width * 320) / 960 + ResourceUtil.dipToPx(getContext(), 5);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		
		int totalItems = items.size();
		for (int i = 0; i < totalItems; i++) {
			AsyncImageView imageView = new AsyncImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			HashMap<String, Object> item = items.get(i);
			imageView.setTag(item);
			imageView.loadImage((String) item.get("img"), 0);
			addView(imageView, params);
		}
		
		// The first slide is reported here, since no showNext precedes it.
		startFlipping();
		reportCurrentBanner();
	}
	
	private void reportCurrentBanner() {
		// Does nothing unless enableTracking was called, and any failure reading the bannerid tag
		// is only logged.
		if (trackingEnabled) {
			try {
				MilaLiaApi.onSlideShown((String) ((HashMap<?, ?>) getCurrentView().getTag()).get("bannerid"), null);
			} catch (Throwable t) {
				ErrorLogger.log(t);
			}
		}
	}
	
	public void enableTracking() {
		trackingEnabled = true;
	}
	
	public void disableTracking() {
		trackingEnabled = false;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Restores the automatic pair after a fling animation and restarts the timer that the
		// fling stopped.
		setInAnimation(null);
		setOutAnimation(null);
		startFlipping();
		setInAnimation(slideInFromRight);
		setOutAnimation(slideOutToLeft);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A right swipe past 120 px goes back and a left swipe goes forward; for example, a drag
		// from x 300 to 100 gives -200 and shows the next slide. Smaller movements are not
		// consumed.
		if (e2.getX() - e1.getX() > 120) {
			setInAnimation(slideInFromLeft);
			setOutAnimation(slideOutToRight);
			showPrevious();
			// Flipping stays stopped until the out-animation ends and onAnimationEnd restarts it.
			stopFlipping();
			return true;
		} else if(e2.getX() - e1.getX() < -120) {
			setInAnimation(flingInFromRight);
			setOutAnimation(flingOutToLeft);
			showNext();
			stopFlipping();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try {
			View feed = getCurrentView();
			// A missing tag, a null url or no activity for the intent all end in the catch, and
			// the click is reported only after startActivity returns.
			HashMap<?, ?> data = (HashMap<?, ?>) feed.getTag();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse((String) data.get("url")));
			feed.getContext().startActivity(intent);
			MilaLiaApi.onSlideClicked((String) data.get("bannerid"), null);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so this view keeps receiving the rest of each gesture, even though
		// onDown returns false.
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	@Override
	public void showNext() {
		// This also runs for timed flips and forward flings; showPrevious is not overridden, so
		// backward moves are not reported.
		super.showNext();
		reportCurrentBanner();
	}
	
}
