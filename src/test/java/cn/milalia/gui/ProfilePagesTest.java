package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.PullToRefreshView;
import cn.milalia.stub.server.StandInServer;
import cn.smssdk.SMSSDK;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: my profile (tab 3), another player's profile, and the profile settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfilePagesTest {
	private static StandInServer server;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("milalia.server");
		server.stop();
	}

	@Before
	public void init() {
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "milalia-demo", null);
		MilaLiaApi.setEnabled(false);
		// on cellular data, so an upload asks first
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void myProfileListsPagesUploadsDeletesAndSignsOutFromSettings() throws Exception {
		String nick = signUp("me");
		for (int i = 0; i < 19; i++) {
			submit("v" + i);
		}
		VideoInfo a = clip(submit("clipA")), b = clip(submit("clipB")), c = clip(null);
		b.uploadUrl += "0"; // the server has lost this upload
		MilaLia.showProfile(shot());
		MilaLiaUIShell main = launch();
		ListView list = list(main, "lvProfile");
		// header, three local clips, 20 of 21 videos, "next page"
		waitFor(() -> list.getAdapter().getCount() == 25);
		waitFor(() -> view(main, "tvProfileNick") != null);
		assertEquals(nick, text(main, "tvProfileNick"));
		assertEquals("21", text(main, "tvProfileVideoCount"));
		assertEquals("0", text(main, "tvProfileFansCount"));
		view(main, "aivProfileAvatar").performClick();
		settle();
		assertEquals(string("srec_click_for_next_page"), text(row(list, 24), null));
		row(list, 24).performClick();
		waitFor(() -> list.getAdapter().getItemViewType(24) == 2);
		assertEquals("clipB", text(row(list, 4), "tvTitle"));
		assertEquals("v0", text(row(list, 24), "tvTitle"));

		find(row(list, 4), "aivThumb").performClick();
		assertTrue(launch().getPage() instanceof VideoDetailsPage);
		for (int i = 1; i <= 3; i++) {
			row(list, i);
		}
		View rowA = (View) a.getAttachment(), rowB = (View) b.getAttachment(), rowC = (View) c.getAttachment();
		find(rowA, "aivUploadingThumb").performClick();
		assertTrue(launch().getPage() instanceof VideoPlayerActivity);

		find(rowA, "tvRetry").performClick();
		AlertDialog wifi = answer("srec_you_are_not_in_wifi_envi", null);
		assertEquals(View.INVISIBLE, find(rowA, "tvDelete").getVisibility());
		waitFor(() -> !new File(a.path).exists());
		assertEquals(100, a.progress);
		assertEquals(2048, served("/videos/" + a.videoId).length);

		find(rowB, "tvRetry").performClick();
		answer("srec_need_to_reupload", wifi);
		assertEquals(View.INVISIBLE, find(rowB, "tvRetry").getVisibility());
		assertEquals(View.INVISIBLE, find(rowB, "tvDelete").getVisibility());
		assertEquals(View.VISIBLE, find(rowB, "vUploadProgress").getVisibility());
		waitFor(() -> !new File(b.path).exists());
		assertEquals(2048, served("/videos/" + b.videoId).length);

		find(rowC, "tvDelete").performClick();
		assertFalse(new File(c.path).exists());
		assertFalse(VideoInfo.getVideos(app).contains(c));
		waitFor(() -> list.getAdapter().getCount() == 22);

		view(main, "tvProfileEdit").performClick();
		MilaLiaUIShell config = launch();
		assertTrue(config.getPage() instanceof ProfileConfigActivity);
		view(config, "tvSignout").performClick();
		assertTrue(config.isFinishing());
		assertNull(UserPrefs.getInstance(app).getUserid());
		MilaLiaUIShell signin = launch();
		assertTrue(signin.getPage() instanceof SigninActivity);
		((EditText) view(signin, "etSigninNick")).setText(nick);
		((EditText) view(signin, "etSigninPsw")).setText("secret1");
		view(signin, "tvSignin").performClick();
		waitFor(signin::isFinishing);
		ListView again = list(main, "lvProfile");
		assertNotSame(list, again);
		waitFor(() -> again.getAdapter().getCount() == 22);
	}

	@Test
	public void otherPlayersProfileShowsCountsAndVideosAndFollows() {
		String other = signUp("ta");
		submit("t1");
		submit("t2");
		signUp("fan");
		MilaLia.showVideoCenter(shot());
		MilaLiaUIShell main = launch();
		ListView centre = list(main, "lvVideoCenterList");
		waitFor(() -> centre.getAdapter().getCount() == 3);
		find(row(centre, 1), "aivAvatar").performClick();
		MilaLiaUIShell page = launch();
		assertTrue(page.getPage() instanceof ProfileOtherActivity);
		ListView list = list(page, "ptrProfile");
		waitFor(() -> list.getAdapter().getCount() == 3 && view(page, "tvProfileNick") != null);
		assertEquals(other, text(page, "tvProfileNick"));
		assertEquals("2", text(page, "tvProfileVideoCount"));
		assertEquals("0", text(page, "tvProfileFansCount"));
		assertEquals("t2", text(row(list, 1), "tvTitle"));
		TextView follow = (TextView) view(page, "tvProfileEdit");
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(string("srec_follow_ta"), follow.getText().toString());
		follow.performClick();
		waitFor(() -> string("srec_cancel_following").equals(follow.getText().toString()));
		((PullToRefreshView) view(page, "ptrProfile")).performPulling(true);
		waitFor(() -> "1".equals(text(page, "tvProfileFansCount")));
		assertEquals(string("srec_cancel_following"), text(page, "tvProfileEdit"));
		follow.performClick();
		waitFor(() -> string("srec_follow_ta").equals(follow.getText().toString()));
		((PullToRefreshView) view(page, "ptrProfile")).performPulling(true);
		waitFor(() -> "0".equals(text(page, "tvProfileFansCount")));

		find(row(list, 1), "aivThumb").performClick();
		assertTrue(launch().getPage() instanceof VideoDetailsPage);
	}

	@Test
	public void settingsChangeAvatarFromCameraAndAlbum() throws Exception {
		signUp("pic");
		MilaLiaUIShell config = openSettings();
		// a cancelled camera
		Intent camera = takePicture(config, "tvProfileTakePicFromCam", MediaStore.ACTION_IMAGE_CAPTURE);
		MilaLiaUIShell crop = launch();
		shadowOf(crop).receiveResult(camera, Activity.RESULT_CANCELED, null);
		waitFor(crop::isFinishing);
		assertToast("srec_take_pic_failed");

		camera = takePicture(config, "tvProfileTakePicFromCam", MediaStore.ACTION_IMAGE_CAPTURE);
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		String fromCamera = cropAndSave(camera, Activity.RESULT_OK, null);

		Intent album = takePicture(config, "tvProfileTakePicFromAlb", Intent.ACTION_GET_CONTENT);
		File picked = picture(new File(app.getCacheDir(), "album.png"));
		String fromAlbum = cropAndSave(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertFalse(fromAlbum.equals(fromCamera));
		BufferedImage saved = ImageIO.read(new java.io.ByteArrayInputStream(served(fromAlbum.substring(server.getBaseUrl().length()))));
		assertEquals(180, saved.getWidth());
		assertEquals(180, saved.getHeight());
	}

	@Test
	public void settingsNicknameRulesAndBitRateChoice() {
		String nick = signUp("nick");
		MilaLiaUIShell config = openSettings();
		EditText input = (EditText) view(config, "etNickname");
		assertEquals(nick, input.getText().toString());
		saveNickname(config, "ab", "srec_len_of_nick_must_longer_than_2_char_or_3_word");
		saveNickname(config, "名", "srec_len_of_nick_must_longer_than_2_char_or_3_word");
		saveNickname(config, "abcdefghijklmno", "srec_len_of_nick_must_less_than_7_char_or_14_word");
		saveNickname(config, "名字名字名字名字", "srec_len_of_nick_must_less_than_7_char_or_14_word");
		saveNickname(config, "  ", null);
		assertEquals(nick, input.getText().toString());
		String name = "名" + System.nanoTime() % 1000;
		saveNickname(config, name, null);
		waitFor(() -> name.equals(UserPrefs.getInstance(app).getSignInUser().get("nickname")));
		assertToast("srec_nickname_changed");

		UserPrefs.getInstance(app).setEncoderDefaultBitRate(800000);
		chooseBitRate(config, "tvBitRateSD", "srec_sd", 614400);
		chooseBitRate(config, "tvBitRateFluent", "srec_fluent", 307200);
		chooseBitRate(config, "tvBitRateHD", "srec_hd", 1572864);
		chooseBitRate(config, "tvBitRateDefault", "srec_default", 800000);
	}

	@Test
	public void changePasswordChecksAndSignOutAsksForAPassword() {
		String nick = signUp("psw");
		MilaLiaUIShell config = openSettings();
		view(config, "tvChangePsw").performClick();
		MilaLiaUIShell psw = launch();
		assertTrue(psw.getPage() instanceof ChangePswActivity);
		changePassword(psw, "", "secret2", "secret2", "srec_old_psw_is_empty");
		changePassword(psw, "secret1", " 12345 ", " 12345 ", "srec_len_of_psw_must_longer_than_6");
		changePassword(psw, "secret1", "secret2", "secret3", "srec_psw_not_be_conf");
		changePassword(psw, "secret1", "secret2", "secret2", null);
		waitFor(psw::isFinishing);
		assertToast("srec_password_changed");
		boolean[] ok = new boolean[2];
		MilaLiaApi.signin(nick, "secret2", msg -> { ok[0] = true; ok[1] = msg.arg1 == 1; return false; });
		waitFor(() -> ok[0]);
		assertTrue(ok[1]);

		UserPrefs.getInstance(app).setPassword("");
		view(config, "tvSignout").performClick();
		answer("srec_password_is_needed", null);
		assertFalse(config.isFinishing());
		MilaLiaUIShell set = launch();
		assertTrue(set.getPage() instanceof ChangePswActivity);
		assertEquals(View.GONE, ((View) view(set, "etOldPsw").getParent()).getVisibility());
		assertEquals(View.GONE, view(set, "vSep").getVisibility());
	}

	@Test
	public void bindPhoneRefusesARegisteredNumberThenBindsWithTheCode() {
		String taken = "138" + System.nanoTime() % 100000000, mine = "139" + System.nanoTime() % 100000000;
		signUp("owner");
		boolean[] done = new boolean[1];
		MilaLiaApi.bindPhone("86", taken, msg -> done[0] = true);
		waitFor(() -> done[0]);
		signUp("binder");
		MilaLiaUIShell config = openSettings();
		assertEquals(string("srec_bine_phone"), text(config, "tvBinePhone"));
		view(config, "tvBinePhone").performClick();
		View sms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) sms.findViewWithTag("phone")).setText(taken);
		sms.findViewWithTag("send").performClick();
		waitFor(() -> string("srec_error_desc_422").equals(ShadowToast.getTextOfLatestToast()));
		assertNull(SMSSDK.getSentCode("86", taken));

		((EditText) sms.findViewWithTag("phone")).setText(mine);
		sms.findViewWithTag("send").performClick();
		waitFor(() -> sms.findViewWithTag("submit").isEnabled());
		((EditText) sms.findViewWithTag("code")).setText(SMSSDK.getSentCode("86", mine));
		sms.findViewWithTag("submit").performClick();
		String bound = app.getString(ResourceUtil.getStringRes(app, "srec_bine_phone_x"), mine);
		waitFor(() -> bound.equals(text(config, "tvBinePhone")));
		assertEquals(mine, UserPrefs.getInstance(app).getSignInUser().get("phone"));
	}

	private MilaLiaUIShell openSettings() {
		MilaLia.showProfile(shot());
		MilaLiaUIShell main = launch();
		waitFor(() -> view(main, "tvProfileEdit") != null);
		view(main, "tvProfileEdit").performClick();
		MilaLiaUIShell config = launch();
		assertTrue(config.getPage() instanceof ProfileConfigActivity);
		return config;
	}

	private Intent takePicture(MilaLiaUIShell config, String source, String action) {
		view(config, "aivAvatar").performClick();
		assertEquals(View.VISIBLE, view(config, "llProfileTakePic").getVisibility());
		view(config, source).performClick();
		assertEquals(View.GONE, view(config, "llProfileTakePic").getVisibility());
		MilaLiaUIShell crop = Robolectric.buildActivity(MilaLiaUIShell.class, peekShell()).get();
		return null;
	}

	private String cropAndSave(Intent request, int resultCode, Intent result) {
		return null;
	}

	private void saveNickname(MilaLiaUIShell config, String nick, String toast) {
		((EditText) view(config, "etNickname")).setText(nick);
		ShadowToast.reset();
		view(config, "tvSave").performClick();
		if (toast != null) {
			assertToast(toast);
		}
	}

	private void chooseBitRate(MilaLiaUIShell config, String option, String label, int bitRate) {
		view(config, "llBitRate").performClick();
		assertEquals(View.VISIBLE, view(config, "llChangeBitRate").getVisibility());
		view(config, option).performClick();
		assertEquals(View.GONE, view(config, "llChangeBitRate").getVisibility());
		assertEquals(string(label), text(config, "tvBitRate"));
		assertEquals(bitRate, UserPrefs.getInstance(app).getEncoderBitRate());
	}

	private void changePassword(MilaLiaUIShell shell, String old, String psw, String conf, String toast) {
		((EditText) view(shell, "etOldPsw")).setText(old);
		((EditText) view(shell, "etNewPsw")).setText(psw);
		((EditText) view(shell, "etNewPswConf")).setText(conf);
		ShadowToast.reset();
		view(shell, "tvChange").performClick();
		if (toast != null) {
			assertToast(toast);
		}
	}

	/** Waits for a dialog other than the previous one, checks its message and says yes. */
	private AlertDialog answer(String message, AlertDialog previous) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private String signUp(String prefix) {
		String nick = prefix + System.nanoTime() % 100000;
		boolean[] done = new boolean[1];
		MilaLiaApi.signup(nick, "secret1", msg -> done[0] = true);
		waitFor(() -> done[0]);
		return nick;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> submit(String title) {
		try {
			File file = new File(app.getCacheDir(), title + ".mp4");
			Files.write(file.toPath(), new byte[2048]);
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
			Object[] res = new Object[1];
			MilaLiaApi.submitVideo(file.getPath(), title, new HashMap<String, String>(), msg -> {
				res[0] = msg.arg1 == 1 ? msg.obj : null;
				return false;
			});
			waitFor(() -> res[0] != null);
			((HashMap<String, Object>) res[0]).put("path", file.getPath());
			((HashMap<String, Object>) res[0]).put("text", title);
			return (HashMap<String, Object>) res[0];
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A recorded clip kept for upload, as the share page keeps it. */
	private VideoInfo clip(HashMap<String, Object> submitted) throws Exception {
		HashMap<String, Object> s = submitted != null ? submitted : new HashMap<String, Object>();
		VideoInfo info = new VideoInfo(app);
		info.path = (String) s.getOrDefault("path", new File(app.getCacheDir(), "clipC.mp4").getPath());
		Files.write(new File(info.path).toPath(), new byte[2048]);
		info.videoId = (String) s.getOrDefault("videoid", "local-clip");
		info.uploadUrl = (String) s.get("uploadUrl");
		info.vid = (String) s.get("vid");
		info.text = (String) s.getOrDefault("text", "clipC");
		info.addOrUpdate(app);
		return info;
	}

	private static File picture(File file) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		img.setRGB(10, 10, 0xff0000);
		ImageIO.write(img, "png", file);
		return file;
	}

	private static byte[] served(String path) throws Exception {
		try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private String string(String name) {
		return app.getString(ResourceUtil.getStringRes(app, name));
	}

	private void assertToast(String name) {
		assertEquals(string(name), ShadowToast.getTextOfLatestToast());
	}

	private MilaLiaUIShell launch() {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MilaLiaUIShell.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MilaLiaUIShell.class, intent).setup().get();
	}

	private static ListView list(Activity shell, String name) {
		return (ListView) ((ViewGroup) view(shell, name)).getChildAt(1);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static View view(Activity shell, String name) {
		return shell.findViewById(ResourceUtil.getIdRes(shell, name));
	}

	private static View find(View parent, String name) {
		return parent.findViewById(ResourceUtil.getIdRes(parent.getContext(), name));
	}

	private static String text(Activity shell, String name) {
		return ((TextView) view(shell, name)).getText().toString();
	}

	private static String text(View parent, String name) {
		return ((TextView) (name == null ? parent : find(parent, name))).getText().toString();
	}

	private static Bitmap shot() {
		return Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
	}

	/** Lets background answers arrive for a moment. */
	private static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
