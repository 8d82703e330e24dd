/*
 * Builds the muxer's H.264 track from NAL units already written to a raw file. As it encodes, the
 * video pipeline calls setParameterSets and addSample, which record each unit's position, its
 * timestamp in microseconds and whether it is a key frame. When the muxer reads the track,
 * getSamples opens the file once and has every sample map its bytes. Durations come from the gaps
 * between timestamps on a 90 kHz clock. setParameterSets must be called before
 * getSampleDescriptionBox.
 */
package cn.milalia.recorder;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The video track for the muxer: H264Samples (NAL units in the raw .h264 file the video pipeline
 * writes), their presentation times, key frames and the SPS/PPS for the avcC box.
 */
public class H264Track extends AbstractTrack {
	/**
	 * Track clock in ticks per second; timestamps in microseconds are converted to it.
	 */
	private static final long TIMESCALE = 90000;

	private final String path;
	private final int width;
	private final int height;
	private final int frameRate;
	private final ArrayList<H264Sample> samples = new ArrayList<H264Sample>();
	private final ArrayList<Long> times = new ArrayList<Long>();
	private final ArrayList<Long> syncSamples = new ArrayList<Long>();
	private byte[] sps;
	private byte[] pps;
	private final TrackMetaData metaData = new TrackMetaData();
	private FileChannel channel;

	public H264Track(String path, int width, int height, int frameRate) {
		super(path);
		this.path = path;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		metaData.setTimescale(TIMESCALE);
		metaData.setWidth(width);
		metaData.setHeight(height);
		metaData.setCreationTime(new Date());
		metaData.setModificationTime(new Date());
		metaData.setLanguage("eng");
	}

	synchronized void setParameterSets(byte[] sps, byte[] pps) {
		this.sps = sps;
		this.pps = pps;
	}

	/** A NAL unit of the given size at the given offset of the raw file (after its start code). */
	synchronized void addSample(int offset, int size, long timeUs, boolean sync) {
		samples.add(new H264Sample(offset, size));
		times.add(timeUs);
		if (sync) {
			// Sync sample numbers are 1-based, so the list size after the add is this sample's
			// number: the first key frame is 1.
			syncSamples.add((long) samples.size());
		}
	}

	@Override
	public synchronized List<Sample> getSamples() {
		try {
			// The channel also marks whether mapping has been done, so samples added after the
			// first call are not mapped.
			if (channel == null) {
				channel = new RandomAccessFile(path, "r").getChannel();
				for (H264Sample sample : samples) {
					sample.mapFromChannel(channel);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return Collections.<Sample>unmodifiableList(samples);
	}

	@Override
	public synchronized long[] getSampleDurations() {
		long[] durations = new long[times.size()];
		for (int i = 0; i < durations.length; i++) {
			if (i + 1 < durations.length) {
				// Each timestamp is converted before subtracting, so rounding does not build up.
				// For 0 and 33333 µs the gap is 2999 ticks, and all but the last duration add up
				// exactly to the last converted time minus the first.
				durations[i] = times.get(i + 1) * TIMESCALE / 1000000 - times.get(i) * TIMESCALE / 1000000;
			} else {
				// The last frame has no successor, so it gets one nominal frame period: 90000 / 30
				// = 3000 ticks at 30 fps. frameRate must not be 0.
				durations[i] = TIMESCALE / frameRate;
			}
		}
		return durations;
	}

	@Override
	public synchronized long[] getSyncSamples() {
		long[] sync = new long[syncSamples.size()];
		for (int i = 0; i < sync.length; i++) {
			sync[i] = syncSamples.get(i);
		}
		return sync;
	}

	@Override
	public synchronized SampleDescriptionBox getSampleDescriptionBox() {
		AvcConfigurationBox avcC = new AvcConfigurationBox();
		avcC.setConfigurationVersion(1);
		// Bytes 1 to 3 of the SPS, after its one-byte NAL header, are the profile, constraint
		// flags and level that the avcC box repeats.
		avcC.setAvcProfileIndication(sps[1] & 0xff);
		avcC.setProfileCompatibility(sps[2] & 0xff);
		avcC.setAvcLevelIndication(sps[3] & 0xff);
		// Declares 4-byte length fields in front of each NAL unit in the samples.
		avcC.setLengthSizeMinusOne(3);
		avcC.setSequenceParameterSets(Collections.singletonList(sps));
		avcC.setPictureParameterSets(Collections.singletonList(pps));
		avcC.setHasExts(false);
		VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
		entry.setDataReferenceIndex(1);
		entry.setDepth(24);
		entry.setFrameCount(1);
		entry.setHorizresolution(72);
		entry.setVertresolution(72);
		entry.setWidth(width);
		entry.setHeight(height);
		entry.setCompressorname("AVC Coding");
		entry.addBox(avcC);
		SampleDescriptionBox box = new SampleDescriptionBox();
		box.addBox(entry);
		return box;
	}

	@Override
	public TrackMetaData getTrackMetaData() {
		return metaData;
	}

	@Override
	public String getHandler() {
		return "vide";
	}

	@Override
	public synchronized void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
