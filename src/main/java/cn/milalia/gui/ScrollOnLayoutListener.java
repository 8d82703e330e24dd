/*
 * One-shot layout listener. On the first global layout it removes itself from the player's view
 * tree observer, then scrolls svPage to the top.
 */
package cn.milalia.gui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final VideoDetailsPage owner;
	
	ScrollOnLayoutListener(VideoDetailsPage owner) {
		this.owner = owner;
	}
	
	@Override
	public void onGlobalLayout() {
		owner.iPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		ScrollView sv = (ScrollView) owner.findViewByResName("svPage");
		sv.fullScroll(ScrollView.FOCUS_UP);
	}
	
}
