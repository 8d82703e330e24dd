/*
 * Encodes PCM audio to AAC with MediaCodec, writing each encoded frame to outputPath behind a
 * 7-byte ADTS header and passing the header and frame size to an AacTrack. The public control
 * methods run on the caller's thread: they check and set state, then post a message to a private
 * HandlerThread. That thread performs setup, pause, resume, teardown and output draining; the
 * first four report to the Recorder, setup only when it succeeds. encodeFrame queues input on the
 * caller's thread and posts a drain after each call, so output handling and file writes stay on
 * the handler thread. Sample rate, channel count, output path and the CodecSelector are read when
 * initCodec runs, so they need to be set before start.
 */
package cn.milalia.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.framework.network.ByteArrayBuffer;
import cn.milalia.framework.utils.ErrorLogger;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEncoder implements Handler.Callback {
    private int channelCount;
    private MediaCodec codec;
    /**
     * Seven bytes reused for every frame: the two leading bytes are fixed in initCodec and the
     * rest is rewritten by writeAdtsHeader before each frame.
     */
    private byte[] adtsHeader;
    private AacTrack track;
    private ByteArrayBuffer frameBuffer;
    private String outputPath;
    private FileOutputStream outputStream;
    private int sampleRate;
    private int sampleRateIndex;
    private long startNanos;
    /**
     * 0 idle, 1 start posted, 2 encoding, 3 pause posted, 4 paused, 5 resume posted, 7 stop
     * posted; the odd values are set by the public methods on the caller's thread and replaced by
     * the handler thread once the work is done.
     */
    private int state;
    private Handler handler;
    private CodecSelector config;
    private Recorder recorder;
    /**
     * False when there is no CodecSelector or it reports no audio; start then does nothing and the
     * is... checks all return true.
     */
    private boolean enabled;

    public AudioEncoder(Recorder recorder, CodecSelector codecSelector) {
        this.recorder = recorder;
        this.config = codecSelector;
        this.enabled = codecSelector == null ? false : codecSelector.hasAudio();
    }

    // fills the variable part of the 7-byte ADTS header for a frame of the given size
    private void writeAdtsHeader(int size) {
        // frameLength counts the 7 header bytes too. For a 371-byte frame, 378 fits in 11 bits, so
        // byte 3 gets no length bits, byte 4 is 378>>3 = 47 and byte 5 is ((378&7)<<5)+31 = 95;
        // bit 2 of the channel count sits in byte 2 and its low two bits at the top of byte 3.
        int frameLength = size + 7;
        this.adtsHeader[2] = (byte) ((((this.sampleRateIndex << 2) + 64) + ((this.channelCount & 4) >> 2)));
        this.adtsHeader[3] = (byte) (((this.channelCount & 3) << 6) + ((frameLength & 6144) >> 11));
        this.adtsHeader[4] = (byte) ((frameLength & 2047) >> 3);
        this.adtsHeader[5] = (byte) (((frameLength & 7) << 5) + 31);
        this.adtsHeader[6] = (byte) 0xFC;
    }

    private void initCodec() {
        try {
            this.outputStream = new FileOutputStream(this.outputPath);
            this.adtsHeader = new byte[]{-1, -7, 0, 0, 0, 0, 0};
            this.frameBuffer = new ByteArrayBuffer(65536);
            this.track = new AacTrack(this.outputPath);
            // A named encoder is used only when the selector asks for one and the name is
            // non-empty; otherwise an encoder is created by the AAC MIME type.
            if (this.config.isAudioByName()) {
                String audioEncoder = this.config.getAudioEncoder();
                if (TextUtils.isEmpty(audioEncoder)) {
                    this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                } else {
                    this.codec = MediaCodec.createByCodecName(audioEncoder);
                }
            } else {
                this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            }
            // Fixed 64 kbit/s AAC-LC at the rate and channel count set earlier; the same channel
            // count and rate index go into every ADTS header.
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.sampleRate, this.channelCount);
            format.setInteger("bitrate", 64000);
            format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.codec.start();
            this.state = 2;
            this.recorder.onAudioRecorderStart();
        } catch (Throwable t) {
            ErrorLogger.log(t);
            // Any failure during setup returns to idle, so isFinished and stop treat the encoder
            // as never started; what setup opened is let go here, as no stop will come for it.
            this.state = 0;
            try {
                if (this.codec != null) {
                    this.codec.release();
                    this.codec = null;
                }
                this.outputStream.close();
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
            this.handler.getLooper().quit();
            this.handler = null;
        }
    }

    private void handlePause() {
        this.state = 4;
        this.recorder.onAudioRecorderPause();
    }

    private void handleResume() {
        this.state = 2;
        this.recorder.onAudioRecorderResume();
    }

    private void releaseCodec() {
        try {
            if (this.codec != null) {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            }
            this.outputStream.flush();
            this.outputStream.close();
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
        this.handler.getLooper().quit();
        this.handler = null;
        this.state = 0;
        this.recorder.onAudioRecorderStop();
    }

    private void drainOutput() {
        try {
            ByteBuffer[] outputBuffers = this.codec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0 polls without waiting, so a drain takes only what is ready; frames
            // finished later are picked up by the next drain message.
            int index = this.codec.dequeueOutputBuffer(bufferInfo, 0);
            while (index >= 0) {
                // The codec-config buffer (AudioSpecificConfig) is no audio frame.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    this.codec.releaseOutputBuffer(index, false);
                    index = this.codec.dequeueOutputBuffer(bufferInfo, 0);
                    continue;
                }
                writeAdtsHeader(bufferInfo.size);
                this.frameBuffer.write(this.adtsHeader);
                this.frameBuffer.writeBuffer(outputBuffers[index], bufferInfo.size);
                this.track.addSample(this.adtsHeader, bufferInfo.size);
                this.codec.releaseOutputBuffer(index, false);
                index = this.codec.dequeueOutputBuffer(bufferInfo, 0);
            }
            // All frames from one drain reach the file in a single write; the buffer is then reset
            // so it starts empty next time.
            int size = this.frameBuffer.size();
            if (size > 0) {
                this.outputStream.write(this.frameBuffer.getBuffer(), 0, size);
                this.frameBuffer.reset();
            }
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    public void disable() {
        if (this.state == 0) {
            this.enabled = false;
        }
    }

    public void setChannelCount(int count) {
        this.channelCount = count;
    }

    public void setConfig(CodecSelector codecSelector) {
        this.config = codecSelector;
        this.enabled = codecSelector == null ? false : codecSelector.hasAudio();
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void encodeFrame(byte[] bytes, int offset, int length) {
        long timeUs = 0;
        // Input is accepted only while encoding; frames passed during start, pause, resume or stop
        // are dropped.
        if (this.state == 2 && this.handler != null) {
            try {
                ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
                // Waits at most 10 microseconds for a free input buffer; if none is free the frame
                // is dropped, but a drain is still posted.
                int index = this.codec.dequeueInputBuffer(10);
                if (index >= 0) {
                    ByteBuffer byteBuffer = inputBuffers[index];
                    ((Buffer) byteBuffer).clear();
                    byteBuffer.put(bytes, offset, length);
                    // The first queued frame sets the origin and gets timestamp 0; later ones get
                    // microseconds since then, so a frame 20 ms later gets 20000. startNanos is
                    // not cleared by pause or resume, so paused time shows up as a gap in
                    // timestamps.
                    if (this.startNanos == 0) {
                        this.startNanos = System.nanoTime();
                    } else {
                        timeUs = (System.nanoTime() - this.startNanos) / 1000;
                    }
                    this.codec.queueInputBuffer(index, 0, length, timeUs, 0);
                }
                this.handler.sendEmptyMessage(5);
            } catch (Throwable t) {
                ErrorLogger.log(t);
            }
        }
    }

    public void setSampleRate(int rate) {
        this.sampleRate = rate;
        // A rate missing from AacTrack.SAMPLE_RATES leaves index 12 in every ADTS header; a match
        // stops at the first equal entry.
        this.sampleRateIndex = 12;
        for (int i = 0; i < AacTrack.SAMPLE_RATES.length; i++) {
            if (AacTrack.SAMPLE_RATES[i] == rate) {
                this.sampleRateIndex = i;
                return;
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public AacTrack getTrack() {
        return this.track;
    }

    public void start() {
        if (this.enabled) {
            ErrorLogger.log(">>>>>>>>>>>>>>>>>>> AudioRecorder.start");
            this.state = 1;
            // The handler thread is created once and reused until releaseCodec or a failed
            // initCodec quits its looper and clears the field.
            if (this.handler == null) {
                HandlerThread handlerThread = new HandlerThread("AudioRecorder");
                handlerThread.start();
                this.handler = new Handler(handlerThread.getLooper(), this);
            }
            this.handler.sendEmptyMessage(1);
        }
    }

    public boolean isRecording() {
        // A disabled encoder answers true here, as in isPaused, isResumed and isFinished.
        return !this.enabled || this.state == 2;
    }

    public void pause() {
        if (this.state == 2 && this.handler != null) {
            ErrorLogger.log(">>>>>>>>>>>>>>>>>>> AudioRecorder.pause");
            this.state = 3;
            this.handler.sendEmptyMessage(2);
        }
    }

    public boolean isPaused() {
        return !this.enabled || this.state == 4;
    }

    public void resume() {
        if (this.state == 4 && this.handler != null) {
            ErrorLogger.log(">>>>>>>>>>>>>>>>>>> AudioRecorder.resume");
            this.state = 5;
            this.handler.sendEmptyMessage(3);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        // The message codes match what the public methods post: 1 start, 2 pause, 3 resume, 4
        // stop, 5 drain; any other code is ignored.
        if (what == 1) {
            initCodec();
            return false;
        } else if (what == 2) {
            handlePause();
            return false;
        } else if (what == 3) {
            handleResume();
            return false;
        } else if (what == 4) {
            releaseCodec();
            return false;
        } else if (what != 5) {
            return false;
        } else {
            drainOutput();
            return false;
        }
    }

    public boolean isResumed() {
        return !this.enabled || this.state == 2;
    }

    public void stop() {
        // From idle there is nothing to tear down, so the Recorder is told at once on the caller's
        // thread; a stop already posted is not posted again.
        if (this.state == 0) {
            ErrorLogger.log(">>>>>>>>>>>>>>>>>>> AudioRecorder.stop");
            this.recorder.onAudioRecorderStop();
        } else if (this.state != 7 && this.handler != null) {
            ErrorLogger.log(">>>>>>>>>>>>>>>>>>> AudioRecorder.stop");
            this.state = 7;
            // Drain messages queued before this one still run first, because the handler takes
            // messages in order.
            this.handler.sendEmptyMessage(4);
        }
    }

    public boolean isFinished() {
        return !this.enabled || this.state == 0;
    }
}
