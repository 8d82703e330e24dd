/*
 * Exercises the video centre list and a game's video list under Robolectric, against a
 * StandInServer filled through MilaLiaApi. setUp signs up a user whose nickname the rows must then
 * show; submit writes 2048-byte dummy files with fake 5-second metadata and submits them titled
 * v1, v2 and so on, oldest first. Screens are reached through the SDK's show methods and by
 * building MilaLiaUIShell from the next started intent (launch), and rows are read by asking the
 * list's adapter for a fresh view. touch and pull synthesize taps and downward drags to drive
 * pull-to-refresh, and waitFor, shared with SharePanelTest, runs the paused main looper until a
 * condition holds or 10 seconds pass.
 */
package cn.milalia.gui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.VideoDetailsPage;
import cn.milalia.gui.VideoListActivity;
import cn.milalia.stub.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Issue 5: the video centre tab, and a game's video list opened from a video's details page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoCentreTest {
	private StandInServer server;
	private Application app;
	/**
	 * Unique per test instance; rows are checked against it.
	 */
	private String nick = "fan" + System.nanoTime() % 100000;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "milalia-demo", null);
		// Waits for the signup's final answer, so each test starts after it.
		call(cb -> MilaLiaApi.signup(nick, "secret1", cb));
	}

	@After
	public void tearDown() {
		System.clearProperty("milalia.server");
		server.stop();
	}

	@Test
	public void videoCentrePagesSortsRefreshesLikesAndOpensDetails() throws Exception {
		// ids[1..21] hold the clips' ids; ids[0] stays null.
		String[] ids = submit(1, 21);
		// v1 played twice, v2 liked, v3 played and commented: each order puts another video first
		for (String id : new String[] {ids[1], ids[1], ids[3]}) {
			call(cb -> MilaLiaApi.onVideoPlaying(id, cb));
		}
		call(cb -> MilaLiaApi.likeVideo(ids[2], cb));
		call(cb -> MilaLiaApi.commentVideoWithBody(ids[3], "nice", cb));
		MilaLia.showVideoCenter(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		MilaLiaUIShell shell = launch();
		ListView list = list(shell, "lvVideoCenterList");
		// the banner, 20 videos newest first, "next page"
		waitFor(() -> list.getAdapter().getCount() == 22);
		// Position 1 is the newest clip: v21, because submit sends them oldest first.
		View first = row(list, 1);
		assertEquals("v21", text(first, "tvTitle"));
		assertEquals(nick, text(first, "tvNickname"));
		// The 5000 ms duration registered by submit shows as 00:05.
		assertEquals("00:05", text(first, "tvDuration"));
		assertEquals(string("srec_less_than_1_minute"), text(first, "tvPublishTime"));
		waitFor(() -> ((ImageView) find(first, "aivThumb")).getDrawable() != null);
		// Position k holds v(22 - k) while sorted newest first, so row 19 is v3 (played once and
		// commented once) and row 20 is v2 (liked once).
		assertEquals("1", text(row(list, 19), "tvPlayCount"));
		assertEquals("1", text(row(list, 19), "tvCommentsCount"));
		assertEquals("1", text(row(list, 20), "tvLikeCount"));

		// Reaches into the list's own adapter for its banner gallery and page state.
		SrecGallary banner = ((InterceptingListView) list).adapter.gallery;
		waitFor(() -> banner.getChildCount() == 2);
		waitFor(() -> events("/event/slide/view") > 0);
		// A tap at y = 10 falls on the banner, which opens its game page.
		touch(banner, 10, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals("https://games.example/demo-game", web.getDataString());
		waitFor(() -> events("/event/slide/click") == 1);

		// Row 21 is the "next page" row; the second page holds only v1.
		row(list, 21).performClick();
		waitFor(() -> list.getAdapter().getItemViewType(21) == 1);
		assertEquals("v1", text(row(list, 21), "tvTitle"));
		// With all 21 clips loaded, the "next page" row has gone: banner plus 21 clips is still 22
		// rows.
		assertEquals(22, list.getAdapter().getCount());

		// picked back to back, the second while the first still loads: the list ends in the second
		for (String pick : new String[] {"tvFilterPlay", "tvFilterLike"}) {
			view(shell, "vVideoCenterSetting").performClick();
			view(shell, pick).performClick();
		}
		// Ends in the like order, where v2 comes first.
		waitFor(() -> "v2".equals(text(row(list, 1), "tvTitle")));

		// Pairs of a filter view and the title that filter puts first: v1 played twice, v2 liked,
		// v3 played and commented, v21 the newest.
		String[] firsts = {"tvFilterPlay", "v1", "tvFilterLike", "v2", "tvFilterAll", "v3", "tvFilterNewest", "v21"};
		for (int i = 0; i < firsts.length; i += 2) {
			view(shell, "vVideoCenterSetting").performClick();
			// The setting button must open the filter layer before each pick.
			assertEquals(View.VISIBLE, view(shell, "llFilterLayer").getVisibility());
			view(shell, firsts[i]).performClick();
			String want = firsts[i + 1];
			waitFor(() -> want.equals(text(row(list, 1), "tvTitle")));
		}
		// Each sort reloads from the first page: banner, 20 clips and the "next page" row.
		assertEquals(22, list.getAdapter().getCount());

		// v22 now exists on the server but not yet in the list.
		submit(22, 22);
		pull(view(shell, "lvVideoCenterList"), 10); // on the banner: it is the banner's
		// Still on the first page: the pull that started on the banner did not refresh the list.
		assertEquals(1, ((InterceptingListView) list).adapter.pageIndex);
		// Starting just below the banner, the pull belongs to the list, which refreshes and puts
		// v22 first.
		pull(view(shell, "lvVideoCenterList"), banner.getBottom() + 10);
		waitFor(() -> "v22".equals(text(row(list, 1), "tvTitle")) && list.getAdapter().getCount() == 22);

		View liked = row(list, 1);
		find(liked, "rlLike").performClick();
		waitFor(() -> "1".equals(text(liked, "tvLikeCount")));
		// drawn again, even into a row that showed a video not liked, it stays liked
		View again = list.getAdapter().getView(1, row(list, 3), list);
		assertEquals("1", text(again, "tvLikeCount"));
		// No click listener is left, so a liked video cannot be liked twice from the list.
		assertFalse(find(again, "rlLike").hasOnClickListeners());

		find(row(list, 1), "aivThumb").performClick();
		MilaLiaUIShell details = launch();
		assertTrue(details.getPage() instanceof VideoDetailsPage);
		// The details page opened from the thumbnail shows the tapped video.
		waitFor(() -> "v22".equals(text(details, "tvText")));
	}

	@Test
	public void gameListFromTheDetailsPageShowsTheGamePagesAndRefreshes() throws Exception {
		String[] ids = submit(1, 21);
		// Opens the details page for v21 directly, without the video centre.
		VideoDetailsPage page = new VideoDetailsPage();
		page.setVideoId(ids[21]);
		page.show(app, null);
		MilaLiaUIShell details = launch();
		// The game icon gets its click listener only once the details have loaded.
		waitFor(() -> view(details, "aivGameIcon").hasOnClickListeners());
		view(details, "aivGameIcon").performClick();
		MilaLiaUIShell game = launch();
		assertTrue(game.getPage() instanceof VideoListActivity);
		ListView list = list(game, "ptrVideos");
		// the game, 20 videos, "next page"
		waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals("Demo Game", text(row(list, 0), "tvGameName"));
		assertEquals("v21", text(row(list, 1), "tvTitle"));

		submit(22, 22);
		// This list has no banner, so a pull from y = 10 refreshes it.
		pull(view(game, "ptrVideos"), 10);
		waitFor(() -> "v22".equals(text(row(list, 1), "tvTitle")));
		row(list, 21).performClick();
		// After the refresh 22 clips exist: game row, v22 to v3 at positions 1 to 20, then v2 and
		// v1 from the second page, 23 rows in all.
		waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals("v2", text(row(list, 21), "tvTitle"));
	}

	@Test
	public void emptyVideoCentreShowsOnlyTheBannerAndAFailedLoadEndsItsRefresh() {
		MilaLia.showVideoCenter(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		MilaLiaUIShell shell = launch();
		ListView list = list(shell, "lvVideoCenterList");
		VideoListAdapter3 adapter = ((InterceptingListView) list).adapter;
		// pageIndex reaches 1 once the first load has finished.
		waitFor(() -> adapter.pageIndex == 1);
		assertEquals(0, adapter.totalCount);
		// With no clips, the banner is the only row and no "next page" row is added.
		assertEquals(1, list.getAdapter().getCount());

		// no server answers: the refresh ends all the same, and another may start
		System.setProperty("milalia.server", "http://127.0.0.1:1");
		// Run again after the address changes, so the API uses the new address.
		MilaLiaApi.init(app);
		PullToRefreshView ptr = (PullToRefreshView) view(shell, "lvVideoCenterList");
		// The first pull is accepted and starts a refresh that cannot succeed.
		assertTrue(ptr.performPulling(true));
		// Another pull is accepted only once the failed refresh has ended.
		waitFor(() -> ptr.performPulling(true));
	}

	/** Clips "v<from>".."v<to>", oldest first; returns their ids by number. */
	private String[] submit(int from, int to) throws Exception {
		// Sized to + 1 so ids are indexed by clip number; indexes below from stay null.
		String[] ids = new String[to + 1];
		for (int i = from; i <= to; i++) {
			File file = new File(app.getCacheDir(), "v" + i + ".mp4");
			// The bytes are zeros, not real video; the retriever shadow supplies the duration and
			// size instead.
			Files.write(file.toPath(), new byte[2048]);
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
			// The title is the file name without .mp4, so clip 7 is titled v7.
			HashMap<?, ?> res = (HashMap<?, ?>) call(cb -> MilaLiaApi.submitVideo(file.getPath(), file.getName().replace(".mp4", ""),
					new HashMap<String, String>(), cb));
			ids[i] = (String) res.get("videoid");
		}
		return ids;
	}

	private static Object call(Consumer<Handler.Callback> api) {
		Object[] res = new Object[1];
		boolean[] done = new boolean[1];
		api.accept(msg -> {
			res[0] = msg.obj;
			// Messages with arg1 2 do not end the wait; any other arg1 does, and the last obj seen
			// is returned.
			return done[0] = msg.arg1 != 2;
		});
		waitFor(() -> done[0]);
		return res[0];
	}

	private int events(String path) {
		// Counts every event the server recorded under this path, read afresh each time.
		return (int) server.getEvents().stream().filter(e -> path.equals(e.get("event"))).count();
	}

	/** A tap at y; with more moves, a pull down (each move 120 px lower) that starts at y. */
	private static void touch(View v, float y, int... actions) {
		// All events share one down time t; event i is stamped t + i.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// For DOWN, three MOVEs and UP the y values are y, y + 120, y + 240, y + 360, y + 360,
			// so the lift comes where the last move ended; for a two-event tap min(i, 0) keeps
			// both at y. x is always 10.
			float at = y + 120 * Math.min(i, actions.length - 2);
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 10, at, 0));
		}
	}

	private static void pull(View ptr, float y) {
		// the list learns it is at its top when its scroll bar is drawn
		((ScrollableListView) ((ViewGroup) ptr).getChildAt(1)).computeVerticalScrollOffset();
		// Three moves of 120 px each drag the list 360 px down before the lift.
		touch(ptr, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	private MilaLiaUIShell launch() {
		// Waits until a started intent is recorded, then builds the shell activity from it and
		// takes it out of the queue.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MilaLiaUIShell.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private String string(String name) {
		return app.getString(ResourceUtil.getStringRes(app, name));
	}

	private static ListView list(MilaLiaUIShell shell, String name) {
		// The pull-to-refresh view wraps its list as child 1.
		return (ListView) ((ViewGroup) view(shell, name)).getChildAt(1);
	}

	private static View row(ListView list, int position) {
		// A new view each time, with no view to reuse, so it shows the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static View view(MilaLiaUIShell shell, String name) {
		// Ids are resolved by name, with the shell as context.
		return shell.findViewById(ResourceUtil.getIdRes(shell, name));
	}

	private static View find(View parent, String name) {
		return parent.findViewById(ResourceUtil.getIdRes(parent.getContext(), name));
	}

	private static String text(View parent, String name) {
		return ((TextView) find(parent, name)).getText().toString();
	}

	private static String text(MilaLiaUIShell shell, String name) {
		return ((TextView) view(shell, name)).getText().toString();
	}

	static void waitFor(BooleanSupplier condition) {
		// Ten-second limit from the first check.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// In paused looper mode queued main-thread work runs only when the test idles the
			// looper.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets work on other threads, such as network calls, move on
				// between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of ending the wait early.
				throw new AssertionError(e);
			}
		}
	}
}
