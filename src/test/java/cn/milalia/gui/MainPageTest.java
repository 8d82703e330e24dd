/*
 * Checks the SDK's main page under Robolectric with a paused main looper, using the server, SDK
 * setup and helpers from PageTests. Each MilaLia show call only queues an activity start, and
 * launch() then builds the shell from that intent, so every show call is followed by a launch. The
 * first test has a signed-up user and checks which tab each entry point opens. The second has no
 * user, so sign-up rules are tried on the sign-in page before the main page fills in.
 */
package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the main page opened through MilaLia, its tabs, and sign-in / sign-up. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainPageTest extends PageTests {

	@Test
	public void showOpensMainPageOnItsTabAndCloses() {
		// Signing up first leaves a current user, so the main page opens directly rather than
		// behind the sign-in page as in the second test.
		signUp("tabs");
		MilaLia.showProfile(shot());
		MilaLiaUIShell shell = launch(MainActivity.class);
		assertEquals(View.VISIBLE, view(shell, "lvProfile").getVisibility());
		assertEquals(View.GONE, view(shell, "rlVideoCenter").getVisibility());
		assertEquals(View.GONE, view(shell, "flShare").getVisibility());

		click(shell, "flPlay");
		assertEquals(View.VISIBLE, view(shell, "rlVideoCenter").getVisibility());
		assertEquals(View.GONE, view(shell, "lvProfile").getVisibility());
		assertTrue(view(shell, "flPlay").isSelected());
		assertFalse(view(shell, "flInfo").isSelected());

		// Closing finishes this shell, so each later show call is followed by a fresh launch and
		// the variable is reassigned.
		click(shell, "ivClose");
		assertTrue(shell.isFinishing());

		MilaLia.showVideoCenter(shot());
		shell = launch(MainActivity.class);
		assertEquals(View.VISIBLE, view(shell, "rlVideoCenter").getVisibility());

		// The file at this path is never written; only the share tab's panels and selection are
		// checked.
		MilaLia.showShare(new File(app.getCacheDir(), "clip.mp4").getPath(), "my clip", null, shot());
		shell = launch(MainActivity.class);
		assertEquals(View.VISIBLE, view(shell, "flShare").getVisibility());
		assertEquals(View.VISIBLE, view(shell, "llShare").getVisibility());
		assertTrue(view(shell, "flShare").isSelected());
	}

	@Test
	public void withoutStoredUserSignInPageSignsUpThenMainPageBuilds() {
		MilaLia.showVideoCenter(shot());
		MilaLiaUIShell main = launch(MainActivity.class);
		// the stored (empty) credentials fail, so the sign-in page opens over the main page
		MilaLiaUIShell signin = launch(SigninActivity.class);
		// Until sign-in succeeds the main page has not inflated its content, so the view is
		// missing rather than hidden.
		assertNull(view(main, "rlVideoCenter"));

		click(signin, "tvSignin");
		assertToast("srec_signin_failed");
		click(signin, "tvGoSignup");
		assertEquals(View.VISIBLE, view(signin, "llSignupLayer").getVisibility());
		assertEquals(View.GONE, view(signin, "llSigninLayer").getVisibility());

		// The suffix has 0 to 5 digits, so the nick is 3 to 8 plain characters and passes both
		// nickname limits that the next two lines break.
		String nick = "new" + System.nanoTime() % 100000;
		signUp(signin, "ab", "secret1", "secret1", "srec_len_of_nick_must_longer_than_2_char_or_3_word");
		signUp(signin, "abcdefghijklmno", "secret1", "secret1", "srec_len_of_nick_must_less_than_7_char_or_14_word");
		// Seven characters with the spaces but five without, so the too-short toast shows the
		// length is judged without them.
		signUp(signin, nick, " 12345 ", " 12345 ", "srec_len_of_psw_must_longer_than_6");
		signUp(signin, nick, "secret1", "secret2", "srec_psw_not_be_conf");
		signUp(signin, nick, "secret1", "secret1", null);
		waitFor(signin::isFinishing);

		assertEquals(View.VISIBLE, view(main, "rlVideoCenter").getVisibility());
		assertFalse(main.isFinishing());
	}

	private void signUp(MilaLiaUIShell shell, String nick, String psw, String conf, String toast) {
		((EditText) view(shell, "etSignupNick")).setText(nick);
		((EditText) view(shell, "etSignupPsw")).setText(psw);
		((EditText) view(shell, "etSignupPswConf")).setText(conf);
		// Clearing first stops a toast from an earlier attempt from passing this check; a null
		// toast means success and skips it.
		ShadowToast.reset();
		click(shell, "tvSignup");
		if (toast != null) {
			assertToast(toast);
		}
	}
}
