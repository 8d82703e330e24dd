/*
 * Drives the share editor end to end under Robolectric, against a StandInServer started afresh for
 * each test. setUp points the SDK at that server through the milalia.server property, initialises
 * it and signs up a user whose name is made from nanoTime. open writes a small real mp4, registers
 * fake metadata and a frame for it, calls MilaLia.showShare and builds the MilaLiaUIShell activity
 * that call starts. The tests then click share targets, answer dialogs and check toasts, the
 * upload label, the server's recorded events and the API's listings. All waiting goes through
 * VideoCentreTest.waitFor, which runs the paused main looper until a condition holds.
 */
package cn.milalia.gui.components;

import static cn.milalia.gui.components.VideoCentreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.stub.server.StandInServer;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the share editor opened by MilaLia.showShare uploads, submits and shares a clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@SuppressWarnings("unchecked")
public class SharePanelTest {
	/**
	 * One test stops this server mid-test and sets the field to null, which is why tearDown checks
	 * for null.
	 */
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "milalia-demo", null);
		MilaLia.setShareSDKAppkey("share-demo");
		MilaLiaApi.setEnabled(false);
		boolean[] done = new boolean[1];
		// The callback only sets a flag; the array lets the lambda write it, and the modulo keeps
		// the name short while making a clash with an earlier run unlikely.
		MilaLiaApi.signup("sharer" + System.nanoTime() % 100000, "secret1", msg -> done[0] = true);
		// Blocks until the signup answer arrives, so no test starts before it.
		waitFor(() -> done[0]);
	}

	@After
	public void tearDown() {
		// Cleared so a later test in the same JVM cannot reach this test's stopped server.
		System.clearProperty("milalia.server");
		// Only the first test writes its clip under /dev/shm, and nothing else removes it; delete
		// just returns false when the file is absent.
		new File("/dev/shm/clip.mp4").delete();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void clipIsSubmittedUploadedSharedReportedAndListed() throws Exception {
		// Makes the active network a connected Wi-Fi one; subtype 0 because Wi-Fi has none.
		network(ConnectivityManager.TYPE_WIFI, 0);
		HashMap<String, String> att = new HashMap<String, String>();
		att.put("score", "42");
		att.put("level", "3");
		// a clip on another volume than the cache (tmpfs) is uploaded from where it is
		MilaLiaUIShell shell = open(new File("/dev/shm"), 1536 * 1024, null, att);
		// The 12500 ms registered by open shows as 00:12.
		assertEquals("00:12", text(shell, "tvShareDuration"));
		// open pads the file to exactly 1536 * 1024 = 1572864 bytes, which the panel shows as 1.5
		// MB (units of 1024).
		assertEquals("1.5 MB", text(shell, "tvShareFileSize"));
		assertTrue(shell.findViewById(ResourceUtil.getIdRes(app, "ivShareThumb")).getBackground() instanceof BitmapDrawable);
		// a title of /app/info filled from the attached data
		String title = text(shell, "etShareContent");
		// The title is one of two texts built from the attached data, and either is accepted.
		assertTrue(title, title.equals("I scored 42 in Demo Game!") || title.equals("Level 3 done, watch my run"));

		click(shell, "flShareToWechat");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Confirms the dialog the share click raised, which lets the share go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("srec_share_success");
		waitFor(() -> string("srec_video_uploaded").equals(text(shell, "tvShareUpload")));
		// -1 is ViewGroup.LayoutParams.MATCH_PARENT: once the upload is done, the progress bar
		// spans the full width.
		assertEquals(-1, shell.findViewById(ResourceUtil.getIdRes(app, "vShareUploadProgress")).getLayoutParams().width);
		String id = VideoInfo.currentVideo.videoId;
		HashMap<String, Object>[] shared = new HashMap[1];
		// The assignment inside the condition keeps the found event for the asserts below; the
		// events are read again on each poll because they reach the server asynchronously.
		waitFor(() -> (shared[0] = server.getEvents().stream().filter(e -> "/event/snsshare".equals(e.get("event")))
				.findFirst().orElse(null)) != null);
		// The share event names the clip just uploaded and platform code 2.
		assertEquals(Arrays.asList(id, 2), Arrays.asList(shared[0].get("videoid"), shared[0].get("snsplat")));
		// The shared text is the title followed by a link.
		assertTrue(String.valueOf(shared[0].get("content")).contains(title + " http"));

		HashMap<String, Object> details = call(cb -> MilaLiaApi.getVideoDetails(id, cb));
		assertEquals(title, details.get("title"));
		assertEquals(1, ((List<HashMap<String, Object>>) details.get("playurls")).get(0).get("status"));
		// The attached score of 42 was stored with the clip.
		assertTrue(String.valueOf(details.get("attdata")).contains("value=42"));
		HashMap<String, Object> centre = call(cb -> MilaLiaApi.getAppVideos(null, 0, 20, 1, cb));
		HashMap<String, Object> mine = call(cb -> MilaLiaApi.getUserVideoList(null, 0, 20, cb));
		// The clip comes first both in the app's video list and in the user's own list.
		for (HashMap<String, Object> page : Arrays.asList(centre, mine)) {
			assertEquals(id, ((List<HashMap<String, Object>>) page.get("list")).get(0).get("id"));
		}
	}

	@Test
	public void onMobileDataOneWarningThenCancelledShareAndFailedUpload() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		// A 2048-byte clip in the app cache, with a title of its own and no attached data.
		MilaLiaUIShell shell = open(app.getCacheDir(), 2048, "My run", null);
		click(shell, "flShareToSinaWeibo");
		String wifi = string("srec_you_are_not_in_wifi_envi");
		waitFor(() -> alerts(wifi).size() > 0);
		AlertDialog warning = alerts(wifi).get(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		toast("srec_share_cancel");
		// Still one Wi-Fi warning: the cancel did not raise a second.
		assertEquals(1, alerts(wifi).size());

		server.stop();
		server = null;
		// The kept warning is confirmed after the server is gone, so the upload cannot reach
		// anyone.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("srec_upload_failed");
		// After the failure the upload label goes back to its initial text.
		assertEquals(string("srec_upload_video"), text(shell, "tvShareUpload"));
		// kept for a retry from my profile
		VideoInfo clip = VideoInfo.currentVideo;
		assertTrue(VideoInfo.getVideos(app).contains(clip) && new File(clip.path).exists());
		// The clip was moved to an uploadings folder and renamed after its video id.
		assertTrue(clip.path.endsWith("/uploadings/" + clip.videoId + ".mp4"));
	}

	/** Shares a small mp4 (one text track) in dir, padded with a free box to size bytes. */
	private MilaLiaUIShell open(File dir, int size, String title, HashMap<String, String> att) throws Exception {
		// Each call overwrites the same file name in dir.
		File file = new File(dir, "clip.mp4");
		Movie movie = new Movie();
		TextTrackImpl track = new TextTrackImpl();
		// One subtitle line from 0 to 12500 ms gives the track its length.
		track.getSubs().add(new TextTrackImpl.Line(0, 12500, "run"));
		movie.addTrack(track);
		try (FileOutputStream out = new FileOutputStream(file)) {
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
			// The pad is worked out from the channel position after the mp4 is written. Example:
			// if the mp4 took N bytes, pad = 2048 - N for the second test. size must exceed N by
			// at least 8, or the buffer below cannot hold the box header.
			int pad = size - (int) out.getChannel().position();
			// A free box: 4 bytes of size, then the type "free", then zeros up to pad, so the file
			// ends exactly at size bytes.
			out.write(ByteBuffer.allocate(pad).putInt(pad).put("free".getBytes()).array());
		}
		String[] meta = {"12500", "640", "360"};
		for (int i = 0; i < 3; i++) { // duration, video width, video height
			// The three metadata keys, in the order of meta; the retriever shadow answers them for
			// this path.
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), new int[] {9, 18, 19}[i], meta[i]);
		}
		// Frame time 12500 * 300 = 3750000 µs, that is 3.75 s, 30% into the 12.5 s clip.
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 12500L * 300,
				Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		MilaLia.showShare(file.getPath(), title, att,
				Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		// showShare starts an activity; the test builds that activity itself from the recorded
		// intent.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		MilaLiaUIShell shell = Robolectric.buildActivity(MilaLiaUIShell.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The file size label fills in last here, so a non-empty value means the panel has loaded
		// the clip.
		waitFor(() -> text(shell, "tvShareFileSize").length() > 0);
		return shell;
	}

	/**
	 * Runs an API call and waits for its first message with a non-null obj, which it returns
	 * unchecked as the caller's type; a message with a null obj keeps the wait going.
	 */
	private static <T> T call(Consumer<Handler.Callback> api) {
		Object[] res = new Object[1];
		api.accept(msg -> (res[0] = msg.obj) == null);
		waitFor(() -> res[0] != null);
		return (T) res[0];
	}

	private void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow's active network is what the SDK sees when it checks the connection type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Every shown AlertDialog whose message equals the given text, in the order they were shown.
	 */
	private List<AlertDialog> alerts(String message) {
		List<AlertDialog> list = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				list.add((AlertDialog) d);
			}
		}
		return list;
	}

	private void toast(String name) {
		// Waits until the latest toast shows the string resource with this name.
		waitFor(() -> string(name).equals(ShadowToast.getTextOfLatestToast()));
	}

	private String string(String name) {
		// Resources are looked up by name through ResourceUtil rather than through the generated R
		// class.
		return app.getString(ResourceUtil.getStringRes(app, name));
	}

	private String text(MilaLiaUIShell shell, String name) {
		return ((TextView) shell.findViewById(ResourceUtil.getIdRes(app, name))).getText().toString();
	}

	private void click(MilaLiaUIShell shell, String name) {
		shell.findViewById(ResourceUtil.getIdRes(app, name)).performClick();
	}
}
