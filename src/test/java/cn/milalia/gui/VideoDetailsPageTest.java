/*
 * Tests a video's details page, the full-screen player and the game download, each against a fresh
 * local server. setUp watches MediaPlayer creation to record every player and give each a 1280x720
 * size. It then signs up the owner, publishes the "run" clip, uploads its bytes and keeps the
 * video id. The tests open the details page the way video lists do and register media info for the
 * address that will play. They then drive clicks and dialogs and count the events the server
 * records through events() and event().
 */
package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.FakeActivity;
import cn.milalia.framework.utils.CryptoUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: a video's details page, the full-screen player and the game download. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@SuppressWarnings("unchecked")
public class VideoDetailsPageTest extends PageTests {
	private File clip;
	private String owner;
	private String videoId;
	/**
	 * Players in creation order; tests take the first or the latest.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// the host's players report a 1280x720 video
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			players.add(mp);
			// The shadow's size fields are private, so they are set by reflection.
			ReflectionHelpers.setField(shadow, "videoWidth", 1280);
			ReflectionHelpers.setField(shadow, "videoHeight", 720);
		});
		owner = signUp("owner");
		HashMap<String, Object> video = submit("run");
		clip = new File(app.getCacheDir(), "run.mp4");
		// Uploading the bytes lets the server serve the clip at /videos/ plus its id.
		ok(cb -> MilaLiaApi.uploadVideo(clip.getPath(), (String) video.get("uploadUrl"), cb));
		videoId = (String) video.get("videoid");
	}

	@Test
	public void detailsPlayInPlaceThenLikeFollowShareAndOpenOwnerAndGame() {
		// A second user becomes current, so like and follow act on someone else's video.
		signUp("viewer");
		Uri url = Uri.parse(server.getBaseUrl() + "/videos/" + videoId);
		// A 5000 ms video with no preparation delay, so prepare completes without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, url), new MediaInfo(5000, 0));
		HashMap<String, Object>[] result = new HashMap[1];
		MilaLiaUIShell shell = open(new FakeActivity() {
			public void onResult(HashMap<String, Object> res) {
				result[0] = res;
			}
		});
		waitFor(() -> "run".equals(text(shell, "tvText")));
		assertEquals("1 video", text(shell, "tvOwnerVideoCount"));
		// not on wifi: playing waits for the viewer's yes
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		MediaPlayer mp = players.get(0);
		waitFor(mp::isPlaying);
		assertEquals(url, shadowOf(mp).getSourceUri());
		waitFor(() -> events("/event/play") == 1);
		// only the fluent quality and the file are playable
		assertEquals(View.GONE, view(shell, "tvHD").getVisibility());
		assertEquals(string("srec_fluent"), text(shell, "tvFluency"));
		// Choosing the original quality restarts playback, and the label changes to original.
		view(shell, "tvFluency").performClick();
		view(shell, "tvOriginal").performClick();
		waitFor(() -> mp.isPlaying() && string("srec_original_quality").equals(text(shell, "tvFluency")));

		view(shell, "rlLike").performClick();
		waitFor(() -> "1".equals(text(shell, "tvLikeCount")));
		view(shell, "rlFollow").performClick();
		waitFor(() -> view(shell, "rlFollow").getVisibility() == View.INVISIBLE);
		// The details reply now reports relation 2 for the viewer after the follow.
		assertEquals(2, this.<HashMap<String, Object>>ok(cb -> MilaLiaApi.getVideoDetails(videoId, cb)).get("relation"));

		((ViewGroup) view(shell, "llPlatforms")).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, view(shell, "llShare").getVisibility());
		view(shell, "tvShareVideo").performClick();
		// The share asks for confirmation before the success toast.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertToast("srec_share_success");
		waitFor(() -> events("/event/snsshare") == 1);

		view(shell, "aivOwnerAvatar").performClick();
		// takePage reads which page a started intent carries, without launching it.
		assertTrue(FakeActivity.takePage(shadowOf(app).getNextStartedActivity()) instanceof ProfileOtherActivity);
		view(shell, "aivGameIcon").performClick();
		assertTrue(FakeActivity.takePage(shadowOf(app).getNextStartedActivity()) instanceof VideoListActivity);

		view(shell, "ivClose").performClick();
		waitFor(shell::isFinishing);
		// After the like and follow, the result handed to the receiver says the video changed.
		assertEquals("true", result[0].get("changed"));
	}

	@Test
	public void turningBeforeFullScreenKeepsThePlayerAndOnlyTheFileFallbackPlays() {
		Uri url = Uri.parse(server.getBaseUrl() + "/videos/" + videoId);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, url), new MediaInfo(5000, 0));
		MilaLiaUIShell shell = open(null);
		VideoDetailsPage page = (VideoDetailsPage) shell.getPage();
		waitFor(() -> "run".equals(text(shell, "tvText")));
		// The controller must keep its height when the device turns before full screen is entered.
		View controller = page.iPlayer.getChildAt(1);
		int height = controller.getLayoutParams().height;
		Configuration land = new Configuration(shell.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		shell.onConfigurationChanged(land);
		assertEquals(height, controller.getLayoutParams().height);

		// details with no play urls: the "mp4" file is offered as the only quality
		page.iDetails.remove("playurls");
		// The first yes answers the network question; without play urls the page then warns that
		// the video is processing, and a second yes plays.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string("srec_video_processing"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		MediaPlayer mp = players.get(players.size() - 1);
		waitFor(mp::isPlaying);
		assertEquals(url, shadowOf(mp).getSourceUri());
	}

	@Test
	public void commentsPageOnAndPostedCommentReloadsButNotTwiceWithin5s() {
		// Eleven comments posted by the owner, so they span two pages.
		for (int i = 1; i <= 11; i++) {
			String text = "comment " + i;
			ok(cb -> MilaLiaApi.commentVideoWithBody(videoId, text, cb));
		}
		signUp("viewer");
		MilaLiaUIShell shell = open(null);
		ViewGroup list = (ViewGroup) view(shell, "llCommentList");
		// ten comments, newest first, then the "next page" item
		waitFor(() -> list.getChildCount() == 11);
		assertEquals("comment 11", text(list.getChildAt(0), "tvComment"));
		assertEquals(owner, text(list.getChildAt(0), "tvNickname"));
		list.getChildAt(10).performClick();
		// The second page holds only comment 1, so the list ends with 11 comments and no next-page
		// item.
		waitFor(() -> list.getChildCount() == 11 && "comment 1".equals(text(list.getChildAt(10), "tvComment")));

		comment(shell, "Nice run");
		waitFor(() -> "Nice run".equals(text(list.getChildAt(0), "tvComment")));
		assertEquals("", text(shell, "etComment"));
		// After the reload the list again holds ten of the now 12 comments plus the next-page
		// item.
		assertEquals(11, list.getChildCount());
		comment(shell, "Again");
		// A second comment within 5 s is refused by a toast.
		assertToast("srec_min_comment_interval_is_5_sec");
	}

	@Test
	public void emptyCommentIsRefusedAndReportShowsSuccess() {
		MilaLiaUIShell shell = open(null);
		// A click listener on the report button shows the details have loaded.
		waitFor(() -> view(shell, "tvReport").hasOnClickListeners());
		// Whitespace alone counts as an empty comment.
		comment(shell, "  ");
		assertToast("srec_comment_can_not_be_empty");

		view(shell, "tvReport").performClick();
		assertEquals(View.VISIBLE, view(shell, "llReport").getVisibility());
		view(shell, "tvReportCancel").performClick();
		assertEquals(View.GONE, view(shell, "llReport").getVisibility());
		view(shell, "tvReport").performClick();
		view(shell, "tvReportVideo").performClick();
		// String.valueOf keeps the comparison working while no toast has been shown yet.
		waitFor(() -> string("srec_report_success").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void fullScreenPlayerTurnsToTheVideoAndOffersAnOutsidePlayerOnError() {
		Uri uri = Uri.fromFile(clip);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new MediaInfo(5000, 0));
		Intent outside = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		player.activityInfo.applicationInfo = new ApplicationInfo();
		// Registers an outside activity for viewing mp4 video, so the page has a player to offer
		// after the error.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(outside, player);

		// The player page is shown directly with a file address, not from the details page.
		VideoPlayerActivity page = new VideoPlayerActivity();
		page.setVideoUri(uri);
		page.show(app, null);
		MilaLiaUIShell shell = launch(VideoPlayerActivity.class);
		MediaPlayer mp = players.get(players.size() - 1);
		waitFor(mp::isPlaying);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shell.getRequestedOrientation());

		// A playback error brings up a dialog offering an outside player; the yes starts the view
		// intent with the same address and type and finishes the shell.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("srec_faile_to_play_try_skip_out"), shadowOf(dialog).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(uri, started.getData());
		assertEquals("video/mp4", started.getType());
		assertTrue(shell.isFinishing());
	}

	@Test
	public void downloadButtonFetchesTheGameAndReportsDownloadAndInstall() throws Exception {
		MilaLiaUIShell shell = open(null);
		waitFor(() -> view(shell, "tvDownload").hasOnClickListeners());
		view(shell, "tvDownload").performClick();
		// another app installed meanwhile is none of the SDK's
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		// the host's download manager numbers its first download 0
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequest(0);
		String apk = "https://games.example/demo-game.apk";
		assertEquals(Uri.parse(apk), shadowOf(request).getUri());

		// the system's downloader finishes
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CryptoUtil.hash(apk));
		Files.write(file.toPath(), new byte[64]);
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.demogame";
		game.versionName = "1.2";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		// Registers the package info the package manager reports for the downloaded file, which
		// gives the package name and version 1.2.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), game);
		// The complete broadcast carries id 0, matching the request above, which records the
		// download event and starts the installer on the file.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		waitFor(() -> events("/event/downloadapp") == 1);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(file.getPath(), installer.getData().getPath());

		shadowOf(app.getPackageManager()).installPackage(game);
		// Installing the game and announcing it records the install event with its package and
		// version, shows a toast and deletes the downloaded file.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demogame")));
		waitFor(() -> events("/event/install") == 1);
		assertEquals("com.example.demogame", event("/event/install").get("apppkg"));
		assertEquals("1.2", event("/event/install").get("appver"));
		assertEquals("1.2", event("/event/downloadapp").get("appver"));
		assertToast("srec_app_installed");
		assertFalse(file.exists());
	}

	private MilaLiaUIShell open(FakeActivity receiver) {
		// as the video lists open it
		VideoDetailsPage page = new VideoDetailsPage();
		page.setVideoId(videoId);
		// receiver gets the page's result and may be null when a test ignores it.
		page.showForResult(app, null, receiver);
		return launch(VideoDetailsPage.class);
	}

	private void comment(MilaLiaUIShell shell, String text) {
		((TextView) view(shell, "etComment")).setText(text);
		// Cleared first so the toast checks after a click see only that click's toast.
		ShadowToast.reset();
		view(shell, "tvAddComment").performClick();
	}

	private void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work posted by the click before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long events(String path) {
		return server.getEvents().stream().filter(e -> path.equals(e.get("event"))).count();
	}

	private HashMap<String, Object> event(String path) {
		// get() throws when no such event was recorded, so callers first wait for its count.
		return server.getEvents().stream().filter(e -> path.equals(e.get("event"))).findFirst().get();
	}
}
