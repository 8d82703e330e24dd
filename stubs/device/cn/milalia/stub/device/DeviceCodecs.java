/*
 * Stand-in for the device's media hardware, which cannot be had off a phone: the H.264 and AAC
 * hardware encoders (MediaCodec / MediaCodecList) and the microphone (AudioRecord). Under
 * Robolectric those classes are Robolectric's shadows; install() registers the encoders and the
 * microphone with them. Each encoder makes one output frame from each input:
 * - H.264: Annex-B NAL units; SPS and PPS for the configured size (also as csd-0/csd-1 of the
 *   output format) in front of the first frame, then one slice NAL per frame, an IDR slice at each
 *   key frame (every i-frame-interval seconds), its payload sampled from the YUV input;
 * - AAC-LC: the 2-byte AudioSpecificConfig as csd-0 of the output format, then one raw frame per
 *   input (feed it 1024 samples per channel), its payload sampled from the PCM.
 * Robolectric's MediaCodec shadow hands every input to one output buffer with the input's flags,
 * so no separate codec-config buffer can be sent.
 * The microphone gives a 440 Hz sine at each AudioRecord's rate and channel count, as fast as
 * real time passes (a blocking read, like a mic).
 * Call install() in every Robolectric test or host before recording (Robolectric resets shadows).
 */
package cn.milalia.stub.device;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class DeviceCodecs {
	public static final String AVC_ENCODER = "c2.milalia.stub.avc.encoder";
	public static final String AAC_ENCODER = "c2.milalia.stub.aac.encoder";
	static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static void install() {
		// also drops MediaCodecList's cached list, so the encoders below are seen
		ShadowMediaCodecList.reset();
		MediaFormat avc = new MediaFormat();
		avc.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC_ENCODER).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
						.setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
						.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
								MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build()).build());
		MediaFormat aac = new MediaFormat();
		aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC_ENCODER).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
						.setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
		// by type (createEncoderByType) and by name (createByCodecName)
		ShadowMediaCodec.CodecConfig avcConfig = new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 256 * 1024, new AvcEncoder());
		ShadowMediaCodec.addEncoder("video/avc", avcConfig);
		ShadowMediaCodec.addEncoder(AVC_ENCODER, avcConfig);
		ShadowMediaCodec.CodecConfig aacConfig = new ShadowMediaCodec.CodecConfig(16 * 1024, 8 * 1024, new AacEncoder());
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", aacConfig);
		ShadowMediaCodec.addEncoder(AAC_ENCODER, aacConfig);
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
				return new Microphone(audioRecord.getSampleRate(), audioRecord.getChannelCount());
			}
		});
	}

	/** The H.264 encoder (one configured instance at a time). */
	static class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
		private byte[] sps;
		private byte[] pps;
		private int frame;
		private int keyInterval;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			int width = format.getInteger(MediaFormat.KEY_WIDTH);
			int height = format.getInteger(MediaFormat.KEY_HEIGHT);
			int mbWidth = (width + 15) / 16;
			int mbHeight = (height + 15) / 16;
			BitWriter b = new BitWriter(0x67);
			b.bits(66, 8).bits(0xc0, 8).bits(40, 8); // baseline, constraint sets 0 and 1, level 4.0
			b.ue(0).ue(0).ue(2).ue(1).bits(0, 1); // sps id, log2_max_frame_num-4, poc type 2, 1 ref frame
			b.ue(mbWidth - 1).ue(mbHeight - 1).bits(1, 1).bits(1, 1);
			boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
			b.bits(crop ? 1 : 0, 1);
			if (crop) {
				b.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
			}
			sps = b.bits(0, 1).finish(); // no VUI
			pps = new BitWriter(0x68).ue(0).ue(0).bits(0, 2).ue(0).ue(0).ue(0).bits(0, 3).se(0).se(0).se(0)
					.bits(1, 1).bits(0, 2).finish();
			format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(sps)));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(pps)));
			// A missing frame rate or i-frame interval defaults here to 25 and 1, so an IDR comes
			// every 25 × 1 = 25 frames. A real video encoder refuses such a format at configure.
			int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 25;
			int interval = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
			keyInterval = Math.max(1, frameRate * interval);
			frame = 0;
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			if (!in.hasRemaining()) {
				return; // end of stream
			}
			if (frame == 0) {
				out.put(withStartCode(sps));
				out.put(withStartCode(pps));
			}
			boolean idr = frame % keyInterval == 0;
			BitWriter slice = new BitWriter(idr ? 0x65 : 0x41);
			// first mb, slice type, pps id, frame_num (0 at an IDR), idr_pic_id
			slice.ue(0).ue(idr ? 7 : 5).ue(0).bits(frame % keyInterval % 16, 4);
			if (idr) {
				slice.ue(frame / keyInterval % 65536);
			}
			// A real encoder compresses to KEY_BIT_RATE. This stub never reads the bit rate and
			// keeps every 256th input byte, so a 1920×1088 YUV frame (3133440 bytes) gives 12240
			// payload bytes.
			for (int i = in.position(); i < in.limit(); i += 256) {
				slice.bits(in.get(i) & 0xff, 8);
			}
			out.put(withStartCode(slice.finish()));
			frame++;
		}
	}

	/** The AAC-LC encoder. */
	static class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			int index = 15;
			for (int i = 0; i < SAMPLE_RATES.length; i++) {
				if (SAMPLE_RATES[i] == rate) {
					index = i;
				}
			}
			int config = (MediaCodecInfo.CodecProfileLevel.AACObjectLC << 11) | (index << 7) | (channels << 3);
			format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			// a raw AAC frame: single channel element, then bytes sampled from the PCM
			if (in.hasRemaining()) {
				out.put((byte) 0x21);
				for (int i = in.position(); i < in.limit(); i += 11) {
					out.put(in.get(i));
				}
			}
		}
	}

	/** A 440 Hz sine at the recording's rate and channel count, paced like a real microphone. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final int sampleRate;
		private final int channels;
		private long startNanos;
		private long produced;

		Microphone(int sampleRate, int channels) {
			this.sampleRate = sampleRate;
			this.channels = channels;
		}

		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			// isBlocking is ignored in this stub: every read waits for real time to catch up. A
			// real AudioRecord read with READ_NON_BLOCKING returns at once with whatever is there.
			if (startNanos == 0) {
				startNanos = System.nanoTime();
			}
			int frames = sizeInBytes / 2 / channels;
			// a blocking read: wait until real time has caught up with the samples asked for
			while ((System.nanoTime() - startNanos) * sampleRate / 1000000000L < produced + frames) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			for (int i = 0; i < frames; i++) {
				short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (produced + i) / sampleRate));
				for (int c = 0; c < channels; c++) {
					int at = offsetInBytes + 2 * (i * channels + c);
					audioData[at] = (byte) value;
					audioData[at + 1] = (byte) (value >> 8);
				}
			}
			produced += frames;
			return frames * channels * 2;
		}
	}

	static byte[] withStartCode(byte[] nal) {
		byte[] bytes = new byte[nal.length + 4];
		bytes[3] = 1;
		System.arraycopy(nal, 0, bytes, 4, nal.length);
		return bytes;
	}

	/** Writes the bits of a NAL unit (with its header byte), adding emulation-prevention bytes. */
	static class BitWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int current;
		private int count;

		BitWriter(int header) {
			bytes.write(header);
		}

		BitWriter bits(int value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				current = (current << 1) | ((value >> i) & 1);
				if (++count == 8) {
					bytes.write(current);
					current = 0;
					count = 0;
				}
			}
			return this;
		}

		BitWriter ue(int value) {
			int v = value + 1;
			int n = 32 - Integer.numberOfLeadingZeros(v);
			return bits(0, n - 1).bits(v, n);
		}

		BitWriter se(int value) {
			return ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		/** The rbsp stop bit, padding, and the escaped NAL unit. */
		byte[] finish() {
			bits(1, 1);
			if (count > 0) {
				bits(0, 8 - count);
			}
			byte[] raw = bytes.toByteArray();
			ByteArrayOutputStream escaped = new ByteArrayOutputStream();
			int zeros = 0;
			for (byte value : raw) {
				if (zeros == 2 && (value & 0xff) <= 3) {
					escaped.write(3);
					zeros = 0;
				}
				escaped.write(value);
				zeros = value == 0 ? zeros + 1 : 0;
			}
			return escaped.toByteArray();
		}
	}
}
