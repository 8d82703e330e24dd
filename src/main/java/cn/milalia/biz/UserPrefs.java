package cn.milalia.biz;

import android.content.Context;
import android.content.SharedPreferences;

import cn.milalia.framework.utils.JsonFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's stored settings: device id, tokens, the signed-in user, encoder settings and the
 * videos being uploaded. Maps and lists are stored as JSON.
 */
public class UserPrefs {

	private static final String NAME = "milalia_prefs";

	private static UserPrefs instance;

	private final Context context;
	private final SharedPreferences prefs;

	private UserPrefs(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application context. A different application context replaces it, compared
	 * by identity. The given context is used when getApplicationContext returns null.
	 */
	public static synchronized UserPrefs getInstance(Context context) {
		Context app = context.getApplicationContext() == null ? context
				: context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new UserPrefs(app);
		}
		return instance;
	}

	private String getString(String key) {
		return prefs.getString(key, null);
	}

	private void putString(String key, String value) {
		// apply writes to disk in the background; reads through these prefs see the new value at
		// once.
		prefs.edit().putString(key, value).apply();
	}

	private HashMap<String, Object> getMap(String key) {
		String json = getString(key);
		if (json == null) {
			return null;
		}
		return new JsonFormatter().fromJson(json);
	}

	private void putMap(String key, HashMap<String, Object> map) {
		// A null map stores null, which SharedPreferences treats as removing the key.
		putString(key, map == null ? null : new JsonFormatter().toJson(map));
	}

	public String getDuid() {
		return getString("duid");
	}

	public void setDuid(String duid) {
		putString("duid", duid);
	}

	public String getToken() {
		return getString("token");
	}

	public void setToken(String token) {
		putString("token", token);
	}

	public String getUserid() {
		return getString("userid");
	}

	public void setUserid(String userid) {
		putString("userid", userid);
	}

	public String getNickname() {
		return getString("nickname");
	}

	public void setNickname(String nickname) {
		putString("nickname", nickname);
	}

	/** "" when no password is stored. */
	public String getPassword() {
		// Unlike the other strings, the default is "" rather than null.
		return prefs.getString("password", "");
	}

	public void setPassword(String password) {
		putString("password", password);
	}

	public String getAuthToken() {
		return getString("authtoken");
	}

	public void setAuthToken(String authToken) {
		putString("authtoken", authToken);
	}

	/** The signed-in user as the server sent it, or null. */
	public HashMap<String, Object> getSignInUser() {
		return getMap("signInUser");
	}

	public void setSignInUser(HashMap<String, Object> user) {
		putMap("signInUser", user);
	}

	/** The encoder settings the server chose for this device, or null. */
	public HashMap<String, Object> getEncoderConfig() {
		return getMap("encoderConfig");
	}

	public void setEncoderConfig(HashMap<String, Object> config) {
		putMap("encoderConfig", config);
	}

	/** The bit rate the user chose; 0 when none. */
	public int getEncoderBitRate() {
		return prefs.getInt("encoderBitRate", 0);
	}

	public void setEncoderBitRate(int bitRate) {
		prefs.edit().putInt("encoderBitRate", bitRate).apply();
	}

	/** The bit rate the recorder worked out for the device; 0 when none. */
	public int getEncoderDefaultBitRate() {
		return prefs.getInt("encoderDefaultBitRate", 0);
	}

	public void setEncoderDefaultBitRate(int bitRate) {
		prefs.edit().putInt("encoderDefaultBitRate", bitRate).apply();
	}

	/**
	 * The videos being uploaded (VideoInfo's records), never null. JSON gives back small numbers
	 * as Integer, so "createAt" is turned back into a Long and "progress" into an Integer.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getUploading() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> stored = getMap("uploading");
		// Returns an empty list when nothing is stored or "list" is not a list.
		if (stored == null || !(stored.get("list") instanceof ArrayList)) {
			return list;
		}
		for (Object item : (ArrayList<Object>) stored.get("list")) {
			HashMap<String, Object> video = (HashMap<String, Object>) item;
			Object createAt = video.get("createAt");
			if (createAt instanceof Number) {
				// Only the copy returned is converted; the stored JSON changes only on
				// setUploading.
				video.put("createAt", ((Number) createAt).longValue());
			}
			Object progress = video.get("progress");
			if (progress instanceof Number) {
				video.put("progress", ((Number) progress).intValue());
			}
			list.add(video);
		}
		return list;
	}

	public void setUploading(ArrayList<HashMap<String, Object>> list) {
		HashMap<String, Object> stored = new HashMap<String, Object>();
		// Wrapped under "list" because only maps are stored.
		stored.put("list", list);
		putMap("uploading", stored);
	}

	/** Signs out: forgets the user; the device id, token and encoder settings stay. */
	public void clear() {
		// One editor and one apply, so all five keys go together.
		prefs.edit().remove("userid").remove("nickname").remove("password").remove("authtoken")
				.remove("signInUser").apply();
	}

}
