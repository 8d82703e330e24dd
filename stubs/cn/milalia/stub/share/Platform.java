// Stand-in for a share SDK platform; see ShareService.java. share() stands in for the
// platform's own share screen: a dialog showing the post, whose "share" button signs the user in
// (the first time) and hands the post to the platform, and whose "cancel" button cancels.
package cn.milalia.stub.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class Platform {
	public static final int ACTION_SHARE = 9;

	private final Context context;
	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
		db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * With SSO enabled the platform's client app would sign the user in; this stand-in signs in
	 * the same way either way.
	 */
	public void SSOSetting(boolean disabled) {
	}

	public void removeAccount(boolean removeCookie) {
		db.removeAccount();
	}

	/**
	 * A post needs a text or a title, and its image file, if it names one, must exist.
	 */
	public void share(final ShareParams params) {
		String text = (String) params.get("text");
		String title = (String) params.get("title");
		String imagePath = (String) params.get("imagePath");
		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(title)) {
			onError(new IllegalArgumentException("nothing to share"));
			return;
		}
		if (!TextUtils.isEmpty(imagePath) && !new File(imagePath).exists()) {
			onError(new IllegalArgumentException("image not found: " + imagePath));
			return;
		}

		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					complete();
				} else if (listener != null) {
					listener.onCancel(Platform.this, ACTION_SHARE);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(name);
		builder.setMessage(TextUtils.isEmpty(text) ? title : text);
		builder.setPositiveButton("Share", buttons);
		builder.setNegativeButton("Cancel", buttons);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel(Platform.this, ACTION_SHARE);
				}
			}
		});
		builder.show();
	}

	private void complete() {
		if (!db.isValid()) {
			db.putAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", UUID.randomUUID().toString());
		res.put("userid", db.getUserId());
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}

	private void onError(Throwable t) {
		if (listener != null) {
			listener.onError(this, ACTION_SHARE, t);
		}
	}

	/**
	 * The post: "title", "text", "titleUrl", "url", "siteUrl", "imagePath", "imageUrl",
	 * "shareType".
	 */
	public static class ShareParams {
		private final HashMap<String, Object> params;

		public ShareParams(HashMap<String, Object> params) {
			this.params = new HashMap<String, Object>(params);
		}

		public Object get(String key) {
			return params.get(key);
		}

	}

}
