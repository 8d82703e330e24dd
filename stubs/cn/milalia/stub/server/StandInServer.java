// Stands in for the SDK's server, which cannot be had: the API host (BASE_URL), the avatar/image
// upload hosts of MilaLiaApi and the Polyv-like resumable video upload host that /polyv/getPolyv
// hands out. It speaks the client's protocol (bodies encrypted with the project's CryptoUtil, the
// appkey/token/hash headers, "status" in the body, HTTP 402 for an unknown token, SDK-REASON on
// errors), keeps its state in memory and serves back what was uploaded. Operator data (app name,
// icon, download link and share titles per appkey; banners) comes from stubs/server/operator.json.
package cn.milalia.stub.server;

import cn.milalia.framework.utils.CryptoUtil;
import cn.milalia.framework.utils.JsonFormatter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

	/** The key seed MilaLiaApi uses for /duid and /token. */
	static final String BOOTSTRAP_SEED = "YOUR_BOOTSTRAP_KEY";
	static final String REASON = "SDK-REASON";
	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8, RAW = StandardCharsets.ISO_8859_1;

	static final class User {
		String id, nickname, password, avatar, phone;
		final Set<String> following = new LinkedHashSet<String>(), followers = new LinkedHashSet<String>();
	}

	static final class Video {
		String id, userid, appkey, title, mainvid;
		int seq, length, screenType, views;
		long createat;
		Object attdata;
		final Set<String> likes = new LinkedHashSet<String>(), reports = new LinkedHashSet<String>();
		final List<HashMap<String, Object>> comments = new ArrayList<HashMap<String, Object>>();
	}

	static final class Upload {
		String vid;
		long finalLength;
		File file;
	}

	/** An answer with a status other than 200. */
	static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final String baseUrl;
	private final File dir;
	private final File operatorDir;
	private final HashMap<String, Object> operator;
	private final JsonFormatter json = new JsonFormatter();

	private final Map<String, HashMap<String, Object>> devices = new HashMap<String, HashMap<String, Object>>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> authTokens = new HashMap<String, String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final Set<String> writeTokens = new HashSet<String>();
	private final Map<String, Object> encoderSettings = new HashMap<String, Object>();
	private final List<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
	private int seq;

	private StandInServer(int port, File operatorFile) throws IOException {
		operator = json.fromJson(new String(Files.readAllBytes(operatorFile.toPath()), UTF8));
		operatorDir = operatorFile.getAbsoluteFile().getParentFile();
		dir = Files.createTempDirectory("milalia-standin").toFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts on loopback (port 0 = any free port) with the operator data of stubs/server/operator.json. */
	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer(port, new File("stubs/server/operator.json"));
		server.http.start();
		return server;
	}

	/** For example http://127.0.0.1:PORT, the value for -Dmilalia.server. */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** The events reported so far (/event/*: the request body plus "event", its path), oldest first. */
	public synchronized List<HashMap<String, Object>> getEvents() {
		return new ArrayList<HashMap<String, Object>>(events);
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in server listening; start the SDK with -Dmilalia.server=" + server.getBaseUrl());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/upload/")) {
				upload(ex, path.substring("/upload/".length()));
			} else if (path.equals("/avatar/upload") || path.equals("/image/upload")) {
				imageUpload(ex);
			} else if (!"POST".equals(ex.getRequestMethod())) {
				serveFile(ex, path);
			} else {
				api(ex, path);
			}
		} catch (Throwable t) {
			send(ex, 500, null, REASON, String.valueOf(t));
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- encrypted API

	private void api(HttpExchange ex, String path) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		Headers h = ex.getRequestHeaders();
		String seed = BOOTSTRAP_SEED;
		if (!path.equals("/duid") && !path.equals("/token")) {
			seed = tokens.get(h.getFirst("token"));
			if (seed == null) {
				send(ex, 402, null, REASON, "unknown or expired token");
				return;
			}
		}
		if (!CryptoUtil.hash(body).equals(h.getFirst("hash"))) {
			send(ex, 400, null, REASON, "hash does not match the body");
			return;
		}
		HashMap<String, Object> req;
		try {
			req = json.fromJson(new String(CryptoUtil.decrypt(CryptoUtil.deriveKey(seed), body), UTF8));
		} catch (Exception e) {
			send(ex, 400, null, REASON, "body cannot be decrypted");
			return;
		}
		HashMap<String, Object> resp;
		try {
			resp = map("status", 200, "result", call(path, req, h));
		} catch (ApiError e) {
			resp = map("status", e.status, "description", e.getMessage());
			ex.getResponseHeaders().add(REASON, e.getMessage());
		}
		send(ex, 200, CryptoUtil.encrypt(CryptoUtil.deriveKey(seed), json.toJson(resp)));
	}

	private Object call(String path, HashMap<String, Object> req, Headers h) {
		long now = System.currentTimeMillis();
		switch (path) {
		case "/duid": {
			String duid = random();
			devices.put(duid, req);
			return map("duid", duid);
		}
		case "/token": {
			String duid = need(req, "duid");
			if (!devices.containsKey(duid)) {
				devices.put(duid, req);
			}
			String token = random();
			tokens.put(token, duid);
			return map("token", token);
		}
		case "/signup": {
			String nickname = need(req, "nickname"), password = need(req, "password");
			if (userByNickname(nickname) != null) {
				throw new ApiError(409, "nickname already taken");
			}
			User u = new User();
			u.id = String.valueOf(++seq);
			u.nickname = nickname;
			u.password = password;
			users.put(u.id, u);
			return map("authtoken", signIn(u), "user", userMap(u));
		}
		case "/user/login/v2": {
			User u = userByNickname(need(req, "nickname"));
			if (u == null || !u.password.equals(str(req, "password"))) {
				throw new ApiError(401, "wrong nickname or password");
			}
			return map("authtoken", signIn(u), "user", userMap(u));
		}
		case "/user/checkphone":
			if (userByPhone(need(req, "phone")) != null) {
				throw new ApiError(422, "phone already registered");
			}
			return null;
		case "/user/bindphone": {
			User u = user(req, "userid"), other = userByPhone(need(req, "phone"));
			if (other != null && other != u) {
				throw new ApiError(422, "phone already registered");
			}
			u.phone = str(req, "phone");
			return null;
		}
		case "/user/changepassword": {
			User u = user(req, "userid");
			if (!u.password.equals(str(req, "password"))) {
				throw new ApiError(401, "wrong password");
			}
			u.password = need(req, "newpassword");
			return null;
		}
		case "/user/nickname": {
			User u = user(req, "userid"), other = userByNickname(need(req, "nickname"));
			if (other != null && other != u) {
				throw new ApiError(409, "nickname already taken");
			}
			u.nickname = str(req, "nickname");
			return null;
		}
		case "/user/avatar":
			user(req, "userid").avatar = need(req, "avatar");
			return null;
		case "/user/baseinfo": {
			User u = user(req, "userid");
			return map("userid", u.id, "avatar", u.avatar, "nickname", u.nickname, "phone", u.phone,
					"videonum", videosOf(u.id, null).size(), "followernum", u.followers.size(),
					"followingnum", u.following.size(), "relation", u.followers.contains(str(req, "myid")) ? 2 : 0);
		}
		case "/user/follow": {
			User from = user(req, "fromId"), to = user(req, "toId");
			if (from == to) {
				throw new ApiError(400, "cannot follow oneself");
			}
			from.following.add(to.id);
			to.followers.add(from.id);
			return null;
		}
		case "/user/unfollow": {
			User u = user(req, "userid"), other = user(req, "removeid");
			u.following.remove(other.id);
			other.followers.remove(u.id);
			return null;
		}
		case "/user/videos": {
			List<Video> list = videosOf(user(req, "userid").id, null);
			list.sort(Comparator.<Video>comparingInt(v -> v.seq).reversed());
			return page(list, req, authTokens.get(h.getFirst("authtoken")));
		}
		case "/app/videos": {
			List<Video> list = videosOf(null, str(req, "appkey"));
			Comparator<Video> order = Comparator.comparingInt(v -> v.seq);
			int orderby = num(req.get("orderby"), 1);
			if (orderby == 2) {
				order = Comparator.<Video>comparingInt(v -> v.views).thenComparing(order);
			} else if (orderby == 3) {
				order = Comparator.<Video>comparingInt(v -> v.likes.size()).thenComparing(order);
			} else if (orderby != 1) {
				order = Comparator.<Video>comparingInt(v -> v.views + v.likes.size() + v.comments.size()).thenComparing(order);
			}
			list.sort(order.reversed());
			return page(list, req, str(req, "userid"));
		}
		case "/video/detail": {
			Video v = video(req);
			HashMap<String, Object> d = item(v, str(req, "viewerid")), app = app(v.appkey);
			Upload up = uploads.get(v.mainvid);
			String url = baseUrl + "/videos/" + v.id;
			d.put("attdata", v.attdata);
			d.put("appkey", v.appkey);
			d.put("appname", app.get("name"));
			d.put("appicon", operatorUrl(app.get("icon")));
			d.put("apppackagename", operatorUrl(app.get("download")));
			d.put("appvideos", videosOf(null, v.appkey).size());
			d.put("videonum", videosOf(v.userid, null).size());
			d.put("screenType", v.screenType);
			d.put("mp4", url);
			d.put("shareurl", url);
			int status = up != null && up.file.length() == up.finalLength ? 1 : 0;
			d.put("playurls", list(map("format", "mp4", "type", 1, "url", url, "status", status)));
			return d;
		}
		case "/video/comments": {
			Video v = video(req);
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (int i = v.comments.size() - 1; i >= 0; i--) {
				HashMap<String, Object> c = new HashMap<String, Object>(v.comments.get(i));
				User u = users.get(c.get("userid"));
				c.put("nickname", u.nickname);
				c.put("avatar", u.avatar);
				list.add(c);
			}
			return page(list, req);
		}
		case "/video/comment": {
			User u = user(req, "userid");
			Video v = video(req);
			HashMap<String, Object> c = map("userid", u.id, "content", need(req, "content"), "createat", now);
			v.comments.add(c);
			return c;
		}
		case "/video/like":
			video(req).likes.add(user(req, "userid").id);
			return null;
		case "/video/warning":
			video(req).reports.add(user(req, "userid").id);
			return null;
		case "/app/banner": {
			ArrayList<Object> list = new ArrayList<Object>();
			for (HashMap<String, Object> b : banners()) {
				if (num(b.get("position"), 0) == num(req.get("position"), 0)) {
					list.add(map("bannerid", String.valueOf(b.get("bannerid")), "img", operatorUrl(b.get("img")), "url", b.get("url")));
				}
			}
			return list;
		}
		case "/event/slide/view":
		case "/event/slide/click": {
			String id = need(req, "slideid");
			if (banners().stream().noneMatch(b -> id.equals(String.valueOf(b.get("bannerid"))))) {
				throw new ApiError(404, "unknown banner");
			}
			return record(path, req);
		}
		case "/app/info": {
			HashMap<String, Object> app = app(str(req, "appkey"));
			return map("appname", app.get("name"), "appicon", operatorUrl(app.get("icon")),
					"download", operatorUrl(app.get("download")), "titles", app.get("titles"),
					"appvideos", videosOf(null, str(req, "appkey")).size());
		}
		case "/polyv/getPolyv": {
			String writeToken = random();
			writeTokens.add(writeToken);
			return map("polyvApi_files", baseUrl + "/upload/", "writetoken", writeToken);
		}
		case "/video/submit": {
			User u = user(req, "userid");
			Upload up = upload(req);
			Video v = new Video();
			v.seq = ++seq;
			v.id = String.valueOf(v.seq);
			v.userid = u.id;
			v.appkey = str(req, "appkey");
			v.title = str(req, "title");
			v.length = num(req.get("length"), 0);
			v.screenType = num(req.get("screenType"), 2);
			v.mainvid = up.vid;
			v.attdata = req.get("attdata");
			v.createat = now;
			videos.put(v.id, v);
			return map("videoid", v.id, "mp4Url", baseUrl + "/videos/" + v.id);
		}
		case "/video/polyvinfo/update": {
			Video v = video(req);
			v.mainvid = upload(req).vid;
			return null;
		}
		case "/graphics/card/support": {
			String model = str(req, "model");
			Object moreinfo = req.get("moreinfo");
			if (moreinfo instanceof String) {
				Object guess = json.fromJson((String) moreinfo).get("guess");
				if (guess instanceof Map && !((Map<?, ?>) guess).isEmpty()) {
					encoderSettings.put(model, guess);
				}
			}
			Object settings = encoderSettings.get(model);
			return settings != null ? settings : new HashMap<String, Object>();
		}
		case "/event/play":
			video(req).views++;
			return record(path, req);
		case "/event/record":
		case "/event/snsshare":
		case "/event/downloadapp":
		case "/event/install":
			return record(path, req);
		default:
			throw new ApiError(404, "no such endpoint");
		}
	}

	private HashMap<String, Object> userMap(User u) {
		return map("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "phone", u.phone,
				"videos", videosOf(u.id, null).size(), "followers", u.followers.size(),
				"following", u.following.size());
	}

	private HashMap<String, Object> item(Video v, String viewer) {
		User u = users.get(v.userid), me = viewer == null ? null : users.get(viewer);
		return map("id", v.id, "videoid", v.id, "userid", u.id, "avatar", u.avatar, "nickname", u.nickname,
				"createat", v.createat, "poster", baseUrl + "/posters/" + v.id, "length", v.length,
				"title", v.title, "liked", String.valueOf(viewer != null && v.likes.contains(viewer)),
				"likes", v.likes.size(), "comments", v.comments.size(), "views", v.views,
				"relation", me != null && me.following.contains(u.id) ? 2 : 0);
	}

	private HashMap<String, Object> page(List<Video> list, HashMap<String, Object> req, String viewer) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (Video v : list) {
			items.add(item(v, viewer));
		}
		return page(items, req);
	}

	private static HashMap<String, Object> page(List<HashMap<String, Object>> all, HashMap<String, Object> req) {
		int index = num(req.get("pageindex"), 0), size = Math.max(1, num(req.get("pagesize"), 20));
		int from = (int) Math.min(all.size(), (long) index * size), to = Math.min(all.size(), from + size);
		return map("pageindex", index, "total", all.size(), "list", new ArrayList<Object>(all.subList(from, to)));
	}

	private List<Video> videosOf(String userid, String appkey) {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if ((userid == null || userid.equals(v.userid)) && (appkey == null || appkey.equals(v.appkey))) {
				list.add(v);
			}
		}
		return list;
	}

	private String signIn(User u) {
		String authToken = random();
		authTokens.put(authToken, u.id);
		return authToken;
	}

	private User userByNickname(String nickname) {
		return users.values().stream().filter(u -> nickname.equals(u.nickname)).findFirst().orElse(null);
	}

	private User userByPhone(String phone) {
		return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
	}

	private User user(HashMap<String, Object> req, String key) {
		User u = users.get(str(req, key));
		if (u == null) {
			throw new ApiError(404, "unknown user");
		}
		return u;
	}

	private Video video(HashMap<String, Object> req) {
		Video v = videos.get(str(req, "videoid"));
		if (v == null) {
			throw new ApiError(404, "unknown video");
		}
		return v;
	}

	private Upload upload(HashMap<String, Object> req) {
		Upload up = uploads.get(str(req, "mainvid"));
		if (up == null) {
			throw new ApiError(404, "unknown upload");
		}
		return up;
	}

	private Object record(String path, HashMap<String, Object> req) {
		req.put("event", path);
		events.add(req);
		return null;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> app(String appkey) {
		Object app = ((Map<String, Object>) operator.get("apps")).get(appkey);
		return app != null ? (HashMap<String, Object>) app : new HashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private List<HashMap<String, Object>> banners() {
		return (List<HashMap<String, Object>>) operator.get("banners");
	}

	/** Operator data names a file beside operator.json, or gives a full address. */
	private String operatorUrl(Object value) {
		if (value == null || String.valueOf(value).matches("https?://.*")) {
			return (String) value;
		}
		return baseUrl + "/operator/" + value;
	}

	// ---------------------------------------------------------------- uploads and files

	/** Polyv-like resumable upload: create (Final-Length, writeToken) -> Location; HEAD -> Offset; POST with Offset appends. */
	private void upload(HttpExchange ex, String vid) throws IOException {
		Headers h = ex.getRequestHeaders();
		String method = ex.getRequestMethod();
		if (vid.isEmpty()) {
			String finalLength = h.getFirst("Final-Length");
			if (!"POST".equals(method) || !writeTokens.contains(h.getFirst("writeToken"))) {
				send(ex, 401, null, REASON, "unknown writeToken");
			} else if (finalLength == null || !finalLength.matches("\\d+")) {
				send(ex, 400, null, REASON, "Final-Length missing");
			} else {
				HashMap<String, String> form = form(new String(readAll(ex.getRequestBody()), UTF8));
				Upload up = new Upload();
				up.vid = random();
				up.finalLength = Long.parseLong(finalLength);
				String ext = form.getOrDefault("ext", "mp4").replaceAll("[^A-Za-z0-9]", "");
				up.file = new File(dir, up.vid + "." + ext);
				up.file.createNewFile();
				uploads.put(up.vid, up);
				send(ex, 201, null, "Location", baseUrl + "/upload/" + up.vid);
			}
			return;
		}
		Upload up = uploads.get(vid);
		if (up == null) {
			send(ex, 404, null, REASON, "unknown upload");
			return;
		}
		String have = String.valueOf(up.file.length());
		if ("HEAD".equals(method)) {
			send(ex, 200, null, "Offset", have);
			return;
		}
		byte[] data = readAll(ex.getRequestBody());
		if (!"POST".equals(method) || !have.equals(h.getFirst("Offset"))) {
			send(ex, 409, null, "Offset", have, REASON, "offset does not match");
		} else if (up.file.length() + data.length > up.finalLength) {
			send(ex, 413, null, "Offset", have, REASON, "more bytes than Final-Length");
		} else {
			Files.write(up.file.toPath(), data, StandardOpenOption.APPEND);
			send(ex, 204, null, "Offset", String.valueOf(up.file.length()));
		}
	}

	/** The avatar (and image) upload: plain multipart with checksum, appkey, duid and file; plain JSON answer. */
	private void imageUpload(HttpExchange ex) throws IOException {
		HashMap<String, String[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"),
				readAll(ex.getRequestBody()));
		String[] file = parts.get("file");
		HashMap<String, Object> resp;
		if (file == null || file[1] == null) {
			resp = map("status", 400, "description", "no file");
		} else if (!devices.containsKey(field(parts, "duid"))) {
			resp = map("status", 401, "description", "unknown device");
		} else {
			String name = "image-" + (++seq) + file[1].replaceAll("^[^.]*|[^A-Za-z0-9.]", "");
			File f = new File(dir, name);
			Files.write(f.toPath(), file[0].getBytes(RAW));
			if (CryptoUtil.computeChecksum(f).equals(field(parts, "checksum"))) {
				resp = map("status", 200, "result", map("avatar", baseUrl + "/files/" + name));
			} else {
				f.delete();
				resp = map("status", 400, "description", "checksum does not match");
			}
		}
		send(ex, 200, json.toJson(resp).getBytes(UTF8), "Content-Type", "application/json");
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		File f = null;
		byte[] data = null;
		if (path.startsWith("/files/")) {
			f = new File(dir, name);
		} else if (path.startsWith("/operator/")) {
			f = new File(operatorDir, name);
		} else if (path.startsWith("/videos/") && videos.containsKey(name)) {
			Upload up = uploads.get(videos.get(name).mainvid);
			f = up != null ? up.file : null;
		} else if (path.startsWith("/posters/") && videos.containsKey(name)) {
			data = poster(name);
		}
		if (data == null && f != null && f.isFile()) {
			data = Files.readAllBytes(f.toPath());
		}
		if (data == null) {
			send(ex, 404, null, REASON, "not found");
			return;
		}
		String type = path.startsWith("/posters/") ? "image/png" : path.startsWith("/videos/") ? "video/mp4"
				: URLConnection.guessContentTypeFromName(name);
		send(ex, 200, data, "Content-Type", type != null ? type : "application/octet-stream");
	}

	/** A video's poster: a plain placeholder, one solid colour picked from the video id. */
	private static byte[] poster(String videoId) throws IOException {
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0x404040 | (videoId.hashCode() & 0x7f7f7f));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	private static void send(HttpExchange ex, int code, byte[] body, String... headers) throws IOException {
		for (int i = 0; i + 1 < headers.length; i += 2) {
			ex.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		boolean empty = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty) {
			ex.getResponseBody().write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** Parts by field name: {content as ISO-8859-1 text (raw bytes), file name or null}. */
	private static HashMap<String, String[]> multipart(String contentType, byte[] body) {
		HashMap<String, String[]> parts = new HashMap<String, String[]>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : new String(body, RAW).split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
			parts.put(name.group(1), new String[] { part.substring(split + 4, Math.max(split + 4, part.length() - 2)),
					file.find() ? file.group(1) : null });
		}
		return parts;
	}

	private static String field(HashMap<String, String[]> parts, String name) {
		String[] part = parts.get(name);
		return part == null ? null : new String(part[0].getBytes(RAW), UTF8);
	}

	private static HashMap<String, String> form(String body) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), UTF8), URLDecoder.decode(pair.substring(eq + 1), UTF8));
			}
		}
		return values;
	}

	static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static ArrayList<Object> list(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	private static String str(HashMap<String, Object> req, String key) {
		Object value = req.get(key);
		return value == null ? null : String.valueOf(value);
	}

	private static String need(HashMap<String, Object> req, String key) {
		String value = str(req, key);
		if (value == null || value.isEmpty()) {
			throw new ApiError(400, key + " missing");
		}
		return value;
	}

	private static int num(Object value, int fallback) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
