/*
 * List view that leaves touches above the gallery's bottom edge to the gallery while the first
 * row, the gallery, is showing. Elsewhere it intercepts as the base list does.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.view.MotionEvent;

class InterceptingListView extends ScrollableListView {
	
	final VideoListAdapter3 adapter;
	
	InterceptingListView(VideoListAdapter3 listAdapter, Context context) {
		super(context);
		adapter = listAdapter;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Example: first visible row 0, gallery bottom 300 px, touch at y 120 gives false; y 350
		// defers to the base class.
		boolean galleryEvent = getFirstVisiblePosition() == 0
				&& adapter.gallery != null
				&& ev.getY() < adapter.gallery.getBottom();
		return galleryEvent ? false : super.onInterceptTouchEvent(ev);
	}
}
