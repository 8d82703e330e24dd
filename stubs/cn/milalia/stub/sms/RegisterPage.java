// Stand-in for the SMS verification SDK's phone-number page; see SmsService.java. A
// dialog built in code: country code, phone and "send" (tags "country", "phone", "send"), then the
// code and "submit" (tags "code", "submit"); "status" shows how it went. A right code closes it and
// reports EVENT_CODE_CHECKED / RESULT_COMPLETE with {"country", "phone"}.
package cn.milalia.stub.sms;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class RegisterPage implements View.OnClickListener {
	private OnSendMessageHandler sendMessageHandler;
	private EventHandler callback;
	private Dialog dialog;
	private EditText country;
	private EditText phone;
	private EditText code;
	private Button send;
	private Button submit;
	private TextView status;
	private String sentCountry;
	private String sentPhone;

	public void setOnSendMessageHandler(OnSendMessageHandler handler) {
		sendMessageHandler = handler;
	}

	public void setRegisterCallback(EventHandler callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		dialog = new Dialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		country = addEdit(layout, "country", "86");
		phone = addEdit(layout, "phone", "");
		send = addButton(layout, "send", "Send code");
		code = addEdit(layout, "code", "");
		submit = addButton(layout, "submit", "Submit");
		submit.setEnabled(false);
		status = new TextView(dialog.getContext());
		status.setTag("status");
		layout.addView(status);

		dialog.setContentView(layout);
		dialog.show();
	}

	private EditText addEdit(LinearLayout layout, String tag, String text) {
		EditText edit = new EditText(layout.getContext());
		edit.setTag(tag);
		edit.setHint(tag);
		edit.setText(text);
		layout.addView(edit);
		return edit;
	}

	private Button addButton(LinearLayout layout, String tag, String text) {
		Button button = new Button(layout.getContext());
		button.setTag(tag);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
		return button;
	}

	public void onClick(View v) {
		if (v == send) {
			final String c = country.getText().toString().trim();
			final String p = phone.getText().toString().trim();
			if (TextUtils.isEmpty(c) || TextUtils.isEmpty(p)) {
				status.setText("country and phone are needed");
				return;
			}
			send.setEnabled(false);
			final Handler ui = new Handler(Looper.getMainLooper());
			new Thread() {
				public void run() {
					final boolean stop = sendMessageHandler != null
							&& sendMessageHandler.onSendMessage(c, p);
					if (!stop) {
						SmsService.sendCode(c, p);
					}
					ui.post(new Runnable() {
						public void run() {
							onSent(c, p, !stop);
						}
					});
				}
			}.start();
		} else if (v == submit) {
			if (SmsService.checkCode(sentCountry, sentPhone, code.getText().toString().trim())) {
				dialog.dismiss();
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("country", sentCountry);
				data.put("phone", sentPhone);
				if (callback != null) {
					callback.afterEvent(SmsService.EVENT_CODE_CHECKED, SmsService.RESULT_COMPLETE, data);
				}
			} else {
				status.setText("wrong code");
			}
		}
	}

	private void onSent(String c, String p, boolean sent) {
		send.setEnabled(true);
		if (sent) {
			sentCountry = c;
			sentPhone = p;
			submit.setEnabled(true);
			status.setText("code sent");
		} else {
			status.setText("code not sent");
		}
	}

}
