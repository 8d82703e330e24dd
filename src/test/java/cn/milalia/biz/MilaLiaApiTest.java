package cn.milalia.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.milalia.framework.network.HttpClient;
import cn.milalia.framework.network.HttpRequest;
import cn.milalia.framework.network.NameValuePair;
import cn.milalia.stub.server.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The server jobs of MilaLiaApi, called as the pages call them, against the stand-in server over loopback. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class MilaLiaApiTest {

	private StandInServer server;
	private Context context;

	/** Records what a call delivers on the main looper. */
	static final class Recorder implements Handler.Callback {
		final List<Message> messages = new ArrayList<Message>();

		public boolean handleMessage(Message msg) {
			messages.add(msg);
			return false;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		context = RuntimeEnvironment.getApplication();
		MilaLiaApi.init(context);
		MilaLiaApi.setAppKey("milalia-demo");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("milalia.server");
	}

	/** Waits for the task thread's final message (arg1 1 or 0), idling the main looper. */
	private static Message result(Recorder recorder) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : recorder.messages) {
				if (msg.arg1 != 2) {
					return msg;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no result");
	}

	private static Message call(Consumer<Handler.Callback> api) throws InterruptedException {
		Recorder recorder = new Recorder();
		api.accept(recorder);
		return result(recorder);
	}

	private static <T> T ok(Consumer<Handler.Callback> api) throws InterruptedException {
		Message msg = call(api);
		if (msg.arg1 != 1) {
			throw new AssertionError("call failed: " + msg.obj, (Throwable) msg.obj);
		}
		return (T) msg.obj;
	}

	private File videoFile(int size) throws Exception {
		byte[] data = new byte[size];
		new Random(7).nextBytes(data);
		File file = new File(context.getCacheDir(), "clip.mp4");
		Files.write(file.toPath(), data);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
		return file;
	}

	private HashMap<String, Object> submit(File file, String title) throws InterruptedException {
		HashMap<String, String> attData = new HashMap<String, String>();
		attData.put("score", "42");
		return ok(cb -> MilaLiaApi.submitVideo(file.getPath(), title, attData, cb));
	}

	private static HashMap<String, Object> find(HashMap<String, Object> page, String id) {
		for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) page.get("list")) {
			if (id.equals(item.get("id"))) {
				return item;
			}
		}
		throw new AssertionError(id + " not listed in " + page);
	}

	@Test
	public void signUpThenSignInWithTheSamePassword() throws Exception {
		HashMap<String, Object> user = ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
		assertEquals("ann", user.get("nickname"));

		HashMap<String, Object> signedIn = ok(cb -> MilaLiaApi.signin("ann", "secret1", cb));
		assertEquals(user.get("id"), signedIn.get("id"));
		assertEquals(0, signedIn.get("videos"));
		assertEquals(user.get("id"), UserPrefs.getInstance(context).getUserid());
		assertTrue(UserPrefs.getInstance(context).getAuthToken().length() > 0);

		Message wrong = call(cb -> MilaLiaApi.signin("ann", "secret2", cb));
		assertEquals(0, wrong.arg1);
		assertTrue(((Throwable) wrong.obj).getMessage().contains("\"status\":401"));
	}

	@Test
	public void uploadedVideoIsListedAndDetailed() throws Exception {
		ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
		File file = videoFile(600 * 1024);
		HashMap<String, Object> submitted = submit(file, "My best run");
		String videoId = (String) submitted.get("videoid");
		assertTrue(((String) submitted.get("mp4Url")).endsWith("/" + videoId));

		// re-upload: a new upload slot for the same video
		HashMap<String, String> slot = ok(cb -> MilaLiaApi.updateVideo(file.getPath(), "My best run", videoId, cb));
		String uploadUrl = slot.get("uploadUrl");
		assertNotEquals(submitted.get("uploadUrl"), uploadUrl);

		// an earlier attempt sent the first bytes: the upload resumes after them
		byte[] data = Files.readAllBytes(file.toPath());
		ArrayList<NameValuePair<String>> headers = new ArrayList<NameValuePair<String>>();
		headers.add(new NameValuePair<String>("Offset", "0"));
		HttpRequest first = new HttpRequest();
		first.setBody(Arrays.copyOf(data, 1000));
		new HttpClient().postBytes(uploadUrl, headers, first, null);

		Recorder upload = new Recorder();
		MilaLiaApi.uploadVideo(file.getPath(), uploadUrl, upload);
		assertEquals(1, result(upload).arg1);
		int last = -1;
		for (Message msg : upload.messages) {
			if (msg.arg1 == 2) {
				assertTrue((Integer) msg.obj >= last);
				last = (Integer) msg.obj;
			}
		}
		assertEquals(100, last);

		HashMap<String, Object> appVideos = ok(cb -> MilaLiaApi.getAppVideos(null, 0, 20, 1, cb));
		assertEquals(0, appVideos.get("pageindex"));
		HashMap<String, Object> listed = find(appVideos, videoId);
		assertEquals("My best run", listed.get("title"));
		assertEquals(12, listed.get("length"));
		assertTrue(listed.get("createat") instanceof Long);
		HashMap<String, Object> mine = ok(cb -> MilaLiaApi.getUserVideoList(null, 0, 20, cb));
		assertEquals(1, mine.get("total"));
		find(mine, videoId);

		HashMap<String, Object> details = ok(cb -> MilaLiaApi.getVideoDetails(videoId, cb));
		assertEquals("My best run", details.get("title"));
		assertEquals("ann", details.get("nickname"));
		assertEquals("Demo Game", details.get("appname"));
		assertEquals(1, details.get("screenType"));
		HashMap<String, Object> play = ((ArrayList<HashMap<String, Object>>) details.get("playurls")).get(0);
		assertEquals(1, play.get("status"));
		try (InputStream in = new URL((String) play.get("url")).openStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void uploadToAnUnknownSlotAsksForReupload() throws Exception {
		File file = videoFile(1000);
		Message msg = call(cb -> MilaLiaApi.uploadVideo(file.getPath(), server.getBaseUrl() + "/upload/gone", cb));
		assertEquals(0, msg.arg1);
		assertTrue(msg.obj instanceof UploadOffsetNotFoundException);
	}

	@Test
	public void postedCommentIsListed() throws Exception {
		ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
		String videoId = (String) submit(videoFile(1000), "Clip").get("videoid");
		ok(cb -> MilaLiaApi.commentVideoWithBody(videoId, "Nice jump", cb));

		HashMap<String, Object> comments = ok(cb -> MilaLiaApi.getVideoComments(videoId, 0, 10, cb));
		assertEquals(1, comments.get("total"));
		HashMap<String, Object> comment = ((ArrayList<HashMap<String, Object>>) comments.get("list")).get(0);
		assertEquals("Nice jump", comment.get("content"));
		assertEquals("ann", comment.get("nickname"));
		assertTrue(comment.get("createat") instanceof Long);
	}

	@Test
	public void likeAndFollowChangeTheCounts() throws Exception {
		HashMap<String, Object> ann = ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
		String annId = (String) ann.get("id");
		String videoId = (String) submit(videoFile(1000), "Clip").get("videoid");
		ok(cb -> MilaLiaApi.signup("bob", "secret2", cb));

		ok(cb -> MilaLiaApi.likeVideo(videoId, cb));
		HashMap<String, Object> details = ok(cb -> MilaLiaApi.getVideoDetails(videoId, cb));
		assertEquals(1, details.get("likes"));
		assertEquals("true", details.get("liked"));

		ok(cb -> MilaLiaApi.addFollow(annId, cb));
		HashMap<String, Object> annProfile = ok(cb -> MilaLiaApi.getProfile(annId, cb));
		assertEquals(1, annProfile.get("followernum"));
		assertEquals(1, annProfile.get("videonum"));
		HashMap<String, Object> bobProfile = ok(cb -> MilaLiaApi.getProfile(null, cb));
		assertEquals(1, bobProfile.get("followingnum"));

		HashMap<String, Object> annAgain = ok(cb -> MilaLiaApi.signin("ann", "secret1", cb));
		assertEquals(1, annAgain.get("followers"));
		assertEquals(1, annAgain.get("videos"));
	}

	@Test
	public void firstCallsStartedAtOnceOnAFreshInstallAllSucceed() throws Exception {
		List<Recorder> recorders = new ArrayList<Recorder>();
		for (int i = 0; i < 6; i++) {
			Recorder recorder = new Recorder();
			recorders.add(recorder);
			MilaLiaApi.getAppInfo(recorder);
		}
		for (Recorder recorder : recorders) {
			Message msg = result(recorder);
			assertEquals("call failed: " + msg.obj, 1, msg.arg1);
		}
		ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
	}

	@Test
	public void relativeTimeCountsWholeUnits() {
		long now = System.currentTimeMillis(), hour = 3600 * 1000L;
		assertEquals("Just now", MilaLiaApi.formatRelativeTime(now - 30000));
		assertEquals("3 hours ago", MilaLiaApi.formatRelativeTime(now - 3 * hour - 1000));
		assertEquals("1 year ago", MilaLiaApi.formatRelativeTime(now - 362 * 24 * hour));
	}

	@Test
	public void staleTokenIsRenewedOnce() throws Exception {
		ok(cb -> MilaLiaApi.signup("ann", "secret1", cb));
		UserPrefs.getInstance(context).setToken("stale");

		HashMap<String, Object> profile = ok(cb -> MilaLiaApi.getProfile(null, cb));
		assertEquals("ann", profile.get("nickname"));
		String token = UserPrefs.getInstance(context).getToken();
		assertNotEquals("stale", token);
		assertTrue(token.length() > 0);
	}

}
