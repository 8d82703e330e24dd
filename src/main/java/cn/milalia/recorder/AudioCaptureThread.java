package cn.milalia.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.milalia.framework.utils.ErrorLogger;

/**
 * Reads the microphone (44100 Hz, mono, 16-bit PCM, as ViewRecorder sets the audio pipeline) and
 * hands it to the recorder until the recording stops. It starts before the recorder does, so the
 * first idle state does not end it.
 */
class AudioCaptureThread extends Thread {
	private final Recorder owner;

	AudioCaptureThread(Recorder owner) {
		super("AudioCapture");
		this.owner = owner;
	}

	@Override
	public void run() {
		AudioRecord audioRecord = null;
		try {
			int minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192));
			audioRecord.startRecording();
			// one AAC frame: 1024 samples of 2 bytes
			byte[] buffer = new byte[2048];
			boolean started = false;
			while (true) {
				int state = owner.getState();
				// Stopping ends the loop at once. Idle ends it only once another state has been
				// seen.
				if (state == Recorder.STATE_STOPING || (started && state == Recorder.STATE_STOPPED)) {
					break;
				}
				started |= state != Recorder.STATE_STOPPED;
				// The read blocks until data comes, which paces the loop. While paused the
				// microphone is still drained, but the data is dropped.
				int count = audioRecord.read(buffer, 0, buffer.length);
				if (count > 0 && state != Recorder.STATE_PAUSED) {
					owner.offerSample(buffer, 0, count);
				}
			}
			// Skipped after an exception, but release below always runs.
			audioRecord.stop();
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
		if (audioRecord != null) {
			audioRecord.release();
		}
	}
}
