package cn.milalia.gui.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.milalia.biz.ProgressDialogHandler;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;

class UploadProgressCallback extends ProgressDialogHandler {
	
	final SharePanel panel;

	UploadProgressCallback(SharePanel panel, Context context) {
		super(context);
		this.panel = panel;
	}

	@Override
	public void updateProgress(int progress) {
		// Only progress that moves forward is applied and saved. The bar width is the screen width
		// minus 20dp, scaled by percent, and 100 or more fills the parent. For example, 1080
		// px - 40 px at 50% gives 520 px.
		if (panel.videoInfo.progress < progress) {
			panel.videoInfo.progress = progress;
			panel.videoInfo.addOrUpdate(panel.context);
			
			int width = ResourceUtil.getScreenWidth(panel.context)
					- ResourceUtil.dipToPx(panel.context, 20);
			ViewGroup.LayoutParams progressLP = panel.progressView.getLayoutParams();
			progressLP.width = progress >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : width * progress / 100;
			panel.progressView.setLayoutParams(progressLP);
		}
	}

	@Override
	public void onSuccess(Object data) {
		panel.uploading = false;
		panel.uploaded = true;
		// The saved record is removed once the upload has finished.
		panel.videoInfo.remove(panel.context);
		int id = ResourceUtil.getStringRes(panel.context, "srec_video_uploaded");
		panel.uploadText.setText(id);
		Toast.makeText(panel.context, id, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(Throwable t) {
		ErrorLogger.log(t);
		panel.onUploadError(t);
	}
	
}
