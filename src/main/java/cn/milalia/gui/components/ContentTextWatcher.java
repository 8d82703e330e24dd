package cn.milalia.gui.components;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the text typed in the share panel's edit box in the video's record.
 */
class ContentTextWatcher implements TextWatcher {

	final SharePanel panel;

	ContentTextWatcher(SharePanel panel) {
		this.panel = panel;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit stores the box's whole text, so the record always matches the box.
		panel.videoInfo.text = s.toString();
	}

}
