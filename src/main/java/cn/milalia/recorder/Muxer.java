package cn.milalia.recorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import cn.milalia.framework.utils.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds the mp4 at the recorder's path from the video and audio tracks (mp4parser), removes the
 * raw files the pipelines wrote, and tells the recorder.
 */
public class Muxer {
	private final Recorder recorder;
	private String outputPath;
	private AacTrack lastAudio;
	private H264Track lastVideo;

	public Muxer(Recorder recorder) {
		this.recorder = recorder;
	}

	public void setOutputPath(String path) {
		this.outputPath = path;
	}

	public String getOutputPath() {
		return outputPath;
	}

	/** The raw H.264 file of the video pipeline. */
	public String getVideoPath() {
		return outputPath + ".h264";
	}

	/** The raw ADTS file of the audio pipeline. */
	public String getAudioPath() {
		return outputPath + ".aac";
	}

	/**
	 * Both pipelines' stop callbacks may call this for the same recording; only the first muxes.
	 * The recorder hears back also when muxing fails (with the error instead of the path).
	 */
	public void mux(AacTrack audio, H264Track video) {
		synchronized (this) {
			if (audio == lastAudio && video == lastVideo) {
				return;
			}
			lastAudio = audio;
			lastVideo = video;
		}
		String msg = outputPath;
		try {
			Movie movie = new Movie();
			if (video != null && video.getSampleDurations().length > 0) {
				movie.addTrack(video);
			}
			if (audio != null && audio.getSampleDurations().length > 0) {
				movie.addTrack(audio);
			}
			Container container = new DefaultMp4Builder().build(movie);
			FileOutputStream out = new FileOutputStream(outputPath);
			container.writeContainer(out.getChannel());
			out.close();
		} catch (Throwable t) {
			ErrorLogger.log(t);
			msg = String.valueOf(t);
		}
		try {
			if (video != null) {
				video.close();
			}
			if (audio != null) {
				audio.close();
			}
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
		new File(getVideoPath()).delete();
		new File(getAudioPath()).delete();
		recorder.onMuxerFinish(msg);
	}
}
