package cn.milalia.recorder;

import android.media.AudioTrack;

/**
 * The track the game's sound is played through (an AudioTrack with its stream, rate, channels,
 * encoding, buffer size and mode): what the game writes is played and also handed to the recorder,
 * as 16-bit PCM interleaved at the track's rate and channel count.
 */
class AudioCapture extends AudioTrack {
	private UnityRecorder recorder;

	AudioCapture(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}

	/** Gives the recorder the sound's rate and channel count, then plays and hands on the sound. */
	void setRecorder(UnityRecorder recorder) {
		this.recorder = recorder;
		// The recorder gets the format before play(), so it knows it before the first write.
		recorder.setSampleRate(getSampleRate());
		recorder.setChannelCount(getChannelCount());
		play();
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int written = super.write(audioData, offsetInBytes, sizeInBytes);
		// Until setRecorder is called the track only plays.
		if (recorder != null) {
			recorder.offerSample(audioData, offsetInBytes, sizeInBytes);
		}
		return written;
	}
}
