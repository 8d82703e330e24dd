package cn.milalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: a small game host, run under Robolectric, that uses the SDK the way a game
 * would. It starts the stand-in server, initialises the SDK, records its own view for a few
 * seconds, then opens the SDK's video centre over a screenshot, signs a player up on the SDK's
 * sign-in page, and saves the video centre's screen as a PNG.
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
		scene.setText("A game scene");
		scene.setTextColor(Color.WHITE);
		scene.setBackgroundColor(Color.rgb(30, 90, 160));
		game.setContentView(scene);
		scene.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		scene.layout(0, 0, 480, 320);

		ViewRecorder recorder = new ViewRecorder(scene, APP_KEY);
		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);
		for (int i = 0; i < 125; i++) {
			scene.setText("A game scene, frame " + i);
			recorder.onTheEndOfTheFrame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
		recorder.stopRecorder();
		await(recorder, Recorder.STATE_STOPPED);
		String clip = new File(app.getCacheDir(), "MilaLia/videoes/.mp4").getPath();
		System.out.println("recorded clip: " + clip);
		Movie movie = MovieCreator.build(clip);
		for (Track track : movie.getTracks()) {
			System.out.println("  track " + track.getHandler() + ": " + track.getSamples().size() + " samples, "
					+ track.getSampleDescriptionBox().getSampleEntry().getType());
		}

		Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		scene.draw(new Canvas(shot));
		MilaLia.showVideoCenter(shot);
		MilaLiaUIShell shell = launch(app);
		System.out.println("page showing: " + shell.getPage().getClass().getName());
		// no player is signed in yet: the SDK opens its sign-in page, where the player signs up
		MilaLiaUIShell signin = launch(app);
		System.out.println("page showing: " + signin.getPage().getClass().getName());
		click(signin, "tvGoSignup");
		((EditText) view(signin, "etSignupNick")).setText("player1");
		((EditText) view(signin, "etSignupPsw")).setText("secret1");
		((EditText) view(signin, "etSignupPswConf")).setText("secret1");
		click(signin, "tvSignup");
		for (int i = 0; i < 300 && !signin.isFinishing(); i++) {
			idle();
		}
		for (int i = 0; i < 100; i++) {
			idle();
		}
		System.out.println("signed up, sign-in page closed: " + signin.isFinishing());
		System.out.println("page showing: " + shell.getPage().getClass().getName() + ", video centre visible: "
				+ (view(shell, "rlVideoCenter").getVisibility() == View.VISIBLE));

		View screen = shell.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		File out = new File("target/example-screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screen saved to " + out.getAbsolutePath());
		server.stop();
	}

	private static MilaLiaUIShell launch(Application app) throws InterruptedException {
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

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(Recorder recorder, int state) throws InterruptedException {
		for (int i = 0; i < 1000 && recorder.getState() != state; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("recorder state: " + recorder.getState());
	}
}
