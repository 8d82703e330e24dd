/*
 * Builds progress dialogs from resources looked up by name and sets their message text.
 */
package cn.milalia.gui.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.milalia.framework.utils.ResourceUtil;

public class ProgressDialogs {

	public static final Dialog createDialog(Context context) {
		Dialog dialog = null;
		int dialogStyleId = ResourceUtil.getStyleRes(context, "srec_common_dialog");

		// Returns null when the srec_common_dialog style is not found. If only the layout is
		// missing, the dialog is returned without content.
		if (dialogStyleId > 0) {
			dialog = new Dialog(context, dialogStyleId);
			int layoutId = ResourceUtil.getLayoutRes(context, "srec_progress_dialog");

			if (layoutId > 0) {
				dialog.setContentView(layoutId);
			}
		}
		return dialog;
	}

	public static final void setMessage(Dialog dlg, String message) {
		int messageViewId = ResourceUtil.getIdRes(dlg.getContext(), "tvProgress");
		// The dialog's content must hold a TextView with the tvProgress id; when that id is not
		// found, the message is not set.
		if (messageViewId > 0) {
			TextView tvProgress = (TextView) dlg.findViewById(messageViewId);
			tvProgress.setText(message);
		}
	}
	
}
