/*
 * Handler.Callback that turns a message's arg1 into UI steps. arg1 1 dismisses the dialog and
 * calls onSuccess with msg.obj and then onFinish. arg1 0 dismisses the dialog and calls onError.
 * arg1 2 updates the progress text from an Integer obj. onSuccess and onFinish are empty hooks for
 * subclasses. handleMessage always returns false.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.JsonFormatter;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.ProgressDialogs;

import java.util.HashMap;

public class ProgressDialogHandler implements Handler.Callback {
	
	private Context context;
	private Dialog dialog;
	
	// 失败时显示的字符串资源名
	private String errorMessage;
	
	// 进度
	private int progress;
	
	// 显示进度
	private boolean progressShown;
	
	public ProgressDialogHandler(Context context) {
		this.context = context;
	}
	
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public void updateProgress(int value) {
		// Only a change of value is applied. For example, the text becomes "45%", and only when a
		// dialog is set and progressShown is true.
		if (progress != value) {
			progress = value;
			if (dialog != null && progressShown) {
				ProgressDialogs.setMessage(dialog, progress + "%");
			}
		}
	}
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	public void onSuccess(Object result) {}
	
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	public void onError(Throwable throwable) {
		ErrorLogger.error(throwable);
		try {
			JsonFormatter formatter = new JsonFormatter();
			// The exception message is parsed as JSON. A message like {"description":"x"} shows a
			// toast "x". An empty description falls back to errorMessage, and a non-JSON or null
			// message throws and is handled by the catch below.
			HashMap<?, ?> errorInfo = formatter.fromJson(throwable.getMessage());
			String description = (String) errorInfo.get("description");
			if (!TextUtils.isEmpty(description)) {
				Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(errorMessage)) {
					// The default name is written into the field, so it stays in place for later
					// errors.
					errorMessage = "srec_operation_failed";
				}
				int resourceId = ResourceUtil.getStringRes(context, errorMessage);
				Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
			}
			// onFinish runs on both the success path and the fallback path of this method, while
			// onSuccess does not.
			onFinish();
		} catch (Throwable t) {
			if (TextUtils.isEmpty(errorMessage)) {
				errorMessage = "srec_operation_failed";
			}
			int resourceId = ResourceUtil.getStringRes(context, errorMessage);
			Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
			onFinish();
		}
	}
	
	public void onFinish() {}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			dismissDialog();
			onSuccess(msg.obj);
			onFinish();
		} else if (msg.arg1 == 0) {
			dismissDialog();
			onError((Throwable) msg.obj);
		} else if (msg.arg1 == 2) {
			// obj must be an Integer. A null obj fails when it is unboxed.
			updateProgress((Integer) msg.obj);
		}
		
		return false;
	}

}
