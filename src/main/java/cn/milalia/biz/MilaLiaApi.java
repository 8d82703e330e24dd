/*
 * Talks to a video-recording backend. It obtains a device id (duid) and an access token, caches
 * both in UserPrefs, and reuses them for every later request. Each server call goes through post,
 * encodeBody and sendRequest; sendRequest decrypts the reply with decodeResponse and checks it
 * with parseResponse, which returns the map only when its status is 200 and otherwise throws a
 * Throwable carrying JSON. readResponse turns an HTTP response into the bResp/status map that
 * sendRequest inspects. The public callback-style methods each start a named task object, and
 * tasks report back through dispatchResult. init must run first, because appContext feeds every
 * preference, device-info and resource lookup.
 */
package cn.milalia.biz;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.milalia.framework.utils.CryptoUtil;
import cn.milalia.framework.utils.DeviceInfo;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.JsonFormatter;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.framework.network.HttpClient;
import cn.milalia.framework.network.HttpRequest;
import cn.milalia.framework.network.HttpResponseCallback;
import cn.milalia.framework.network.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class MilaLiaApi {

	/**
	 * When true, dispatchResult also logs each error through android.util.Log. Only enableDebug
	 * sets it.
	 */
	private static boolean debugEnabled;
	/**
	 * These endpoint roots are replaced by init when the milalia.server system property is set, so
	 * URLs must be built after init to pick up the override.
	 */
	private static String IMAGE_UPLOAD_URL = "http://image.recorder.example/upload";
	private static String AVATAR_UPLOAD_URL = "http://avatar.recorder.example/upload";
	private static String BASE_URL = "http://api.recorder.example";
	/**
	 * Only stored and read back by setEnabled and isEnabled in this class.
	 */
	private static boolean enabled;

	/**
	 * Each URL helper appends its path to BASE_URL at call time, so a server override applied by
	 * init is seen by every later request.
	 */
	private static String duidUrl() {
		return BASE_URL + "/duid";
	}

	@SneakyThrows
	static synchronized String getDuid() throws IOException {
		UserPrefs userPrefs = UserPrefs.getInstance(appContext);
		String duid = userPrefs.getDuid();
		if (TextUtils.isEmpty(duid)) {
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("appkey", appKey);

			DeviceInfo devInfo = DeviceInfo.getInstance(appContext);
			req.put("apppkg", devInfo.getPackageName());
			req.put("appver", devInfo.getAppVersion());
			req.put("sdkver", 5);
			req.put("plat", 1);
			req.put("network", devInfo.getNetworkType());

			HashMap<String, Object> deviceinfo = new HashMap<String, Object>();
			// Unlike the fields below, adsid and androidid are stored as returned, without the
			// empty-string default.
			deviceinfo.put("adsid", devInfo.getAdvertisingId());

			String imei = devInfo.getImei();
			deviceinfo.put("imei", TextUtils.isEmpty(imei) ? "" : imei);// 同时需要默认为空

			String serialno = devInfo.getSerialNo();
			deviceinfo.put("serialno", TextUtils.isEmpty(serialno) ? "" : serialno);

			String mac = devInfo.getMacAddress();
			deviceinfo.put("mac", TextUtils.isEmpty(mac) ? "" : mac);

			String model = devInfo.getModel();
			deviceinfo.put("model", TextUtils.isEmpty(model) ? "" : model);

			String factory = devInfo.getManufacturer();
			deviceinfo.put("factory", TextUtils.isEmpty(factory) ? "" : factory);

			String carrier = devInfo.getCarrier();
			deviceinfo.put("carrier", TextUtils.isEmpty(carrier) ? "" : carrier);

			String screenSize = devInfo.getScreenSize();
			deviceinfo.put("screensize", TextUtils.isEmpty(screenSize) ? "" : screenSize);

			String sysver = devInfo.getOSVersion();
			deviceinfo.put("sysver", TextUtils.isEmpty(sysver) ? "" : sysver);

			deviceinfo.put("androidid", devInfo.getAndroidId());

			req.put("deviceinfo", deviceinfo);

			String url = duidUrl();
			HashMap<String, Object> resp = post(url, req, "YOUR_BOOTSTRAP_KEY", null, false);
			// A reply with no result map makes the get on the next line fail.
			HashMap<String, Object> result = (HashMap<String, Object>) resp.get("result");
			duid = (String) result.get("duid");
			if (!TextUtils.isEmpty(duid)) {
				userPrefs.setDuid(duid);
			} else {
				JsonFormatter formatter = new JsonFormatter();
				throw new Throwable(formatter.toJson(resp));
			}
		}
		return duid;
	}

	private static String tokenUrl() {
		return BASE_URL + "/token";
	}

	/**
	 * Uses the same cache-or-fetch pattern as getDuid, but needs a duid first, so it registers the
	 * device if required. When readResponse sees HTTP 402 it clears the stored token, so the next
	 * call here fetches a fresh one. It shares the class monitor with getDuid, so the nested
	 * getDuid call simply re-enters the lock.
	 */
	@SneakyThrows
	static synchronized String getToken() {
		UserPrefs userPrefs = UserPrefs.getInstance(appContext);
		String token = userPrefs.getToken();
		if (TextUtils.isEmpty(token)) {
			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("appkey", appKey);
			String duid = getDuid();
			req.put("duid", duid);
			String url = tokenUrl();
			HashMap<String, Object> resp = post(url, req, "YOUR_BOOTSTRAP_KEY", null, false);
			HashMap<String, Object> result = (HashMap<String, Object>) resp.get("result");
			token = (String) result.get("token");
			if (!TextUtils.isEmpty(token)) {
				userPrefs.setToken(token);
			} else {
				JsonFormatter formatter = new JsonFormatter();
				throw new Throwable(formatter.toJson(resp));
			}
		}
		return token;
	}

	static String loginUrl() {
		return BASE_URL + "/user/login/v2";
	}

	static String signupUrl() {
		return BASE_URL + "/signup";
	}

	static String avatarUploadUrl() {
		return AVATAR_UPLOAD_URL;
	}

	private static String submitVideoUrl() {
		return BASE_URL + "/video/submit";
	}

	private static String polyvUrl() {
		return BASE_URL + "/polyv/getPolyv";
	}

	/**
	 * Regular requests, unlike the bootstrap ones, use the duid as the encryption seed and send
	 * the token as a header. The result map is returned with its values cast to String unchecked.
	 */
	static HashMap<String, String> getPolyvConfig() throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", appKey);
		String duid = getDuid();
		req.put("duid", duid);
		String url = polyvUrl();
		String token = getToken();
		HashMap<String, Object> resp = post(url, req, duid, token, false);
		return (HashMap<String, String>) resp.get("result");
	}

	static String recordEventUrl() {
		return BASE_URL + "/event/record";
	}

	static String downloadAppUrl() {
		return BASE_URL + "/event/downloadapp";
	}

	static String installEventUrl() {
		return BASE_URL + "/event/install";
	}

	static String snsShareUrl() {
		return BASE_URL + "/event/snsshare";
	}

	private static String graphicsCardUrl() {
		return BASE_URL + "/graphics/card/support";
	}

	private static String appInfoUrl() {
		return BASE_URL + "/app/info";
	}

	static String videoDetailUrl() {
		return BASE_URL + "/video/detail";
	}

	static String playEventUrl() {
		return BASE_URL + "/event/play";
	}

	static String commentsUrl() {
		return BASE_URL + "/video/comments";
	}

	static String likeUrl() {
		return BASE_URL + "/video/like";
	}

	static String followUrl() {
		return BASE_URL + "/user/follow";
	}

	static String commentUrl() {
		return BASE_URL + "/video/comment";
	}

	static String warningUrl() {
		return BASE_URL + "/video/warning";
	}

	static String appVideosUrl() {
		return BASE_URL + "/app/videos";
	}

	static String userVideosUrl() {
		return BASE_URL + "/user/videos";
	}

	static String userInfoUrl() {
		return BASE_URL + "/user/baseinfo";
	}

	static String nicknameUrl() {
		return BASE_URL + "/user/nickname";
	}

	static String avatarUrl() {
		return BASE_URL + "/user/avatar";
	}

	static String unfollowUrl() {
		return BASE_URL + "/user/unfollow";
	}

	static String changePasswordUrl() {
		return BASE_URL + "/user/changepassword";
	}

	static String bindPhoneUrl() {
		return BASE_URL + "/user/bindphone";
	}

	static String bannerUrl() {
		return BASE_URL + "/app/banner";
	}

	private static String checkPhoneUrl() {
		return BASE_URL + "/user/checkphone";

	}

	static String slideViewUrl() {
		return BASE_URL + "/event/slide/view";

	}

	static String slideClickUrl() {
		return BASE_URL + "/event/slide/click";
	}

	private static String polyvInfoUpdateUrl() {
		return BASE_URL + "/video/polyvinfo/update";
	}

	/**
	 * Set to the application context by init and null until then. Every preference, device-info
	 * and resource lookup in this class reads it.
	 */
	static Context appContext;

	public static Context getContext() {
		return appContext;
	}

	/**
	 * Looks up a localized string named srec_error_desc_ followed by the status, e.g. 403 gives
	 * srec_error_desc_403. It returns null when no such resource exists (id not above 0) or the
	 * lookup throws, so callers may store a null description.
	 */
	private static String getErrorDescription(int status) {
		try {
			String descriptionKey = "srec_error_desc_" + status;
			int _id = ResourceUtil.getStringRes(appContext, descriptionKey);
			if (_id > 0) {
				return appContext.getString(_id);
			}
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
		return null;
	}

	/**
	 * Posts a form whose Final-Length header holds the full file size, along with the writeToken
	 * header. Title, desc and ext are added only when non-empty. The returned vid is whatever
	 * LocationVidCallback put into the result map, so it is null if the callback stored none.
	 */
	static String uploadVideoFile(String url, long totalLen, String writeToken, String title,
			String desc, String ext) {
		ArrayList<NameValuePair<String>> reqHeaders = new ArrayList<NameValuePair<String>>();
		reqHeaders.add(new NameValuePair<String>("Final-Length", String.valueOf(totalLen)));
		reqHeaders.add(new NameValuePair<String>("writeToken", writeToken));

		ArrayList<NameValuePair<String>> reqParames = new ArrayList<NameValuePair<String>>();
		if (!TextUtils.isEmpty(title)) {
			reqParames.add(new NameValuePair<String>("title", title));
		}
		if (!TextUtils.isEmpty(desc)) {
			reqParames.add(new NameValuePair<String>("desc", desc));
		}
		if (!TextUtils.isEmpty(ext)) {
			reqParames.add(new NameValuePair<String>("ext", ext));
		}
		HttpClient httpClient = new HttpClient();
		HashMap<String, Object> result = new HashMap<String, Object>();
		HttpResponseCallback callback = new LocationVidCallback(result, url);
		httpClient.postForm(url, reqParames, null, reqHeaders, null, callback);
		return (String) result.get("vid");
	}

	/**
	 * Serializes the request to JSON and encrypts it with a key derived from duid. When gzip is
	 * set it then compresses the ciphertext, so the receiver must gunzip before decrypting. The
	 * hash header is computed over these final bytes.
	 */
	@SneakyThrows
	private static byte[] encodeBody(HashMap<String, Object> req, String duid, boolean gzip)
			throws UnsupportedEncodingException {
		JsonFormatter formatter = new JsonFormatter();
		String json = formatter.toJson(req);
		ErrorLogger.debugMessage("data before encode: " + json.length() + " chars");
		byte[] data = CryptoUtil.encrypt(CryptoUtil.deriveKey(duid), json);
		if (gzip) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
			gzipStream.write(data);
			gzipStream.flush();
			// The stream is closed before toByteArray so that the gzip trailer is part of the
			// returned bytes.
			gzipStream.close();
			data = byteStream.toByteArray();
		}
		return data;
	}

	/**
	 * Builds the headers for every encrypted post: the app key, the token, a hash of the exact
	 * body bytes, a fixed client version and the platform value. A missing token becomes an empty
	 * string, so the token header is always present. The authtoken header appears only after
	 * sign-in has stored one.
	 */
	static ArrayList<NameValuePair<String>> buildHeaders(byte[] data, String token) {
		ArrayList<NameValuePair<String>> headers = new ArrayList<NameValuePair<String>>();
		headers.add(new NameValuePair<String>("appkey", appKey));
		if (TextUtils.isEmpty(token)) {
			token = "";
		}
		headers.add(new NameValuePair<String>("token", token));
		headers.add(new NameValuePair<String>("hash", CryptoUtil.hash(data)));
		headers.add(new NameValuePair<String>("recver", "1.0.4"));
		headers.add(new NameValuePair<String>("recplat", platform));
		String authToken = UserPrefs.getInstance(appContext).getAuthToken();
		if (!TextUtils.isEmpty(authToken)) {
			headers.add(new NameValuePair<String>("authtoken", authToken));
		}
		return headers;
	}

	@SneakyThrows
	private static HashMap<String, Object> sendRequest(String url, String duid, String token,
			byte[] data) throws IOException {

		HttpRequest req = new HttpRequest();
		req.setBody(data);

		ArrayList<NameValuePair<String>> headers = buildHeaders(data, token);

		HashMap<String, Object> res = new HashMap<String, Object>();
		HttpClient httpClient = new HttpClient();
		httpClient.postBytes(url, headers, req, new RetryResponseCallback(data, httpClient, url, req, res));

		if (res != null && res.size() > 0) {
			byte[] bResp = (byte[]) res.get("bResp");
			if (bResp != null && bResp.length > 0) {
				String strResp = decodeResponse(bResp, duid);
				ErrorLogger.debugMessage("resp: " + strResp.length() + " chars");
				return parseResponse(strResp);
			}

			JsonFormatter formatter = new JsonFormatter();
			String json = formatter.toJson(res);
			throw new Throwable(json);
		}
		throw new Throwable("Response is empty");
	}

	/**
	 * Decrypts with the same seed used for the request, which for the bootstrap calls is the fixed
	 * key string. It then decodes the bytes as UTF-8 and treats an empty string as failure.
	 */
	private static String decodeResponse(byte[] data, String duid) throws Throwable {
		data = CryptoUtil.decrypt(CryptoUtil.deriveKey(duid), data);
		String strResp = new String(data, "utf-8");
		if (!TextUtils.isEmpty(strResp)) {
			return strResp;
		}
		throw new Throwable("Response is empty");
	}

	/**
	 * Returns the parsed map only when status is an Integer equal to 200. For example, status 401
	 * adds a description (possibly null) and throws the map's JSON; checkPhoneRegistered inspects
	 * that message. A missing or non-Integer status throws the raw text, and a null or empty map
	 * throws Response is empty.
	 */
	static HashMap<String, Object> parseResponse(String resp) throws Throwable {
		JsonFormatter formatter = new JsonFormatter();
		HashMap<String, Object> res = formatter.fromJson(resp);
		if (res != null && res.size() > 0) {
			Object oStatus = res.get("status");
			if (oStatus != null && oStatus instanceof Integer) {
				int status = (Integer) oStatus;
				if (status == 200) {
					return res;
				}

				String errorDescription = getErrorDescription(status);
				res.put("description", errorDescription);
				String errorJson = formatter.toJson(res);
				throw new Throwable(errorJson);
			}

			throw new Throwable(resp);
		}
		throw new Throwable("Response is empty");
	}

	/**
	 * Reads the duration and dimensions of the local file with MediaMetadataRetriever, then posts
	 * the video record linked to vid. Each params entry becomes one {key, value} object in
	 * attdata, and a null params map sends an empty list.
	 */
	static HashMap<String, Object> submitVideoInfo(String videoPath, String name,
			HashMap<String, String> params, String vid) throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", appKey);

		String duid = getDuid();
		req.put("duid", duid);
		req.put("plat", 1);
		req.put("title", name);

		MediaMetadataRetriever r = new MediaMetadataRetriever();
		r.setDataSource(videoPath);

		String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		long actualDuration = 0;
		try {
			actualDuration = ResourceUtil.parseLong(duration);
		} catch (Throwable t) {
		}
		// The duration is in milliseconds and is sent in whole seconds, e.g. 125400 becomes 125.
		// It stays 0 when parsing fails.
		req.put("length", actualDuration / 1000);

		String userid = UserPrefs.getInstance(appContext).getUserid();
		req.put("userid", userid);
		String videoWidth = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String videoHeight = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		// The retriever is released only after both dimensions have been extracted.
		r.release();
		int width = ResourceUtil.parseInt(videoWidth);
		int height = ResourceUtil.parseInt(videoHeight);
		int screenType = 1;
		// screenType stays 1 only when width exceeds height, so 1920×1080 gives 1 while 1080×1920
		// or a square 720×720 gives 2.
		if (width <= height) {
			screenType = 2;
		}
		req.put("screenType", screenType);

		req.put("mainvid", vid);

		ArrayList<HashMap<String, Object>> attdata = new ArrayList<HashMap<String, Object>>();
		if (params != null) {
			Set<Map.Entry<String, String>> entrySet = params.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> next = iterator.next();
				HashMap<String, Object> attParam = new HashMap<String, Object>();
				attParam.put("key", next.getKey());
				attParam.put("value", next.getValue());
				attdata.add(attParam);
			}
		}
		req.put("attdata", attdata);
		String url = submitVideoUrl();
		String token = getToken();
		HashMap<String, Object> resp = post(url, req, duid, token, false);

		return (HashMap<String, Object>) resp.get("result");
	}

	/**
	 * The reply is discarded, so only a thrown failure signals a problem.
	 */
	static void updatePolyvInfo(String videoid, String mainvid) throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", appKey);

		String duid = getDuid();
		req.put("duid", duid);

		req.put("videoid", videoid);
		req.put("mainvid", mainvid);

		String url = polyvInfoUpdateUrl();
		String token = getToken();
		post(url, req, duid, token, false);
	}

	/**
	 * This is the common path for every encrypted call. It writes plat=1 into the caller's map,
	 * overwriting any earlier value, then encodes the map with duid as the encryption seed and
	 * sends it.
	 */
	static HashMap<String, Object> post(String url, HashMap<String, Object> req, String duid,
			String token, boolean gzip) throws IOException {
		ErrorLogger.debugMessage("               url: " + url);
		req.put("plat", 1);
		byte[] data = encodeBody(req, duid, gzip);
		return sendRequest(url, duid, token, data);
	}

	/**
	 * On HTTP 200 it reads the whole body into bResp in 64 KB chunks until read reports no more
	 * data. Any other status leaves bResp unset; a 402 also clears the cached token, and the first
	 * SDK-REASON header (matched case-insensitively) becomes errorMessage. Whenever bResp ends up
	 * missing or empty, including an empty 200 body, the status and its localized description are
	 * added.
	 */
	@SneakyThrows
	static void readResponse(HttpResponse response, HashMap<String, Object> res) {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			InputStream is = response.getEntity().getContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final int bufferSize = 64 * 1024;
			byte[] buf = new byte[bufferSize];
			int len = is.read(buf);
			while (len > 0) {
				baos.write(buf, 0, len);
				len = is.read(buf);
			}
			baos.flush();
			is.close();
			baos.close();
			byte[] bResp = baos.toByteArray();
			res.put("bResp", bResp);

		} else {
			if (statusCode == 402) {
				UserPrefs userPrefs = UserPrefs.getInstance(appContext);
				userPrefs.setToken("");
			}
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				if ("SDK-REASON".equalsIgnoreCase(header.getName())) {
					res.put("errorMessage", header.getValue());
					break;
				}
			}
		}
		byte[] bResp = (byte[]) res.get("bResp");
		if (bResp == null || bResp.length <= 0) {
			res.put("status", statusCode);
			String description = getErrorDescription(statusCode);
			res.put("description", description);
		}
	}

	/**
	 * Set by setAppKey. It is sent both in request bodies and as the appkey header.
	 */
	static String appKey;

	public static void bindPhone(final String country, final String phone, final Handler.Callback callback) {
		new BindPhoneTask("bindPhone", country, phone, callback).start();
	}

	/**
	 * A successful post means the number is not registered, so it returns false. Any other failure
	 * is swallowed and also returns false. A failure inside getDuid happens before the try and
	 * propagates to the caller.
	 */
	public static boolean checkPhoneRegistered(String phone) throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", appKey);

		String duid = getDuid();
		req.put("duid", duid);

		req.put("phone", phone);

		try {
			String url = checkPhoneUrl();
			String token = getToken();
			post(url, req, duid, token, false);
			return false;
		} catch (Throwable t) {
			// only a failure carrying status 422 counts as registered
			String statusMessage = t.getMessage();
			if (statusMessage != null && statusMessage.contains("\"status\":422")) {
				return true;
			}
		}
		return false;
	}

	public static void onSlideShown(final String bannerid, final Handler.Callback callback) {
		new SlideViewTask("onSlideShown", bannerid, callback).start();
	}

	public static void onSlideClicked(final String bannerid, final Handler.Callback callback) {
		new SlideLikeTask("onSlideClicked", bannerid, callback).start();
	}

	public static void setAppKey(String appKey) {
		MilaLiaApi.appKey = appKey;
	}

	/**
	 * Keeps the application context rather than the context passed in. When the milalia.server
	 * property is set, all endpoints move to that server, and the upload URLs become the server
	 * plus /avatar/upload and /image/upload.
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		String server = System.getProperty("milalia.server");
		if (server != null) {
			BASE_URL = server;
			AVATAR_UPLOAD_URL = server + "/avatar/upload";
			IMAGE_UPLOAD_URL = server + "/image/upload";
		}
	}

	/**
	 * Sent by buildHeaders as the recplat header.
	 */
	private static String platform;

	public static void startRecord(final Handler.Callback callback) {
		new ApiRequestTask("onRecord", callback).start();
	}

	public static void getAppVideos(final String gameAppKey, final int pageIndex, final int pageSize,
			final int orderBy, final Handler.Callback callback) {
		new ListVideos("getAppVideoes", callback, gameAppKey, orderBy, pageIndex, pageSize).start();
	}

	public static void getVideoComments(final String videoid, final int pageIndex, final int pageSize,
			final Handler.Callback callback) {
		new ListVideoPage("getVideoComments", callback, videoid, pageIndex, pageSize).start();
	}

	public static void uploadAvatar(final String filepath, final Handler.Callback callback) {
		new UploadFile("uploadAvatar", callback, filepath).start();
	}

	public static void afterShared(final String videoid, final String peerid, final int platform,
			final String text, final Handler.Callback callback) {
		new ShareVideoToSns("afterShared", callback, videoid, peerid, platform, text).start();
	}

	public static void signin(final String nickname, final String pwd, final Handler.Callback callback) {
		new SigninTask("signin", callback, nickname, pwd).start();
	}

	public static void signup(final String nickname, final String pwd, final Handler.Callback callback) {
		new LoginUser("signup", nickname, pwd, callback).start();
	}

	public static void updateVideo(final String videoPath, final String title, final String videoId,
			final Handler.Callback callback) {
		new UpdateVideoTask("updateVid", callback, videoPath, title, videoId).start();
	}

	public static void submitVideo(final String videoPath, final String title, final HashMap<String, String> params,
			final Handler.Callback callback) {
		new SubmitVideoTask("submitVideo", callback, videoPath, title, params).start();
	}

	/**
	 * Nothing in this class resets the flag, so logging stays on once enabled.
	 */
	public static void enableDebug() {
		debugEnabled = true;
		Log.e("MilaLia", "MilaLia exception log turns on");
	}

	/**
	 * Formats a count of seconds as mm:ss, padding each part to two digits. Minutes are not
	 * wrapped into hours, e.g. 125 gives 02:05 and 3725 gives 62:05.
	 */
	public static String formatDuration(int duration) {
		String seconds = String.valueOf(duration % 60);
		if (duration % 60 < 10) {
			seconds = "0" + seconds;
		}
		String time = String.valueOf(duration / 60);
		if (duration / 60 < 10) {
			time = "0" + time;
		}
		time += ":" + seconds;
		return time;
	}

	/**
	 * getRelativeTimeParts yields {count, unitIndex}, and the index picks one of the six resource
	 * keys. Index 0 uses a plain string. The other indices use a plurals resource chosen by the
	 * count and formatted with it, e.g. {3, 2} gives the srec_before_x_hour quantity string for 3
	 * with 3 substituted.
	 */
	public static String formatRelativeTime(long createAt) {
		int[] results = ResourceUtil.getRelativeTimeParts(createAt);
		String[] keys = { "srec_less_than_1_minute", "srec_before_x_minutes",
				"srec_before_x_hour", "srec_before_x_days", "srec_before_x_monthes",
				"srec_before_x_years" };
		String itemKey = keys[results[1]];
		String relativeTime;
		if (results[1] == 0) {
			int textRes = ResourceUtil.getStringRes(appContext, itemKey);
			relativeTime = appContext.getString(textRes);
		} else {
			int pluralRes = ResourceUtil.getPluralsRes(appContext, itemKey);
			String format = appContext.getResources().getQuantityString(pluralRes, results[0]);
			relativeTime = String.format(format, results[0]);
		}
		return relativeTime;
	}

	public static void getAppInfo(final Handler.Callback callback) {
		new GetLocalUser("getAppInfo", callback).start();
	}

	public static void getUserVideoList(final String userid, final int pageIndex, final int pageSize,
			final Handler.Callback callback) {
		new ListUserVideos("getUserVideoList", callback, userid, pageIndex, pageSize).start();
	}

	public static void getVideoDetails(final String videoid, final Handler.Callback callback) {
		new GetVideoViewers("getVideoDetails", callback, videoid).start();
	}

	public static void getProfile(final String otherId, final Handler.Callback callback) {
		new ListRelations("getProfile", callback, otherId).start();
	}

	public static void onVideoPlaying(final String videoid, final Handler.Callback callback) {
		new ReportVideoPlay("onVideoPlaying", callback, videoid).start();
	}

	public static void uploadVideo(final String videoPath, final String uploadUrl,
			final Handler.Callback callback) {
		new VideoUploadTask("uploadVideo", callback, videoPath, uploadUrl).start();
	}

	public static void setEnabled(boolean enabled) {
		MilaLiaApi.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the encoder configuration cached in UserPrefs. Only when nothing is cached does it
	 * send the graphics and device details to the server and cache the result map. Later calls
	 * therefore ignore their arguments while a non-empty cache exists.
	 */
	public static HashMap<String, Object> queryEncoderConfig(String renderer, String vendor,
			String version, String extensions, String manufacture, String model, int sysversion,
			String moreinfo) throws IOException {

		UserPrefs userPrefs = UserPrefs.getInstance(appContext);
		HashMap<String, Object> cfg = userPrefs.getEncoderConfig();
		if (cfg == null || cfg.size() <= 0) {

			HashMap<String, Object> req = new HashMap<String, Object>();
			req.put("appkey", appKey);

			String duid = getDuid();
			req.put("duid", duid);

			req.put("renderer", renderer);
			req.put("vendor", vendor);
			req.put("version", version);
			req.put("extensions", extensions);
			req.put("manufacture", manufacture);
			req.put("model", model);
			req.put("sysversion", sysversion);
			req.put("moreinfo", moreinfo);

			String url = graphicsCardUrl();
			String token = getToken();

			HashMap<String, Object> resp = post(url, req, duid, token, false);
			cfg = (HashMap<String, Object>) resp.get("result");
			userPrefs.setEncoderConfig(cfg);
		}
		return cfg;

	}

	/**
	 * Sends the stored user id, which may be unset before sign-in, and returns the server's result
	 * map.
	 */
	public static HashMap<String, Object> getAppInfo() throws IOException {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", appKey);

		String duid = getDuid();
		req.put("duid", duid);

		String userid = UserPrefs.getInstance(appContext).getUserid();
		req.put("userid", userid);

		String url = appInfoUrl();
		String token = getToken();

		HashMap<String, Object> resp = post(url, req, duid, token, false);
		return (HashMap<String, Object>) resp.get("result");

	}

	public static void likeVideo(final String videoid, final Handler.Callback callback) {
		new FavoriteVideo("likeVideo", callback, videoid).start();
	}

	public static void onDownload(final String pkg, final String version,
			final Handler.Callback callback) {
		new ReportAdvertStats("onDownload", callback, pkg, version).start();
	}

	public static void onAppInstalled(final String pkg, final String version,
			final Handler.Callback callback) {
		new ReportDeviceInfo("onAppInstalled", callback, pkg, version).start();
	}

	public static void reportVideo(final String videoid, final Handler.Callback callback) {
		new UnfavoriteVideo("reportVideo", callback, videoid).start();
	}

	public static void commentVideoWithBody(final String videoid, final String text,
			final Handler.Callback callback) {
		new PostVideoComment("commentVideo", callback, videoid, text).start();
	}

	public static void addFollow(final String userid, final Handler.Callback callback) {
		new FollowUser("addFollow", callback, userid).start();
	}

	public static void removeFollow(final String userid, final Handler.Callback callback) {
		new RemoveFollower("removeFollow", userid, callback).start();
	}

	/**
	 * Delivers a task outcome as a Message, with arg1 holding the status and obj the payload.
	 * Status 0 means the payload is a Throwable, which is logged with Log.e only when debugging is
	 * on. A null callback triggers extra debug logging, but the message is still handed to
	 * MessageDispatcher.
	 */
	static void dispatchResult(int status, Object result, Handler.Callback callback) {
		if (status == 0) {
			Throwable t = (Throwable) result;
			if (debugEnabled) {
				Log.e("MilaLia", t.getMessage(), t);
			}
			if (callback == null) {
				ErrorLogger.debugMessage("=====================");
				ErrorLogger.debugMessage("dispatchResult catches error but callback param is null");
				ErrorLogger.debugThrowable(t);
				ErrorLogger.debugMessage("=====================");
			}
		}
		Message msg = new Message();
		msg.arg1 = status;
		msg.obj = result;
		MessageDispatcher.sendMessage(msg, callback);
	}

	public static void getBanners(int position, Handler.Callback callback) {
		new SetPositionTask("getBanners", position, callback).start();
	}

	public static void changePassword(final String oldpwd, final String newpwd,
			final Handler.Callback callback) {
		new ChangePasswordTask("changePassword", oldpwd, newpwd, callback)
				.start();
	}

	/**
	 * Requests the headers of the upload URL with no parameters and returns the value of the first
	 * header named exactly Offset; the name match is case-sensitive. A present header of 0 returns
	 * 0, while a missing header throws UploadOffsetNotFoundException.
	 */
	static long getUploadOffset(String url) {
		ArrayList<NameValuePair<String>> reqParams = null;
		ArrayList<NameValuePair<String>> reqHeaders = null;
		HttpClient httpClient = new HttpClient();
		ArrayList<NameValuePair<String>> resHeaders = httpClient.getResponseHeaders(url, reqParams, null,
				reqHeaders, null);
		boolean hasOffset = false;
		long offset = 0;
		for (NameValuePair<String> header : resHeaders) {
			if ("Offset".equals(header.name)) {
				hasOffset = true;
				offset = ResourceUtil.parseLong(header.value);
				break;
			}
		}
		if (!hasOffset) {
			throw new UploadOffsetNotFoundException();
		}
		return offset;
	}

	public static void updateNickname(final String nickname, final Handler.Callback callback) {
		new UpdateNickname("updateNickname", callback, nickname).start();
	}

	public static void updateAvatar(final String filepath, final Handler.Callback callback) {
		new UpdateAvatar("updateAvatar", filepath, callback).start();
	}

}
