/*
 * Builds the muxer's AAC track from an ADTS file that is written one frame at a time. The writer
 * calls addSample once per frame to record where the payload lies, and only the first header sets
 * the rate and channel layout. When writing is done, getSamples maps each payload read-only from
 * the file into a cached list, and close releases the file channel. Methods that touch the frame
 * list are synchronized, so writing and muxing can run on different threads.
 */
package cn.milalia.recorder;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The AAC track for the muxer, read from the ADTS file AudioEncoder writes: each frame is a 7-byte
 * header and its payload, and the samples are the payloads.
 */
public class AacTrack extends AbstractTrack {
	/** ADTS sampling-frequency indexes. */
	public static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private final String path;
	/**
	 * One {payload offset, payload size} pair per frame, in file order.
	 */
	private final ArrayList<long[]> frames = new ArrayList<long[]>();
	private final TrackMetaData metaData = new TrackMetaData();
	/**
	 * File offset where the next frame's header starts; the frames are taken to lie back to back
	 * from offset 0.
	 */
	private long nextOffset;
	private int sampleRateIndex;
	private int channelCount;
	private List<Sample> samples;
	private FileChannel channel;

	public AacTrack(String path) {
		super(path);
		this.path = path;
		metaData.setCreationTime(new Date());
		metaData.setModificationTime(new Date());
		metaData.setLanguage("eng");
		metaData.setVolume(1);
	}

	/** One ADTS frame was written: the header (reused by the caller) and the payload size after it. */
	public synchronized void addSample(byte[] adtsHeader, int payloadSize) {
		// Only the first header sets the format, and later frames are taken to share it. Example:
		// a byte 2 of 0x50 gives (0x50 >> 2) & 15 = 4, which is 44100 Hz in SAMPLE_RATES, and a
		// byte 3 of 0x80 gives a channel count of (0 << 2) | 2 = 2. The masks undo the sign
		// extension of Java's signed bytes.
		if (frames.isEmpty()) {
			sampleRateIndex = (adtsHeader[2] >> 2) & 15;
			channelCount = ((adtsHeader[2] & 1) << 2) | ((adtsHeader[3] >> 6) & 3);
			metaData.setTimescale(SAMPLE_RATES[sampleRateIndex]);
		}
		// The payload follows its 7-byte header: a first frame of 300 bytes is recorded at offset
		// 7 and moves nextOffset to 307, so the second payload starts at 314.
		frames.add(new long[]{nextOffset + 7, payloadSize});
		nextOffset += 7 + payloadSize;
	}

	@Override
	public synchronized List<Sample> getSamples() {
		// The list is mapped once, so frames added after this first call are not in it.
		if (samples == null) {
			samples = new ArrayList<Sample>();
			try {
				channel = new RandomAccessFile(path, "r").getChannel();
				for (long[] frame : frames) {
					samples.add(new SampleImpl(channel.map(FileChannel.MapMode.READ_ONLY, frame[0], frame[1])));
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return samples;
	}

	@Override
	public synchronized long[] getSampleDurations() {
		long[] durations = new long[frames.size()];
		// Each AAC frame holds 1024 samples per channel and the timescale is the sample rate, so
		// every frame lasts 1024 ticks, about 23 ms at 44100 Hz.
		Arrays.fill(durations, 1024);
		return durations;
	}

	@Override
	public synchronized SampleDescriptionBox getSampleDescriptionBox() {
		// Built from the first frame's format; if no frame was added, rate index 0 and a channel
		// count of 0 are used.
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		audioSpecificConfig.setOriginalAudioObjectType(2);
		audioSpecificConfig.setSamplingFrequencyIndex(sampleRateIndex);
		audioSpecificConfig.setChannelConfiguration(channelCount);
		DecoderConfigDescriptor decoderConfig = new DecoderConfigDescriptor();
		decoderConfig.setObjectTypeIndication(0x40);
		decoderConfig.setStreamType(5);
		decoderConfig.setBufferSizeDB(1536);
		decoderConfig.setMaxBitRate(64000);
		decoderConfig.setAvgBitRate(64000);
		decoderConfig.setAudioSpecificInfo(audioSpecificConfig);
		SLConfigDescriptor slConfig = new SLConfigDescriptor();
		slConfig.setPredefined(2);
		ESDescriptor descriptor = new ESDescriptor();
		descriptor.setEsId(0);
		descriptor.setSlConfigDescriptor(slConfig);
		descriptor.setDecoderConfigDescriptor(decoderConfig);
		ESDescriptorBox esds = new ESDescriptorBox();
		esds.setEsDescriptor(descriptor);
		AudioSampleEntry entry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
		entry.setChannelCount(channelCount);
		entry.setSampleRate(SAMPLE_RATES[sampleRateIndex]);
		entry.setDataReferenceIndex(1);
		entry.setSampleSize(16);
		entry.addBox(esds);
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
		return "soun";
	}

	@Override
	public synchronized void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
