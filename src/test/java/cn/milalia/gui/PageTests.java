/*
 * Base class for the page tests. Before each test it starts a local server, points the SDK at it
 * through the milalia.server system property and initializes the SDK on the Robolectric
 * application. After each test it clears the property and stops the server, so no test sees
 * another's data. The helpers look up views and strings by resource name through ResourceUtil,
 * turn started intents into built shells, run API calls to completion and publish clips. All
 * waiting goes through waitFor, which runs queued main-looper work and polls until a condition
 * holds or ten seconds pass.
 */
package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.stub.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** What the page tests share: the stand-in server and SDK set up as a game does, opening shells, views, waiting. */
abstract class PageTests {
	StandInServer server;
	Application app;

	@Before
	public void startServer() throws Exception {
		// The base URL is read back from the running server instead of being fixed.
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "milalia-demo", null);
		// Robolectric's network is 2G, so playing or uploading asks first
		MilaLiaApi.setEnabled(false);
	}

	@After
	public void stopServer() {
		System.clearProperty("milalia.server");
		server.stop();
	}

	/** The shell of the next page shown, which must be a page of the given class. */
	MilaLiaUIShell launch(Class<?> page) {
		// Each call consumes exactly one started intent, in start order; setup() takes the shell
		// through create, start and resume before its page is checked.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		MilaLiaUIShell shell = Robolectric.buildActivity(MilaLiaUIShell.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(page, shell.getPage().getClass());
		return shell;
	}

	/** Runs an API call and returns what it succeeded with. */
	@SuppressWarnings("unchecked")
	<T> T ok(Consumer<Handler.Callback> api) {
		// A one-element array lets the callback lambda hand its reply back to this method.
		Message[] res = new Message[1];
		api.accept(msg -> {
			// Replies with arg1 2 are skipped; the first other reply is copied, because the
			// original Message may be recycled once the callback returns.
			if (msg.arg1 != 2) {
				res[0] = Message.obtain(msg);
			}
			return false;
		});
		waitFor(() -> res[0] != null);
		// The reply's obj is the failure text, so a failed call shows what came back.
		assertEquals(String.valueOf(res[0].obj), 1, res[0].arg1);
		return (T) res[0].obj;
	}

	String signUp(String prefix) {
		String nick = prefix + System.nanoTime() % 100000;
		ok(cb -> MilaLiaApi.signup(nick, "secret1", cb));
		return nick;
	}

	/** Publishes a 5 s, 1280x720 clip of 2 KB (not uploaded). */
	HashMap<String, Object> submit(String title) throws Exception {
		File file = new File(app.getCacheDir(), title + ".mp4");
		// 2048 zero bytes; the shadow metadata below supplies the 5000 ms duration and 1280x720
		// size that the SDK reads instead of real video data.
		Files.write(file.toPath(), new byte[2048]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
		// Callers read videoid, uploadUrl and vid from this reply map.
		return ok(cb -> MilaLiaApi.submitVideo(file.getPath(), title, new HashMap<String, String>(), cb));
	}

	String string(String name) { return app.getString(ResourceUtil.getStringRes(app, name)); }

	void assertToast(String name) { assertEquals(string(name), ShadowToast.getTextOfLatestToast()); }

	static View view(Activity a, String name) { return a.findViewById(ResourceUtil.getIdRes(a, name)); }

	static View find(View v, String name) { return v.findViewById(ResourceUtil.getIdRes(v.getContext(), name)); }

	static void click(Activity a, String name) { view(a, name).performClick(); }

	static String text(Activity a, String name) { return ((TextView) view(a, name)).getText().toString(); }

	static String text(View v, String name) {
		TextView tv = (TextView) find(v, name);
		// Returns null when the view is absent, whereas the Activity overload throws.
		return tv == null ? null : tv.getText().toString();
	}

	static Bitmap shot() { return Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888); }

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Idling before the first check runs work that is already posted; each later round fails
		// after ten seconds, otherwise parks 10 ms so server threads can reply, then idles again.
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			LockSupport.parkNanos(10000000);
		}
	}
}
