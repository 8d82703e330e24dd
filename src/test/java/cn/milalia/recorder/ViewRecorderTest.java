/*
 * Robolectric tests of ViewRecorder and the base Recorder, checked by reading the MP4 they write
 * with mp4parser. They cover a view recording with an early stop, a pause and a resume, the share,
 * profile and video-center pages, frames handed to Recorder directly, RGB565-to-YUV conversion
 * through MilaLiaNative, and encoder settings kept in UserPrefs. setUp gives each test codecs from
 * DeviceCodecs, a fresh StandInServer on port 0 that the milalia.server property points at, and a
 * red 200x120 view. The helpers frames and await drive the main looper, because state changes and
 * toasts are only seen after it runs.
 */
package cn.milalia.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import cn.milalia.biz.UserPrefs;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.stub.device.DeviceCodecs;
import cn.milalia.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native graphics mode makes drawing the view produce real pixels instead of no-op canvas calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewRecorderTest {
	private StandInServer server;
	private Context context;
	private View view;

	@Before
	public void setUp() throws Exception {
		DeviceCodecs.install();
		server = StandInServer.start(0);
		// encoderSettingsAreAskedForOnceAndKept later overwrites this property to cut the server
		// off.
		System.setProperty("milalia.server", server.getBaseUrl());
		context = RuntimeEnvironment.getApplication();
		view = new View(context);
		view.setBackgroundColor(Color.RED);
		// Gives the view a size without a parent; the first test expects a 208x128 video, the next
		// multiples of 16 above 200 and 120.
		view.layout(0, 0, 200, 120);
	}

	@After
	public void tearDown() {
		// setUp starts a new server for every test, so no server state carries from one test to
		// the next.
		server.stop();
	}

	@Test
	public void recordsAViewWithPauseAndEarlyStop() throws Exception {
		// Synchronized because onStateChange may add to it from another thread while the test
		// thread compares it at the end.
		final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		final ViewRecorder recorder = new ViewRecorder(view, "appkey");
		recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
			@Override
			public void onStateChange(Recorder r, int state) {
				states.add(state);
			}
		});
		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);

		// too early: a toast, and the recording goes on
		recorder.stopRecorder();
		// Runs what is queued on the main looper so the toast exists before ShadowToast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(ResourceUtil.getStringRes(context, "srec_duration_of_video_must_longger_than_4_secends")),
				ShadowToast.getTextOfLatestToast());
		assertEquals(Recorder.STATE_STARTED, recorder.getState());

		// 60 draws now and 65 after the resume, at 40 ms each: about 5 s of recording.
		int frames = frames(recorder, 60);
		recorder.pauseRecorder();
		await(recorder, Recorder.STATE_PAUSED);
		// frames() counts only draws made in STATE_STARTED, so no draw counts while paused, though
		// the view is still drawn.
		assertEquals(0, frames(recorder, 10));
		recorder.resumeRecorder();
		await(recorder, Recorder.STATE_RESUMED);
		frames += frames(recorder, 65);
		recorder.stopRecorder();
		await(recorder, Recorder.STATE_STOPPED);

		// The listener's full record of state changes, compared in order.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 2, 7, 0), states);
		String path = recorder.getOutputPath();
		assertTrue(path, path.startsWith(ResourceUtil.getCachePath(context, "videoes")) && path.endsWith(".mp4"));
		Movie movie = MovieCreator.build(path);
		assertEquals(2, movie.getTracks().size());
		Track video = movie.getTracks().get(0);
		VisualSampleEntry avc1 = (VisualSampleEntry) video.getSampleDescriptionBox().getSampleEntry();
		assertEquals("avc1", avc1.getType());
		assertEquals(208, avc1.getWidth());
		assertEquals(128, avc1.getHeight());
		// One video sample per draw counted in STATE_STARTED; draws in any other state must add
		// none.
		assertEquals(frames, video.getSamples().size());
		double seconds = seconds(video);
		// 40 ms per draw is 25 per second, so for example 120 samples must last 4.8 s, give or
		// take 0.25 s.
		assertEquals(frames / 25.0, seconds, 0.25);
		// mp4parser numbers samples from 1, so the first sample must be a sync (key) frame.
		assertEquals(1, video.getSyncSamples()[0]);
		Track audio = movie.getTracks().get(1);
		assertEquals("mp4a", audio.getSampleDescriptionBox().getSampleEntry().getType());
		assertEquals(44100, ((AudioSampleEntry) audio.getSampleDescriptionBox().getSampleEntry()).getSampleRate());
		assertEquals(seconds, seconds(audio), 0.6);
		// An AAC frame holds 1024 samples, about 43 frames per second at 44100 Hz, so more than
		// 150 means roughly 3.5 s of audio.
		assertTrue(audio.getSamples().size() > 150);
		// No file may be left beside the output named after it with .h264 or .aac added.
		assertTrue(!new File(path + ".h264").exists() && !new File(path + ".aac").exists());
	}

	@Test
	public void showsPagesOverTheCurrentFrame() throws Exception {
		ViewRecorder recorder = new ViewRecorder(view, "appkey");
		recorder.setText("my clip");
		recorder.addCustomAttr("level", "3");
		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);
		frames(recorder, 10);
		recorder.stopRecorder();
		await(recorder, Recorder.STATE_STOPPED);

		recorder.showShare();
		assertEquals(recorder.getOutputPath(), VideoInfo.currentVideo.path);
		assertEquals("my clip", VideoInfo.currentVideo.text);
		assertEquals("3", VideoInfo.currentVideo.attData.get("level"));
		// getNextStartedActivity removes the intent it returns, so each later check sees only the
		// activity started by the page just shown.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// recorded again while the first clip is being shared: each clip has a file of its own
		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);
		frames(recorder, 10);
		recorder.stopRecorder();
		await(recorder, Recorder.STATE_STOPPED);
		// The second recording gets a new path, and the file being shared must still be on disk.
		assertNotEquals(VideoInfo.currentVideo.path, recorder.getOutputPath());
		assertTrue(new File(VideoInfo.currentVideo.path).exists());
		recorder.showProfile();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		recorder.showVideoCenter();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void baseRecorderMuxesTheFramesItIsHanded() throws Exception {
		// Used without a view, so path, frame size and rate must be set before start().
		Recorder recorder = new Recorder(context, "appkey");
		String path = new File(context.getCacheDir(), "base.mp4").getAbsolutePath();
		recorder.setPath(path);
		recorder.setFrameSize(64, 48);
		recorder.setFrameRate(10);
		recorder.disableAudio();
		recorder.start();
		await(recorder, Recorder.STATE_STARTED);
		// Two bytes per pixel, the RGB565 layout that convertsRgb565ToTheEncodersLayout feeds to
		// the converter.
		ByteBuffer frame = ByteBuffer.allocateDirect(64 * 48 * 2);
		for (int i = 0; i < 20; i++) {
			// The loop always offers the buffer returned by the previous call.
			frame = recorder.offerFrame(frame);
			// 20 frames 100 ms apart at a frame rate of 10 give the 20 samples and 2.0 s asserted
			// below.
			Thread.sleep(100);
		}
		recorder.stop();
		await(recorder, Recorder.STATE_STOPPED);

		Movie movie = MovieCreator.build(path);
		assertEquals(1, movie.getTracks().size());
		Track video = movie.getTracks().get(0);
		assertEquals("vide", video.getHandler());
		assertEquals(20, video.getSamples().size());
		assertEquals(2.0, seconds(video), 0.3);
		assertEquals(64, ((VisualSampleEntry) video.getSampleDescriptionBox().getSampleEntry()).getWidth());
	}

	@Test
	public void convertsRgb565ToTheEncodersLayout() {
		// 2x2 pixels: white, red / black, blue
		ByteBuffer rgb = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
		// Native order so that the shorts land in memory as native code reads them.
		rgb.asShortBuffer().put(new short[]{(short) 0xffff, (short) 0xf800, 0, 0x001f});
		// 2x2 pixels in 4:2:0 take 4 luma bytes, one U and one V: 6 bytes.
		ByteBuffer yuv = ByteBuffer.allocateDirect(6);
		ByteBuffer work = ByteBuffer.allocateDirect(2);
		MilaLiaNative.createColorConverter(2, 2, CodecSelector.MODE_SEMI_PLANAR, false);
		MilaLiaNative.convertColor(rgb, yuv, work);
		// BT.601 limited-range luma row by row (white 235, red 82, black 16, blue 41), then chroma
		// averaged over the four pixels: U 147, V 152.
		assertArrayEquals(new byte[]{(byte) 235, 82, 16, 41, (byte) 147, (byte) 152}, bytes(yuv));
		// bottom-up rows, V before U, planar
		MilaLiaNative.createColorConverter(2, 2, CodecSelector.MODE_PLANAR + CodecSelector.MODE_FLIP, true);
		MilaLiaNative.convertColor(rgb, yuv, work);
		assertArrayEquals(new byte[]{16, 41, (byte) 235, 82, (byte) 152, (byte) 147}, bytes(yuv));
		// a frame of another size is left alone
		MilaLiaNative.convertColor(ByteBuffer.allocateDirect(6), yuv, work);
		assertArrayEquals(new byte[]{16, 41, (byte) 235, 82, (byte) 152, (byte) 147}, bytes(yuv));
	}

	@Test
	public void encoderSettingsAreAskedForOnceAndKept() throws Exception {
		UserPrefs prefs = UserPrefs.getInstance(context);
		// the server knows nothing yet: a local guess, reported to the server, whose answer is kept
		assertEquals(DeviceCodecs.AVC_ENCODER, collect().getVideoEncoder());
		long end = System.currentTimeMillis() + 5000;
		// The server's answer is kept in UserPrefs asynchronously, so this polls for up to 5 s.
		while (prefs.getEncoderConfig() == null || prefs.getEncoderConfig().isEmpty()) {
			assertTrue("not kept", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// kept: with no server and no codec list any more, the saved settings still hold
		System.setProperty("milalia.server", "http://127.0.0.1:1");
		// Empties the codec list Robolectric reports, so the codecs found below can only come from
		// saved settings.
		ShadowMediaCodecList.reset();
		DeviceInfoCollector later = collect();
		assertEquals(DeviceCodecs.AVC_ENCODER, later.getVideoEncoder());
		assertEquals(DeviceCodecs.AAC_ENCODER, later.getAudioEncoder());
		assertTrue(later.hasAudio());
	}

	private DeviceInfoCollector collect() {
		// Initialises the SDK on every call, so each collector reads the current milalia.server
		// property and prefs.
		cn.milalia.MilaLia.initSDK(context, "appkey", "view");
		DeviceInfoCollector collector = new DeviceInfoCollector();
		collector.disableGl();
		collector.loadCodecs(context);
		return collector;
	}

	/** Draws the view into the recording once every 40 ms; the frames taken while recording. */
	private static int frames(ViewRecorder recorder, int count) throws InterruptedException {
		int taken = 0;
		long start = System.nanoTime();
		for (int i = 0; i < count; i++) {
			// State is read before the draw, so a draw counts only if recording was STARTED when
			// it was made.
			taken += recorder.getState() == Recorder.STATE_STARTED ? 1 : 0;
			recorder.onTheEndOfTheFrame();
			// Advances the main looper's clock by 40 ms and runs what falls due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			// Measured against a fixed schedule from start rather than from the last draw, so slow
			// iterations do not add up: if draw 0 took 15 ms, it sleeps 25 ms.
			long wait = start + (i + 1) * 40000000L - System.nanoTime();
			if (wait > 0) {
				Thread.sleep(wait / 1000000);
			}
		}
		return taken;
	}

	private static void await(final Recorder recorder, final int state) throws Exception {
		// Fails after 10 s, naming the state the recorder is stuck in.
		long end = System.currentTimeMillis() + 10000;
		while (recorder.getState() != state) {
			assertTrue("state " + recorder.getState() + " instead of " + state, System.currentTimeMillis() < end);
			// State changes posted to the main looper only happen when it is run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static double seconds(Track track) {
		long sum = 0;
		for (long d : track.getSampleDurations()) {
			sum += d;
		}
		// For example, 50 samples of 3600 ticks each at a timescale of 90000 give 2.0 s.
		return sum / (double) track.getTrackMetaData().getTimescale();
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.capacity()];
		// Reads through a duplicate so the buffer's own position is left as it was.
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
