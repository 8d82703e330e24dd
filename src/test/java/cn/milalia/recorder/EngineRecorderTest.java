/*
 * Records a clip through each of three engine integrations, a GLSurfaceView subclass, a
 * Cocos2dxActivity and a SrecUnityPlayerActivity, and checks the states reported, the mp4 written
 * and the share it opens. Two shadows make this possible under Robolectric: GLThreadShadow keeps
 * the renderer so the test calls its surface and frame callbacks itself, and NativeCodeShadow runs
 * only Activity's own onCreate for a NativeActivity. setUp points the SDK at a loopback address
 * and installs DeviceCodecs before each test. Each test starts recording, drives frames or sound
 * through until and record past the 4-second minimum, then hands the output path to assertClip and
 * assertShare.
 */
package cn.milalia.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import cn.milalia.MilaLiaUIShell;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.FakeActivity;
import cn.milalia.gui.MainActivity;
import cn.milalia.stub.device.DeviceCodecs;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.cpp.GameNative;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A recording through each engine: GLSurfaceView, Cocos2d-x and Unity (stand-ins in stubs/engines). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineRecorderTest.GLThreadShadow.class, EngineRecorderTest.NativeCodeShadow.class})
public class EngineRecorderTest {

	/** The device's GL thread needs a real surface: the view keeps its renderer and the test runs it. */
	@Implements(GLSurfaceView.class)
	public static class GLThreadShadow extends ShadowGLSurfaceView {
		/**
		 * Set by setRenderer below and read by the test to drive the surface and frame callbacks
		 * by hand.
		 */
		GLSurfaceView.Renderer renderer;

		@Implementation
		protected void setRenderer(GLSurfaceView.Renderer renderer) {
			this.renderer = renderer;
		}
	}

	/** A NativeActivity loads the game's native code (Unity's library), which cannot be had here. */
	@Implements(NativeActivity.class)
	public static class NativeCodeShadow extends ShadowActivity {
		@RealObject
		NativeActivity nativeActivity;

		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
			// Calls Activity.onCreate directly, skipping NativeActivity's own onCreate and its
			// library loading.
			reflector(ActivityCreate.class, nativeActivity).onCreate(savedInstanceState);
		}
	}

	@ForType(Activity.class)
	interface ActivityCreate {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

	public static class GLGameView extends SrecGLSurfaceView {
		public GLGameView(Context context) {
			super(context);
		}

		@Override
		protected String getMilaLiaAppkey() {
			// The app key the SDK reads for this view's recordings.
			return "gl-key";
		}
	}

	public static class CocosGame extends Cocos2dxActivity {
		@Override
		public Cocos2dxGLSurfaceView onCreateView() {
			// The game view comes from the recorder, which attaches itself to it, given the app
			// key.
			return Cocos2DRecorder.getCocos2dxGLSurfaceView("c2d-key");
		}
	}

	@Before
	public void setUp() {
		// Points the SDK at a loopback address; no test here starts a server.
		System.setProperty("milalia.server", "http://127.0.0.1:9");
		DeviceCodecs.install();
	}

	@Test
	public void recordsAGLSurfaceView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GLGameView view = new GLGameView(activity);
		int[] drawn = new int[1];
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

			public void onSurfaceChanged(GL10 gl, int width, int height) {}

			public void onDrawFrame(GL10 gl) {
				drawn[0]++;
			}
		});
		activity.setContentView(view, new ViewGroup.LayoutParams(320, 240));
		// Lets the view be attached and laid out at 320x240 before its renderer is read.
		idle();
		// The renderer the view registered; drawn below shows that the test's own onDrawFrame is
		// reached through it.
		GLSurfaceView.Renderer gl = ((GLThreadShadow) Shadow.extract(view)).renderer;
		gl.onSurfaceCreated(null, null);
		// Without a GL thread nothing else calls these, so the test reports the 320x240 surface
		// itself.
		gl.onSurfaceChanged(null, 320, 240);
		GLRecorder recorder = view.getRecorder();
		// Collects every state callback in order for the exact comparison below.
		List<Integer> states = new CopyOnWriteArrayList<Integer>();
		recorder.setOnRecorderStateListener((r, state) -> states.add(state));
		recorder.setText("gl clip");
		recorder.addCustomAttr("level", "3");
		recorder.startRecorder();
		Runnable frame = () -> gl.onDrawFrame(null);
		until(frame, () -> recorder.getState() == Recorder.STATE_STARTED);
		// A stop right after the start is refused with a toast, and the recorder stays started.
		recorder.stopRecorder();
		idle();
		assertEquals("The video must be longer than 4 seconds", ShadowToast.getTextOfLatestToast());
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		String clip = record(recorder, frame, recorder::stopRecorder);
		// Compared as a whole list, so a missing, extra or repeated state callback fails the test.
		assertEquals(Arrays.asList(1, 2, 7, 0), states);
		assertClip(clip, 320, 240);
		// More than 25 frames were drawn over the more than 4.3 seconds recorded.
		assertTrue(drawn[0] > 25);
		assertShare(frame, recorder::showShare, clip, "gl clip");
		// The custom attribute set before the start travels with the shared clip.
		assertEquals("3", VideoInfo.currentVideo.attData.get("level"));
	}

	@Test
	public void recordsACocos2dxGame() throws Exception {
		Robolectric.buildActivity(CocosGame.class).setup();
		Cocos2DRecorder recorder = Cocos2DRecorder.getInstance(null);
		Runnable tick = () -> {};
		// Waits until the frame renderer knows its frame size, that is until the game view is up.
		until(tick, () -> recorder.frameRenderer.getFrameWidth() > 0);
		// the game's window: 160x120 design units at twice the scale
		recorder.setWinSize(160, 120);
		recorder.setWinScale(2, 2);
		// An int listener: states go to the game's native side, which GameNative.receivedStates
		// reads back.
		recorder.setOnRecorderStateListener(7);
		recorder.setText("c2d clip");
		recorder.start();
		String clip = record(recorder, tick, recorder::stop);
		assertArrayEquals(new int[]{7, 1, 7, 2, 7, 7, 7, 0}, GameNative.receivedStates());
		// 160x120 design units at scale 2 gives 320x240 in the clip.
		assertClip(clip, 320, 240);
		assertShare(tick, recorder::showShare, clip, "c2d clip");
	}

	@Test
	public void recordsAUnityGame() throws Exception {
		SrecUnityPlayerActivity activity = Robolectric.buildActivity(SrecUnityPlayerActivity.class).setup().get();
		UnityCapturePlayer player = (UnityCapturePlayer) activity.getPlayer();
		// Waits until the player knows its frame size before recording starts.
		until(() -> {}, () -> player.getFrameWidth() > 0);
		UnityRecorder recorder = UnityRecorder.getInstance("u3d-key");
		// States arrive as messages to this object and method name, read back from
		// UnityPlayer.sentMessages.
		recorder.setOnRecorderStateListener("Recorder", "OnRecorderState");
		recorder.setText("u3d clip");
		recorder.start();
		// the game's sound, as its script plays it into the recorder's track (AndroidJavaObject)
		Field field = UnityRecorder.class.getDeclaredField("audioCapture");
		field.setAccessible(true);
		AudioTrack sound = (AudioTrack) field.get(recorder);
		byte[] pcm = new byte[4096];
		// Every odd byte gets a sine value of magnitude up to 40, repeating every 200 bytes; even
		// bytes stay zero, so the sound is not silent.
		for (int i = 0; i < pcm.length; i += 2) {
			pcm[i + 1] = (byte) (40 * Math.sin(i * Math.PI / 100));
		}
		// Each tick writes the whole buffer, so sound keeps flowing while recording.
		Runnable tick = () -> sound.write(pcm, 0, pcm.length);
		String clip = record(recorder, tick, recorder::stop);
		List<String> received = new ArrayList<String>();
		for (String[] message : UnityPlayer.sentMessages) {
			received.add(String.join(" ", message));
		}
		assertEquals(Arrays.asList("Recorder OnRecorderState 1", "Recorder OnRecorderState 2",
				"Recorder OnRecorderState 7", "Recorder OnRecorderState 0"), received);
		// The clip takes the player's own frame size.
		assertClip(clip, player.getFrameWidth(), player.getFrameHeight());
		assertShare(tick, recorder::showShare, clip, "u3d clip");
	}

	/** Waits for the start, records past the 4-second minimum, stops, and waits for the clip. */
	private static String record(Recorder recorder, Runnable tick, Runnable stop) throws Exception {
		// Waits for the start, so the 4.3 s below count from it.
		until(tick, () -> recorder.getState() == Recorder.STATE_STARTED);
		long started = System.currentTimeMillis();
		// 4300 ms gives a margin over the 4-second minimum that refused the early stop.
		until(tick, () -> System.currentTimeMillis() - started > 4300);
		stop.run();
		// The output path is read only after the stopped state, once the file is written.
		until(tick, () -> recorder.getState() == Recorder.STATE_STOPPED);
		return recorder.getOutputPath();
	}

	/** The mp4 has an H.264 track at the frame size (as long as the recording) and an AAC track, both with samples. */
	private static void assertClip(String path, int width, int height) throws Exception {
		HashMap<String, Long> samples = new HashMap<String, Long>();
		try (IsoFile iso = new IsoFile(path)) {
			for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
				String type = track.getMediaBox().getHandlerBox().getHandlerType();
				// Sample counts are keyed by handler type, such as vide and soun.
				samples.put(type, track.getSampleTableBox().getSampleSizeBox().getSampleCount());
				if (type.equals("vide")) {
					MediaHeaderBox mdhd = track.getMediaBox().getMediaHeaderBox();
					// Duration is in timescale units; dividing gives seconds, which must lie
					// between 4 and 6.
					double seconds = mdhd.getDuration() / (double) mdhd.getTimescale();
					assertTrue(seconds + " s", seconds > 4 && seconds < 6);
					VisualSampleEntry entry = (VisualSampleEntry) track.getSampleTableBox()
							.getSampleDescriptionBox().getSampleEntry();
					assertEquals(width + "x" + height, entry.getWidth() + "x" + entry.getHeight());
				}
			}
		}
		// Exactly two distinct handler types: the checks below need both vide and soun.
		assertEquals(2, samples.size());
		assertTrue(samples.toString(), samples.get("vide") > 0 && samples.get("soun") > 0);
	}

	/** showShare opens the SDK's main page (in its shell) to share the clip with its text. */
	private static void assertShare(Runnable tick, Runnable showShare, String clip, String text)
			throws Exception {
		showShare.run();
		Intent[] started = new Intent[1];
		// The tick keeps running while waiting, so the engine goes on getting frames or sound.
		until(tick, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		assertEquals(MilaLiaUIShell.class.getName(), started[0].getComponent().getClassName());
		// takePage reads the page the intent carries, which must be the SDK's main page.
		assertTrue(FakeActivity.takePage(started[0]) instanceof MainActivity);
		assertEquals(clip, VideoInfo.currentVideo.path);
		assertEquals(text, VideoInfo.currentVideo.text);
	}

	private static void until(Runnable tick, BooleanSupplier done) throws Exception {
		// Thirty-second limit; each round runs one tick, idles the main looper, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			tick.run();
			idle();
			Thread.sleep(20);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
