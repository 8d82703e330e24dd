package cn.milalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import cn.milalia.MilaLia;
import cn.milalia.MilaLiaUIShell;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.ViewRecorder;
import cn.milalia.stub.device.DeviceCodecs;
import cn.milalia.stub.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: a small game host, run under Robolectric, that uses the SDK the way a game
 * would. It starts the stand-in server, initialises the SDK and records its own view for five
 * seconds. Then it opens the SDK's share editor with the clip, where the player signs up on the
 * SDK's sign-in page and shares the clip; last it opens the video centre, which lists the clip, and
 * saves that screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
	private static final String APP_KEY = "milalia-demo";

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty("milalia.server", server.getBaseUrl());
		DeviceCodecs.install();
		Application app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, APP_KEY, "view");
		System.out.println("stand-in server at " + server.getBaseUrl());

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TextView scene = new TextView(game);
		scene.setTextColor(Color.WHITE);
		scene.setBackgroundColor(Color.rgb(30, 90, 160));
		game.setContentView(scene);
		// The scene gets a fixed 480×320 size. The recorder and the bitmaps below use the same
		// size.
		scene.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		scene.layout(0, 0, 480, 320);

		// 1. record the game's view for five seconds
		ViewRecorder recorder = new ViewRecorder(scene, APP_KEY);
		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);
		// 125 frames, 40 ms apart, make 5000 ms: five seconds at 25 frames per second. Each frame
		// moves both the looper clock and the wall clock on by 40 ms.
		for (int i = 0; i < 125; i++) {
			scene.setText("A game scene, frame " + i);
			recorder.onTheEndOfTheFrame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
		recorder.stopRecorder();
		await(recorder, Recorder.STATE_STOPPED);
		// the clip is the one mp4 in the SDK's videos folder, named by its start time
		String clip = new File(app.getCacheDir(), "MilaLia/videoes").listFiles((dir, name) -> name.endsWith(".mp4"))[0].getPath();
		System.out.println("recorded clip: " + clip);
		Movie movie = MovieCreator.build(clip);
		long durationMs = 0;
		for (Track track : movie.getTracks()) {
			System.out.println("  track " + track.getHandler() + ": " + track.getSamples().size() + " samples, "
					+ track.getSampleDescriptionBox().getSampleEntry().getType());
			// The duration in track units times 1000 over the timescale gives milliseconds. For
			// example, 450000 at a timescale of 90000 gives 5000 ms. The longest track wins.
			durationMs = Math.max(durationMs, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
		}
		// the device's media framework reads the clip's metadata; under Robolectric the host tells it
		VisualSampleEntry avc1 = (VisualSampleEntry) movie.getTracks().get(0).getSampleDescriptionBox().getSampleEntry();
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + avc1.getWidth());
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + avc1.getHeight());
		Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		scene.draw(new Canvas(shot));
		// a device gives the nearest frame to the time asked; Robolectric only the frame at that time (the
		// SDK's thumbnails are taken 30% into the clip)
		ShadowMediaMetadataRetriever.addFrame(clip, durationMs * 300, shot);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The SDK sees a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// 2. the share editor; no player is signed in yet, so the SDK's sign-in page opens first
		HashMap<String, String> attData = new HashMap<String, String>();
		attData.put("level", "3");
		MilaLia.showShare(clip, "My first clip", attData, shot);
		// Started activities are taken in order: first the share editor, then the sign-in page it
		// opened.
		MilaLiaUIShell main = launch(app);
		System.out.println("page showing: " + main.getPage().getClass().getName());
		MilaLiaUIShell signin = launch(app);
		System.out.println("page showing: " + signin.getPage().getClass().getName());
		click(signin, "tvGoSignup");
		((EditText) view(signin, "etSignupNick")).setText("player1");
		((EditText) view(signin, "etSignupPsw")).setText("secret1");
		((EditText) view(signin, "etSignupPswConf")).setText("secret1");
		click(signin, "tvSignup");
		// Waits up to 300 idle rounds for the sign-up to finish and close the page.
		for (int i = 0; i < 300 && !signin.isFinishing(); i++) {
			idle();
		}
		System.out.println("signed up, sign-in page closed: " + signin.isFinishing());
		// The file size stays empty until the editor has read the clip.
		for (int i = 0; i < 100 && ((TextView) view(main, "tvShareFileSize")).length() == 0; i++) {
			idle();
		}
		System.out.println("share editor: " + ((TextView) view(main, "tvShareDuration")).getText() + ", "
				+ ((TextView) view(main, "tvShareFileSize")).getText());
		click(main, "flShareToWechat");
		// Waits until the share SDK's dialog is shown.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle();
		}
		// the platform's own share screen (the share SDK's stand-in): the player presses "share"
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toasts are looked up by resource name. The loop stops as soon as any one of them has
		// been shown.
		String[] results = {"srec_share_success", "srec_share_failed", "srec_share_cancel"};
		String result = null;
		for (int i = 0; i < 500 && result == null; i++) {
			idle();
			for (String name : results) {
				String text = app.getString(ResourceUtil.getStringRes(app, name));
				result = ShadowToast.showedToast(text) ? text : result;
			}
		}
		System.out.println("upload: " + ((TextView) view(main, "tvShareUpload")).getText() + ", share: " + result);
		click(main, "ivClose");

		// 3. the video centre lists the shared clip
		MilaLia.showVideoCenter(shot);
		MilaLiaUIShell shell = launch(app);
		for (int i = 0; i < 100; i++) {
			idle();
		}
		System.out.println("page showing: " + shell.getPage().getClass().getName() + ", video centre visible: "
				+ (view(shell, "rlVideoCenter").getVisibility() == View.VISIBLE));
		ListView list = findList(shell.getWindow().getDecorView());
		System.out.println("video centre rows: " + (list == null ? 0 : list.getAdapter().getCount()));

		View screen = shell.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a width or height of 0, so each side is at least 1.
		Bitmap png = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		File out = new File("target/example-screen.png");
		// Creates "target" under the working directory if it is missing.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screen saved to " + out.getAbsolutePath());
		server.stop();
	}

	/**
	 * Searches depth first and returns the first ListView that is shown, or null.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Waits up to 500 idle rounds for an activity start. getNextStartedActivity consumes it, so
	 * the next call gets the following one.
	 */
	private static MilaLiaUIShell launch(Application app) {
		for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			idle();
		}
		return Robolectric.buildActivity(MilaLiaUIShell.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static View view(Activity page, String name) {
		return page.findViewById(ResourceUtil.getIdRes(page, name));
	}

	private static void click(Activity page, String name) {
		view(page, name).performClick();
		idle();
	}

	/**
	 * Runs the main looper's queued work, then sleeps 20 ms so that worker threads can move on.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives up after 1000 rounds without failing; the printed state shows whether the wanted state
	 * was reached.
	 */
	private static void await(Recorder recorder, int state) throws InterruptedException {
		for (int i = 0; i < 1000 && recorder.getState() != state; i++) {
			idle();
		}
		System.out.println("recorder state: " + recorder.getState());
	}
}
