/*
 * Records an Android View: each frame is drawn into an RGB_565 bitmap and its pixels go to
 * offerFrame, and an AudioCaptureThread is started after setting one channel at 44100 Hz. The
 * inherited start, stop, pause, resume and setPath are overridden to do nothing, so recording is
 * driven by startRecorder, stopRecorder, pauseRecorder and resumeRecorder, which call the Recorder
 * versions through super. startRecorder sizes the frame before starting, since handleMessage
 * reuses the bitmap, canvas and pixel buffer that setFrameSize builds. A frame is drawn when
 * handleMessage runs, which onTheEndOfTheFrame asks for through MessageDispatcher.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import cn.milalia.MilaLia;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.BitmapUtils;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ViewRecorder extends Recorder implements Handler.Callback {
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    private ByteBuffer pixelBuffer;
    HashMap<String, String> customAttrs;
    long startTime;
    String text;
    private View view;
    Handler refreshHandler;

    public ViewRecorder(View view, String appKey) {
        super(view.getContext(), appKey);
        this.view = view;
    }

    private void startAudioRecorder() {
        setChannelCount(1);
        setSampleRate(44100);
        new AudioCaptureThread(this).start();
    }

    public void addCustomAttr(String key, String value) {
        if (this.customAttrs == null) {
            this.customAttrs = new HashMap();
        }
        this.customAttrs.put(key, value);
    }

    public void clearCache() {
        MilaLia.clearCache();
    }

    @Override
    public CodecSelector getEncoderConfig() {
        MilaLia.initSDK(getContext(), this.appKey, "view");
        // No GL and no synchronous lookup: unless UserPrefs holds a config, a ModelInfoThread
        // looks it up by build data and later calls applyEncoderConfig on this recorder.
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();
        deviceInfoCollector.attach(this, false);
        deviceInfoCollector.disableGl();
        return deviceInfoCollector;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Draws through the scaled frameCanvas, so the view fills the rounded frame size; position
        // is reset so offerFrame reads from byte 0, and whatever buffer offerFrame returns
        // receives the next frame.
        this.view.draw(this.frameCanvas);
        this.frameBitmap.copyPixelsToBuffer(this.pixelBuffer);
        ((Buffer) this.pixelBuffer).position(0);
        this.pixelBuffer = offerFrame(this.pixelBuffer);
        return false;
    }

    public void onFrameCapture(Handler.Callback callback) {
        Message message = new Message();
        // A separate bitmap at the view's own size, handed synchronously to the callback as
        // message.obj; the recording bitmap and buffer are not touched.
        Bitmap bitmap = Bitmap.createBitmap(this.view.getWidth(), this.view.getHeight(), Bitmap.Config.RGB_565);
        this.view.draw(new Canvas(bitmap));
        message.obj = bitmap;
        callback.handleMessage(message);
    }

    public void onTheEndOfTheFrame() {
        MessageDispatcher.sendEmptyMessage(0, this);
    }

    @Override
    public final void pause() {
    }

    public void pauseRecorder() {
        super.pause();
    }

    @Override
    public final void resume() {
    }

    public void resumeRecorder() {
        super.resume();
    }

    @Override
    public void setBitRate(int bitRate) {
        // Only saves a default bit rate; startRecorder uses it when no encoder bit rate is saved.
        UserPrefs.getInstance(getContext()).setEncoderDefaultBitRate(bitRate);
    }

    public void setDebuggable() {
        MilaLiaApi.enableDebug();
    }

    @Override
    public void setFrameSize(int width, int height) {
        int[] size;
        int frameWidth;
        int frameHeight;
        // For a 500x900 view: portrait, so long side 900 and short side 500 fit within 1920x1080
        // unchanged; swapped back to 500x900 and rounded up to 512x912, the canvas scales by 1.024
        // and about 1.013, and pixelBuffer holds 512*912*2 = 933888 bytes. Larger sides are first
        // shrunk by BitmapUtils.fitSize.
        boolean portrait = width < height;
        // work on the long side first, then the short side
        if (portrait) {
            frameWidth = height;
            frameHeight = width;
        } else {
            frameWidth = width;
            frameHeight = height;
        }
        int[] maxSize = new int[]{1920, 1080};
        if (frameWidth > maxSize[0] || frameHeight > maxSize[1]) {
            size = BitmapUtils.fitSize(new int[]{frameWidth, frameHeight}, maxSize);
            frameWidth = size[0];
            frameHeight = size[1];
        }
        if (portrait) {
            size = new int[]{frameHeight, frameWidth};
        } else {
            size = new int[]{frameWidth, frameHeight};
        }
        // round both sides up to a multiple of 16
        frameWidth = size[0];
        if (frameWidth % 16 > 0) {
            frameWidth = ((frameWidth - (frameWidth % 16)) + 16);
        }
        frameHeight = size[1];
        if (frameHeight % 16 > 0) {
            frameHeight = ((frameHeight - (frameHeight % 16)) + 16);
        }
        this.frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
        this.frameCanvas = new Canvas(this.frameBitmap);
        float scaleX = ((float) frameWidth) / ((float) width);
        float scaleY = ((float) frameHeight) / ((float) height);
        this.frameCanvas.scale(scaleX, scaleY);
        // RGB_565 takes two bytes per pixel, which sizes the buffer to match copyPixelsToBuffer.
        this.pixelBuffer = ByteBuffer.allocateDirect(((frameWidth * frameHeight) * 2));
        super.setFrameSize(frameWidth, frameHeight);
    }

    @Override
    public void setOnRecorderStateListener(OnRecorderStateListener onRecorderStateListener) {
        super.setOnRecorderStateListener(new ViewStateListener(this, onRecorderStateListener));
    }

    @Override
    public final void setPath(String path) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
    }

    public void showProfile() {
        onFrameCapture(new ViewProfileHandler(this));
    }

    public void showShare() {
        onFrameCapture(new ViewShareHandler(this));
    }

    public void showVideoCenter() {
        onFrameCapture(new ViewVideoCenterHandler(this));
    }

    @Override
    public final void start() {
    }

    public void startAuotRefreshRate(int rate) {
        // Only one refresh thread runs: an existing one is stopped before a new one starts.
        if (this.refreshHandler != null) {
            stopAuotRefresh();
        }
        HandlerThread handlerThread = new HandlerThread("AuotRefresher");
        handlerThread.start();
        this.refreshHandler = new Handler(handlerThread.getLooper(), new FrameTickHandler(this, rate));
        this.refreshHandler.sendEmptyMessage(1);
    }

    public void startRecorder() {
        int bitRate = UserPrefs.getInstance(getContext()).getEncoderBitRate();
        if (bitRate <= 0) {
            bitRate = UserPrefs.getInstance(getContext()).getEncoderDefaultBitRate();
        }
        super.setBitRate(bitRate);
        setFrameRate(25);
        // Reads the view's current size, so the view has to be laid out; Bitmap.createBitmap
        // rejects a zero width or height.
        setFrameSize(this.view.getWidth(), this.view.getHeight());
        String videoDir = ResourceUtil.getCachePath(getContext(), "videoes");
        // Each recording gets its own file in the cache folder, named by its start time.
        super.setPath(new File(videoDir, System.currentTimeMillis() + ".mp4").getAbsolutePath());
        startAudioRecorder();
        super.start();
        MilaLiaApi.startRecord(null);
    }

    @Override
    public final void stop() {
    }

    public void stopAuotRefresh() {
        this.refreshHandler.removeMessages(1);
        this.refreshHandler.getLooper().quit();
        this.refreshHandler = null;
    }

    public void stopRecorder() {
        // Under 4 seconds since startTime the recording is not stopped; DurationToastHandler gets
        // message 1 and recording continues.
        if (System.currentTimeMillis() - this.startTime < 4000) {
            MessageDispatcher.sendEmptyMessage(1, new DurationToastHandler(this));
        } else {
            super.stop();
        }
    }
}
