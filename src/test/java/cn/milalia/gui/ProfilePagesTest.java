/*
 * Tests the profile tab, another player's profile and the settings pages reached from it, each
 * against a fresh local server. Each test signs up the users it needs, and the last sign-up
 * becomes the current user. Data is seeded through API calls, and clip() stores local upload
 * records. Pages are opened through MilaLia or by clicks and then picked up with launch(). Private
 * helpers fill forms and check toasts, answer dialogs, write picture files, measure what the
 * server holds for an upload and reach list rows.
 */
package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.PullToRefreshView;
import cn.milalia.stub.sms.SmsService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: my profile (tab 3), another player's profile, and the profile settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfilePagesTest extends PageTests {

	@Test
	public void myProfilePagesUploadsDeletesAndSignsOut() throws Exception {
		String nick = signUp("me");
		// With the three submits made by clip() below, the user has 21 videos on the server.
		for (int i = 0; i < 18; i++) {
			submit("v" + i);
		}
		VideoInfo a = clip("clipA"), b = clip("clipB"), c = clip("clipC");
		// This altered address is why retrying b later asks for a re-upload.
		b.uploadUrl += "0"; // an upload the server lost
		MilaLia.showProfile(shot());
		MilaLiaUIShell main = launch(MainActivity.class);
		ListView list = list(main, "lvProfile");
		// header, 3 local clips, 20 of 21 videos, "next page"
		waitFor(() -> list.getAdapter().getCount() == 25 && view(main, "tvProfileNick") != null);
		assertEquals(nick, text(main, "tvProfileNick"));
		assertEquals("21", text(main, "tvProfileVideoCount"));
		// Clicking the avatar and then letting 300 ms pass with the looper running must not load
		// the next page, so row 24 keeps type 3.
		click(main, "aivProfileAvatar");
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(3, list.getAdapter().getItemViewType(24)); // still "next page"
		// The extra page brings the 21st video, and the new row 24 holds v0, the first one
		// submitted, so the list runs newest first.
		row(list, 24).performClick();
		waitFor(() -> list.getAdapter().getItemViewType(24) == 2);
		assertEquals("v0", text(row(list, 24), "tvTitle"));
		// Row 4 is the first server video, after the header and the three clips.
		find(row(list, 4), "aivThumb").performClick();
		launch(VideoDetailsPage.class);

		for (int i = 3; i >= 1; i--) {
			row(list, i); // binds the clips' rows, the last first
		}
		// Binding a clip's row attaches that row to its VideoInfo, which is how each clip's own
		// buttons are reached here.
		View rowA = (View) a.getAttachment(), rowB = (View) b.getAttachment(), rowC = (View) c.getAttachment();
		find(rowA, "aivUploadingThumb").performClick();
		launch(VideoPlayerActivity.class);
		// The upload asks about the network first; after the yes, the local file is removed,
		// progress reaches 100 and the server holds all 2048 bytes.
		find(rowA, "tvRetry").performClick();
		AlertDialog wifi = answer("srec_you_are_not_in_wifi_envi", null);
		waitFor(() -> !new File(a.path).exists());
		assertEquals(100, a.progress);
		assertEquals(2048, served(a));
		find(rowB, "tvRetry").performClick();
		// The wifi dialog is passed as the previous one, so the answer waits for the newer
		// re-upload question.
		answer("srec_need_to_reupload", wifi);
		waitFor(() -> !new File(b.path).exists());
		assertEquals(View.VISIBLE, find(rowB, "vUploadProgress").getVisibility());
		assertEquals(2048, served(b));
		// Deleting works at once on disk and in the stored list; only the adapter count has to be
		// waited for.
		find(rowC, "tvDelete").performClick();
		assertFalse(new File(c.path).exists());
		assertFalse(VideoInfo.getVideos(app).contains(c));
		waitFor(() -> list.getAdapter().getCount() == 22);

		click(main, "tvProfileEdit");
		MilaLiaUIShell config = launch(ProfileConfigActivity.class);
		click(config, "tvSignout");
		// Signing out finishes settings and clears the stored user id before the sign-in page
		// opens.
		assertTrue(config.isFinishing());
		assertNull(UserPrefs.getInstance(app).getUserid());
		MilaLiaUIShell signin = launch(SigninActivity.class);
		form(signin, "tvSignin", null, "etSigninNick", nick, "etSigninPsw", "secret1");
		waitFor(signin::isFinishing);
		ListView again = list(main, "lvProfile");
		// Signing in again rebuilds the profile list, so a different ListView instance must appear
		// with the same 22 rows.
		waitFor(() -> again != list && again.getAdapter().getCount() == 22);
	}

	@Test
	public void otherPlayersProfileAndFollow() throws Exception {
		// The second sign-up makes "fan" the current user, so the first user's videos can be
		// followed.
		String other = signUp("ta");
		submit("t1");
		submit("t2");
		signUp("fan");
		MilaLia.showVideoCenter(shot());
		ListView centre = list(launch(MainActivity.class), "lvVideoCenterList");
		// Three rows: the two videos and one more.
		waitFor(() -> centre.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, find(row(centre, 1), "rlFollow").getVisibility());
		find(row(centre, 1), "aivAvatar").performClick();
		MilaLiaUIShell page = launch(ProfileOtherActivity.class);
		ListView list = list(page, "ptrProfile");
		// Three rows again, with t2 at position 1, so the newest video comes first.
		waitFor(() -> list.getAdapter().getCount() == 3 && view(page, "tvProfileNick") != null);
		assertEquals(other, text(page, "tvProfileNick"));
		assertEquals("2", text(page, "tvProfileVideoCount"));
		assertEquals("t2", text(row(list, 1), "tvTitle"));
		// On another player's profile the edit button serves as the follow toggle.
		assertEquals(View.VISIBLE, view(page, "tvProfileEdit").getVisibility());
		assertEquals(string("srec_follow_ta"), text(page, "tvProfileEdit"));
		// First pass follows (fans 1, label becomes cancel), second pass unfollows (fans 0). The
		// pull refresh reloads the counts and the label must keep its value.
		for (String fans : new String[] {"1", "0"}) {
			String then = string(fans.equals("1") ? "srec_cancel_following" : "srec_follow_ta");
			click(page, "tvProfileEdit");
			waitFor(() -> then.equals(text(page, "tvProfileEdit")));
			((PullToRefreshView) view(page, "ptrProfile")).performPulling(true);
			waitFor(() -> fans.equals(text(page, "tvProfileFansCount")));
			assertEquals(then, text(page, "tvProfileEdit"));
		}
		// a follow here reloads the video centre behind, which then hides its follow button
		click(page, "tvProfileEdit");
		waitFor(() -> string("srec_cancel_following").equals(text(page, "tvProfileEdit")));
		// Finishing the page returns to the video centre, whose reload is what the next wait sees.
		page.getPage().finish();
		waitFor(() -> find(row(centre, 1), "rlFollow").getVisibility() == View.INVISIBLE);
	}

	@Test
	public void avatarFromCameraAndAlbum() throws Exception {
		signUp("pic");
		MilaLiaUIShell config = openSettings();
		newAvatar(config, null);
		// The album path answers with a 400x300 PNG from the cache directory.
		String url = newAvatar(config, new Intent().setData(Uri.fromFile(picture(new File(app.getCacheDir(), "a.png")))));
		// The new avatar is fetched from the server it was uploaded to and its height checked.
		assertEquals(180, ImageIO.read(new URL(url)).getHeight());
	}

	@Test
	public void nicknameRulesAndBitRate() {
		String nick = signUp("nick");
		MilaLiaUIShell config = openSettings();
		// a CJK character counts two words
		form(config, "tvSave", "srec_len_of_nick_must_longer_than_2_char_or_3_word", "etNickname", "名");
		form(config, "tvSave", "srec_len_of_nick_must_less_than_7_char_or_14_word", "etNickname", "名字名字名字名字");
		// A blank nickname shows no error toast and puts the current nick back into the field.
		form(config, "tvSave", null, "etNickname", "  ");
		assertEquals(nick, text(config, "etNickname"));
		// One CJK character plus up to three digits counts 2 to 5 words, inside both limits.
		String name = "名" + System.nanoTime() % 1000;
		form(config, "tvSave", null, "etNickname", name);
		waitFor(() -> string("srec_nickname_changed").equals(ShadowToast.getTextOfLatestToast()));

		// Setting the default first gives the "Default" choice a known rate.
		UserPrefs.getInstance(app).setEncoderDefaultBitRate(800000);
		// Pairs of button suffix and expected encoder rate; the button's label string is "srec_"
		// plus the lower-cased suffix.
		String[] choices = {"SD", "614400", "Fluent", "307200", "HD", "1572864", "Default", "800000"};
		for (int i = 0; i < choices.length; i += 2) {
			click(config, "llBitRate");
			click(config, "tvBitRate" + choices[i]);
			assertEquals(string("srec_" + choices[i].toLowerCase()), text(config, "tvBitRate"));
			assertEquals(Integer.parseInt(choices[i + 1]), UserPrefs.getInstance(app).getEncoderBitRate());
		}
	}

	@Test
	public void passwordChecksAndSignOutWithoutPassword() {
		signUp("psw");
		MilaLiaUIShell config = openSettings();
		click(config, "tvChangePsw");
		MilaLiaUIShell psw = launch(ChangePswActivity.class);
		// Groups of four: old password, new, confirmation and expected toast. The middle group
		// shows that spaces around " 12345 " are not counted.
		String[] tries = {"", "secret2", "secret2", "srec_old_psw_is_empty", "secret1", " 12345 ", " 12345 ",
				"srec_len_of_psw_must_longer_than_6", "secret1", "secret2", "secret3", "srec_psw_not_be_conf"};
		for (int i = 0; i < tries.length; i += 4) {
			form(psw, "tvChange", tries[i + 3], "etOldPsw", tries[i], "etNewPsw", tries[i + 1], "etNewPswConf", tries[i + 2]);
		}
		// The old-password field still holds "secret1" from the last try, so only the new fields
		// are set.
		form(psw, "tvChange", null, "etNewPsw", "secret2", "etNewPswConf", "secret2");
		waitFor(psw::isFinishing);
		assertToast("srec_password_changed");

		// With an empty stored password, signing out is refused; the yes opens the change page
		// without the old-password row and its separator.
		UserPrefs.getInstance(app).setPassword("");
		click(config, "tvSignout");
		answer("srec_password_is_needed", null);
		assertFalse(config.isFinishing());
		MilaLiaUIShell set = launch(ChangePswActivity.class);
		assertEquals(View.GONE, ((View) view(set, "etOldPsw").getParent()).getVisibility());
		assertEquals(View.GONE, view(set, "vSep").getVisibility());
	}

	@Test
	public void bindPhone() {
		// Two numbers that differ in their prefixes; the first is bound by another user through
		// the API so that binding it again fails.
		String taken = "138" + System.nanoTime() % 100000000, mine = "139" + System.nanoTime() % 100000000;
		signUp("owner");
		ok(cb -> MilaLiaApi.bindPhone("86", taken, cb));
		signUp("binder");
		MilaLiaUIShell config = openSettings();
		assertEquals(string("srec_bine_phone"), text(config, "tvBinePhone"));
		click(config, "tvBinePhone");
		// The SMS dialog's fields and buttons are found by tag, not by id.
		View sms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		BiConsumer<String, String> enter = (tag, text) -> ((EditText) sms.findViewWithTag(tag)).setText(text);
		enter.accept("phone", taken);
		sms.findViewWithTag("send").performClick();
		waitFor(() -> string("srec_error_desc_422").equals(ShadowToast.getTextOfLatestToast()));
		// The refused request sends no code for the taken number.
		assertNull(SmsService.getSentCode("86", taken));
		enter.accept("phone", mine);
		sms.findViewWithTag("send").performClick();
		// Submit becomes enabled only after a code has been sent.
		waitFor(() -> sms.findViewWithTag("submit").isEnabled());
		enter.accept("code", SmsService.getSentCode("86", mine));
		sms.findViewWithTag("submit").performClick();
		// The bound label is the format string filled with the new number.
		String bound = app.getString(ResourceUtil.getStringRes(app, "srec_bine_phone_x"), mine);
		waitFor(() -> bound.equals(text(config, "tvBinePhone")));
	}

	private MilaLiaUIShell openSettings() {
		MilaLia.showProfile(shot());
		MilaLiaUIShell main = launch(MainActivity.class);
		// The profile header loads later, so the edit button is absent until then.
		waitFor(() -> view(main, "tvProfileEdit") != null);
		click(main, "tvProfileEdit");
		return launch(ProfileConfigActivity.class);
	}

	/** A camera photo, or the album's answer, through the crop page; returns the new avatar address. */
	private String newAvatar(MilaLiaUIShell config, Intent album) throws Exception {
		// String.valueOf turns a missing avatar into "null", so comparing it with the new value
		// still works.
		String before = avatar();
		click(config, "aivAvatar");
		assertEquals(View.VISIBLE, view(config, "llProfileTakePic").getVisibility());
		click(config, album == null ? "tvProfileTakePicFromCam" : "tvProfileTakePicFromAlb");
		MilaLiaUIShell page = launch(PhotoCropActivity.class);
		// The crop page asks for a picture through an activity started for result; its action
		// shows which source was chosen.
		Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(album == null ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, asked.getAction());
		if (album == null) {
			// For the camera, the photo has to exist at the output address the page asked for
			// before the result arrives with no data.
			picture(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		}
		shadowOf(page).receiveResult(asked, Activity.RESULT_OK, album);
		// Rotate and save are only clicked once the picture is loaded into ivPhoto.
		waitFor(() -> view(page, "ivPhoto") != null && ((ImageView) view(page, "ivPhoto")).getDrawable() != null);
		click(page, "ivRotate");
		click(page, "flSave");
		waitFor(() -> page.isFinishing() && !before.equals(avatar()));
		// The saved avatar is an address under the server's /files/ path.
		assertTrue(avatar().startsWith(server.getBaseUrl() + "/files/"));
		return avatar();
	}

	private String avatar() { return String.valueOf(UserPrefs.getInstance(app).getSignInUser().get("avatar")); }

	private void form(MilaLiaUIShell shell, String button, String toast, String... fields) {
		// fields holds id and text pairs; the toast is checked only when not null, after clearing
		// earlier ones.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) view(shell, fields[i])).setText(fields[i + 1]);
		}
		ShadowToast.reset();
		click(shell, button);
		if (toast != null) {
			assertToast(toast);
		}
	}

	/** Says yes to the next dialog (not previous, which may be null) after checking its message. */
	private AlertDialog answer(String message, AlertDialog previous) {
		// The dialogs are compared by reference, so the wait ends when any newer dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the yes before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** A published clip waiting for its upload, as the share page keeps it. */
	private VideoInfo clip(String title) throws Exception {
		HashMap<String, Object> s = submit(title);
		VideoInfo info = new VideoInfo(app);
		// The same path that submit() wrote, so the record points to the real 2 KB file.
		info.path = app.getCacheDir() + "/" + title + ".mp4";
		info.videoId = (String) s.get("videoid");
		info.uploadUrl = (String) s.get("uploadUrl");
		info.vid = (String) s.get("vid");
		info.text = title;
		// Stores the record locally, where the profile list reads its clip rows.
		info.addOrUpdate(app);
		return info;
	}

	private static File picture(File file) throws Exception {
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private long served(VideoInfo clip) throws Exception {
		// Reports the Content-Length the server gives for the video, which is 2048 once a whole
		// upload is stored.
		return new URL(server.getBaseUrl() + "/videos/" + clip.videoId).openConnection().getContentLengthLong();
	}

	/**
	 * The list is the named container's second child.
	 */
	private static ListView list(Activity a, String name) { return (ListView) ((ViewGroup) view(a, name)).getChildAt(1); }

	/**
	 * A null convertView makes the adapter build and bind a new row on each call.
	 */
	private static View row(ListView list, int position) { return list.getAdapter().getView(position, null, list); }
}
