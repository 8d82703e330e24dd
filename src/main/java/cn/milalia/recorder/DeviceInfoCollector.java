/*
 * Fills the encoder config map that fillCodecs receives. A config saved in UserPrefs is copied as
 * is; otherwise MilaLiaApi.queryEncoderConfig is asked with GPU strings from the current GL
 * context or, after disableGl, with only manufacturer, model and SDK level. In synchronous mode
 * the answer is merged before fillCodecs returns; otherwise GlInfoThread or ModelInfoThread merges
 * it into the same map later and calls applyEncoderConfig on the attached Recorder. When the query
 * yields nothing, the local AAC and AVC encoder list and a guess are sent as JSON on an
 * InfoReportThread.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.GLES20;
import android.os.Build;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.UserPrefs;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.JsonFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DeviceInfoCollector extends CodecSelector {
    private boolean glAllowed;
    Recorder recorder;
    /**
     * True unless attach says otherwise; when false, lookups run on a worker thread and fillCodecs
     * returns before any answer is merged.
     */
    private boolean synchronous;

    public DeviceInfoCollector() {
        this.synchronous = true;
        this.glAllowed = true;
    }

    /**
     * Runs on the caller's thread or on a worker thread. A thrown query counts as an empty answer;
     * then the map passed to guessEncoder is both reported under "guess" and returned.
     */
    final HashMap<String, Object> queryEncoderInfo(Context context, String rendererName, String vendorName, String version, String extensions, String manufacturer, String model, int sdkVersion) {
        HashMap<String, Object> map;
        try {
            map = MilaLiaApi.queryEncoderConfig(rendererName, vendorName, version, extensions, manufacturer, model, sdkVersion, null);
        } catch (Throwable t) {
            ErrorLogger.log(t);
            map = new HashMap<>();
        }
        if (map == null || map.size() <= 0) {
            // nothing known for this device: report the local codec list together with a guess
            HashMap<String, Object> codecInfo = listCodecInfo();
            guessEncoder(map);
            codecInfo.put("guess", map);
            String json = new JsonFormatter().toJson(codecInfo);
            new InfoReportThread(this, rendererName, vendorName, version, extensions, manufacturer, model, sdkVersion, json).start();
        }
        return map;
    }

    private void collectGlInfo(Context context, HashMap<String, Object> codecMap) {
        // These need a current GL context on this thread.
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        int sdkVersion = Build.VERSION.SDK_INT;
        // Only GLES 2.x or 3.x with a renderer name starting with adreno, mali-, powervr or nvidia
        // is queried; any other GPU, or a null version or renderer, leaves codecMap unchanged.
        if (version != null && (version.toLowerCase().trim().startsWith("opengl es 2.")
                || version.toLowerCase().trim().startsWith("opengl es 3.")) && renderer != null && (renderer.toLowerCase().trim()
                .startsWith("adreno") || renderer.toLowerCase().trim().startsWith("mali-")
                || renderer.toLowerCase().trim().startsWith("powervr") || renderer.toLowerCase().trim().startsWith("nvidia"))) {
            if (this.synchronous) {
                HashMap<String, Object> result = queryEncoderInfo(context, renderer, vendor, version, extensions, manufacturer, model, sdkVersion);
                if (result != null && result.size() > 0) {
                    codecMap.putAll(result);
                }
            } else {
                new GlInfoThread(this, context, renderer, vendor, version, extensions, manufacturer, model, sdkVersion, codecMap).start();
            }
        }
    }

    /**
     * Used when GL is disabled: the lookup passes null for all four GPU strings.
     */
    private void collectBuildInfo(Context context, HashMap<String, Object> codecMap) {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (this.synchronous) {
            HashMap<String, Object> result = queryEncoderInfo(context, null, null, null, null, manufacturer, model, sdkVersion);
            if (result != null && result.size() > 0) {
                codecMap.putAll(result);
            }
        } else {
            new ModelInfoThread(this, context, manufacturer, model, sdkVersion, codecMap).start();
        }
    }

    /**
     * Walks the codec list twice: AAC encoders become name_type strings, and each AVC encoder adds
     * one string per colour format it lists, or one plain string if it lists none, so an encoder
     * with two formats adds entries ending colorFormats[0] = ... and colorFormats[1] = ....
     */
    private HashMap<String, Object> listCodecInfo() {
        ArrayList audioEncoders = new ArrayList();
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(i);
            if (codecInfoAt.isEncoder()) {
                String[] supportedTypes = codecInfoAt.getSupportedTypes();
                for (int j = 0; j < supportedTypes.length; j++) {
                    if (supportedTypes[j].equals("audio/mp4a-latm")) {
                        audioEncoders.add(codecInfoAt.getName() + "_" + supportedTypes[j]);
                    }
                }
            }
        }
        ArrayList videoEncoders = new ArrayList();
        codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(i);
            if (codecInfoAt.isEncoder()) {
                String[] supportedTypes = codecInfoAt.getSupportedTypes();
                for (int j = 0; j < supportedTypes.length; j++) {
                    if (supportedTypes[j].equals("video/avc")) {
                        int[] colorFormats = codecInfoAt.getCapabilitiesForType(supportedTypes[j]).colorFormats;
                        if (colorFormats == null || colorFormats.length <= 0) {
                            videoEncoders.add(codecInfoAt.getName() + "_" + supportedTypes[j]);
                        } else {
                            for (int k = 0; k < colorFormats.length; k++) {
                                videoEncoders.add(codecInfoAt.getName() + "_" + supportedTypes[j] + "_colorFormats[" + k + "] = " + colorFormats[k]);
                            }
                        }
                    }
                }
            }
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("audio", audioEncoders);
        hashMap.put("video", videoEncoders);
        return hashMap;
    }

    @Override
    protected void fillCodecs(Context context, HashMap<String, Object> config) {
        // A saved config is copied as it is and no lookup is made.
        HashMap<String, Object> encoderConfig = UserPrefs.getInstance(context).getEncoderConfig();
        if (encoderConfig == null || encoderConfig.size() <= 0) {
            try {
                if (this.glAllowed) {
                    collectGlInfo(context, config);
                } else {
                    collectBuildInfo(context, config);
                }
                // A failed lookup is logged and leaves config as it was.
                return;
            } catch (Throwable t) {
                ErrorLogger.log(t);
                return;
            }
        }
        config.putAll(encoderConfig);
    }

    /**
     * recorder receives applyEncoderConfig after an asynchronous lookup; synchronous chooses
     * between merging inside fillCodecs and merging on a worker thread.
     */
    public void attach(Recorder recorder, boolean synchronous) {
        this.recorder = recorder;
        this.synchronous = synchronous;
    }

    public void disableGl() {
        this.glAllowed = false;
    }
}
