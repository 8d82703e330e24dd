package cn.milalia.gui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "milalia-demo", null);
		boolean[] done = new boolean[1];
		MilaLiaApi.signup("fan" + System.nanoTime() % 100000, "secret1", msg -> done[0] = true);
		waitFor(() -> done[0]);
	}

	@After
	public void tearDown() {
		System.clearProperty("milalia.server");
		server.stop();
	}

	@Test
	public void videoCentreListsSortsAndLikesThenDetailsOpenTheGameList() throws Exception {
		for (String title : new String[] {"one", "two", "three"}) {
			submit(title);
		}
		MilaLia.showVideoCenter(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		MilaLiaUIShell shell = launch();
		ListView list = list(shell, "lvVideoCenterList");
		// the banner row, then the videos, newest first; no "next page" row
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("three", text(row(list, 1), "tvTitle"));
		assertEquals("one", text(row(list, 3), "tvTitle"));

		find(row(list, 3), "rlLike").performClick();
		waitFor(() -> "1".equals(text(row(list, 3), "tvLikeCount")));
		assertFalse(find(row(list, 3), "rlLike").hasOnClickListeners());

		view(shell, "vVideoCenterSetting").performClick();
		view(shell, "tvFilterLike").performClick();
		waitFor(() -> "one".equals(text(row(list, 1), "tvTitle")));
		assertEquals(4, list.getAdapter().getCount());

		find(row(list, 2), "aivThumb").performClick();
		MilaLiaUIShell details = launch();
		assertTrue(details.getPage() instanceof VideoDetailsPage);
		waitFor(() -> view(details, "aivGameIcon").hasOnClickListeners());
		view(details, "aivGameIcon").performClick();
		MilaLiaUIShell game = launch();
		assertTrue(game.getPage() instanceof VideoListActivity);
		ListView games = list(game, "ptrVideos");
		waitFor(() -> games.getAdapter().getCount() == 4);
		assertEquals("Demo Game", text(row(games, 0), "tvGameName"));
		assertEquals("three", text(row(games, 1), "tvTitle"));
	}

	@Test
	public void emptyVideoCentreShowsOnlyTheBanner() {
		MilaLia.showVideoCenter(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		ListView list = list(launch(), "lvVideoCenterList");
		VideoListAdapter3 adapter = ((InterceptingListView) list).adapter;
		waitFor(() -> adapter.pageIndex == 1);
		assertEquals(0, adapter.totalCount);
		assertEquals(1, list.getAdapter().getCount());
	}

	private void submit(String title) throws Exception {
		File file = new File(app.getCacheDir(), title + ".mp4");
		Files.write(file.toPath(), new byte[2048]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		boolean[] done = new boolean[1];
		MilaLiaApi.submitVideo(file.getPath(), title, new HashMap<String, String>(), msg -> done[0] = msg.arg1 != 2);
		waitFor(() -> done[0]);
	}

	private MilaLiaUIShell launch() {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MilaLiaUIShell.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static ListView list(MilaLiaUIShell shell, String name) {
		return (ListView) ((ViewGroup) view(shell, name)).getChildAt(1);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static View view(MilaLiaUIShell shell, String name) {
		return shell.findViewById(ResourceUtil.getIdRes(shell, name));
	}

	private static View find(View parent, String name) {
		return parent.findViewById(ResourceUtil.getIdRes(parent.getContext(), name));
	}

	private static String text(View parent, String name) {
		return ((TextView) find(parent, name)).getText().toString();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
