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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.stub.server.StandInServer;
import cn.milalia.stub.share.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the share editor opened by MilaLia.showShare uploads, submits and shares a clip. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharePanelTest {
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
		MilaLiaApi.signup("sharer" + System.nanoTime() % 100000, "secret1", msg -> done[0] = true);
		waitFor(() -> done[0]);
	}

	@After
	public void tearDown() {
		System.clearProperty("milalia.server");
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void clipIsUploadedSubmittedSharedAndListed() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		MilaLiaUIShell shell = open(1536 * 1024);
		assertEquals("00:12", text(shell, "tvShareDuration"));
		assertEquals("1.5 MB", text(shell, "tvShareFileSize"));

		click(shell, "flShareToWechat");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("srec_share_success");
		waitFor(() -> string("srec_video_uploaded").equals(text(shell, "tvShareUpload")));
		assertTrue(((String) Platform.getLastShare("Wechat").get("text")).startsWith("My run http"));

		HashMap<String, Object>[] page = new HashMap[1];
		MilaLiaApi.getAppVideos(null, 0, 20, 1, msg -> (page[0] = (HashMap<String, Object>) msg.obj) == null);
		waitFor(() -> page[0] != null);
		assertEquals("My run", ((ArrayList<HashMap<String, Object>>) page[0].get("list")).get(0).get("title"));
	}

	@Test
	public void onMobileDataOneWarningThenCancelledShareAndFailedUpload() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		MilaLiaUIShell shell = open(2048);
		click(shell, "flShareToSinaWeibo");
		String wifi = string("srec_you_are_not_in_wifi_envi");
		waitFor(() -> alerts(wifi).size() > 0);
		AlertDialog warning = alerts(wifi).get(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		toast("srec_share_cancel");
		assertEquals(1, alerts(wifi).size());

		server.stop();
		server = null;
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("srec_upload_failed");
		assertEquals(string("srec_upload_video"), text(shell, "tvShareUpload"));
	}

	private MilaLiaUIShell open(int size) throws Exception {
		File file = new File(app.getCacheDir(), "clip.mp4");
		Files.write(file.toPath(), new byte[size]);
		String[] meta = {"12500", "640", "360"};
		for (int i = 0; i < 3; i++) { // duration, video width, video height
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), new int[] {9, 18, 19}[i], meta[i]);
		}
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 12500L * 300,
				Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		MilaLia.showShare(file.getPath(), "My run", new HashMap<String, String>(),
				Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		MilaLiaUIShell shell = Robolectric.buildActivity(MilaLiaUIShell.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> text(shell, "tvShareFileSize").length() > 0);
		return shell;
	}

	private void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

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
		waitFor(() -> string(name).equals(ShadowToast.getTextOfLatestToast()));
	}

	private String string(String name) {
		return app.getString(ResourceUtil.getStringRes(app, name));
	}

	private String text(MilaLiaUIShell shell, String name) {
		return ((TextView) shell.findViewById(ResourceUtil.getIdRes(app, name))).getText().toString();
	}

	private void click(MilaLiaUIShell shell, String name) {
		shell.findViewById(ResourceUtil.getIdRes(app, name)).performClick();
	}
}
