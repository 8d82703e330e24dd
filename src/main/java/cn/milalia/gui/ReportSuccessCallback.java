/*
 * Request handler for a report on the video page. Success only shows the report confirmation toast
 * and changes no page state.
 */
package cn.milalia.gui;

import android.content.Context;
import android.widget.Toast;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ResourceUtil;

class ReportSuccessCallback extends ProgressDialogHandler {
	
	final VideoDetailsPage owner;
	
	ReportSuccessCallback(VideoDetailsPage owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(Object data) {
		int id = ResourceUtil.getStringRes(owner.activity, "srec_report_success");
		Toast.makeText(owner.activity, id, Toast.LENGTH_SHORT).show();
	}
	
}
