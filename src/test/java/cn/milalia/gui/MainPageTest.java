package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.stub.server.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the main page opened through MilaLia, its tabs, and sign-in / sign-up. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainPageTest {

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
	}

	@Test
	public void showOpensMainPageOnItsTabAndCloses() {
		boolean[] done = new boolean[1];
		MilaLiaApi.signup("tabs" + System.nanoTime() % 100000, "secret1", msg -> done[0] = true);
		waitFor(() -> done[0]);

		MilaLia.showProfile(shot());
		MilaLiaUIShell shell = launch();
		assertTrue(shell.getPage() instanceof MainActivity);
		assertEquals(View.VISIBLE, view(shell, "lvProfile").getVisibility());
		assertEquals(View.GONE, view(shell, "rlVideoCenter").getVisibility());
		assertEquals(View.GONE, view(shell, "flShare").getVisibility());

		view(shell, "flPlay").performClick();
		assertEquals(View.VISIBLE, view(shell, "rlVideoCenter").getVisibility());
		assertEquals(View.GONE, view(shell, "lvProfile").getVisibility());
		assertTrue(view(shell, "flPlay").isSelected());
		assertFalse(view(shell, "flInfo").isSelected());

		view(shell, "ivClose").performClick();
		assertTrue(shell.isFinishing());

		MilaLia.showVideoCenter(shot());
		shell = launch();
		assertEquals(View.VISIBLE, view(shell, "rlVideoCenter").getVisibility());

		MilaLia.showShare(new File(app.getCacheDir(), "clip.mp4").getPath(), "my clip", null, shot());
		shell = launch();
		assertEquals(View.VISIBLE, view(shell, "flShare").getVisibility());
		assertEquals(View.VISIBLE, view(shell, "llShare").getVisibility());
		assertTrue(view(shell, "flShare").isSelected());
	}

	@Test
	public void withoutStoredUserSignInPageSignsUpThenMainPageBuilds() {
		MilaLia.showVideoCenter(shot());
		MilaLiaUIShell main = launch();
		// the stored (empty) credentials fail, so the sign-in page opens over the main page
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		MilaLiaUIShell signin = launch();
		assertTrue(signin.getPage() instanceof SigninActivity);
		assertTrue(view(main, "rlVideoCenter") == null);

		view(signin, "tvSignin").performClick();
		assertToast("srec_signin_failed");
		view(signin, "tvGoSignup").performClick();
		assertEquals(View.VISIBLE, view(signin, "llSignupLayer").getVisibility());
		assertEquals(View.GONE, view(signin, "llSigninLayer").getVisibility());

		String nick = "new" + System.nanoTime() % 100000;
		signUp(signin, "ab", "secret1", "secret1", "srec_len_of_nick_must_longer_than_2_char_or_3_word");
		signUp(signin, "abcdefghijklmno", "secret1", "secret1", "srec_len_of_nick_must_less_than_7_char_or_14_word");
		signUp(signin, nick, " 12345 ", " 12345 ", "srec_len_of_psw_must_longer_than_6");
		signUp(signin, nick, "secret1", "secret2", "srec_psw_not_be_conf");
		signUp(signin, nick, "secret1", "secret1", null);
		MilaLiaUIShell s = signin;
		waitFor(s::isFinishing);

		assertEquals(View.VISIBLE, view(main, "rlVideoCenter").getVisibility());
		assertFalse(main.isFinishing());
	}

	private void signUp(MilaLiaUIShell shell, String nick, String psw, String conf, String toast) {
		((EditText) view(shell, "etSignupNick")).setText(nick);
		((EditText) view(shell, "etSignupPsw")).setText(psw);
		((EditText) view(shell, "etSignupPswConf")).setText(conf);
		ShadowToast.reset();
		view(shell, "tvSignup").performClick();
		if (toast != null) {
			assertToast(toast);
		}
	}

	private void assertToast(String name) {
		assertEquals(app.getString(ResourceUtil.getStringRes(app, name)), ShadowToast.getTextOfLatestToast());
	}

	private MilaLiaUIShell launch() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(MilaLiaUIShell.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MilaLiaUIShell.class, intent).setup().get();
	}

	private static View view(MilaLiaUIShell shell, String name) {
		return shell.findViewById(ResourceUtil.getIdRes(shell, name));
	}

	private static Bitmap shot() {
		Bitmap b = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 120, 200));
		return b;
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
