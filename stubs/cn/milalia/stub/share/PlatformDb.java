// Stand-in for the share SDK's per-platform account store; see ShareService.java. The
// account a platform got when the user first shared through it stays in the app's preferences
// until removeAccount.
package cn.milalia.stub.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PlatformDb {
	private final SharedPreferences prefs;

	PlatformDb(Context context, String platform) {
		prefs = context.getSharedPreferences("share_" + platform, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return prefs.getString("userid", null);
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(getUserId()) && !TextUtils.isEmpty(getToken());
	}

	void putAccount(String userId, String token) {
		prefs.edit().putString("userid", userId).putString("token", token).commit();
	}

	void removeAccount() {
		prefs.edit().clear().commit();
	}

}
