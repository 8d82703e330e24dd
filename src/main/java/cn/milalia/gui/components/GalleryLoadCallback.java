/*
 * Takes loaded gallery data and, if it is a non-empty list, installs it as the gallery's items and
 * repopulates; a null or empty result leaves the gallery unchanged.
 */
package cn.milalia.gui.components;

import android.content.Context;

import cn.milalia.biz.ProgressDialogHandler;

import java.util.ArrayList;
import java.util.HashMap;

class GalleryLoadCallback extends ProgressDialogHandler {

	final SrecGallary gallery;
	
	GalleryLoadCallback(SrecGallary gallery, Context context) {
		super(context);
		this.gallery = gallery;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		ArrayList<HashMap<String, Object>> values = (ArrayList<HashMap<String, Object>>) data;
		if (values != null && values.size() > 0) {
			gallery.items = values;
			if (gallery.items.size() == 1) {
				// ArrayList.addAll copies the source first, so a one-entry list becomes two
				// identical entries.
				gallery.items.addAll(gallery.items);
			}
			gallery.populate();
		}
	}
}
