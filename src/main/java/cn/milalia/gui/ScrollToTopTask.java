/*
 * Runnable that scrolls the page's svPage scroll view to its top edge each time it runs.
 */
package cn.milalia.gui;

import android.widget.ScrollView;

class ScrollToTopTask implements Runnable {
	
	final VideoDetailsPage owner;
	
	ScrollToTopTask(VideoDetailsPage owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		ScrollView sv = (ScrollView) owner.findViewByResName("svPage");
		sv.fullScroll(ScrollView.FOCUS_UP);
	}
	
}
