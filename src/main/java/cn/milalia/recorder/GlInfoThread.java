/*
 * Looks up encoder config on its own thread from GPU and build strings read earlier on the calling
 * thread. A non-empty answer is merged into the shared result map and then the collector's
 * Recorder, if set, gets applyEncoderConfig; a null or empty answer changes nothing.
 */
package cn.milalia.recorder;

import android.content.Context;

import java.util.HashMap;

class GlInfoThread extends Thread {
    final DeviceInfoCollector owner;
    final Context context;
    final String renderer;
    final String vendor;
    final String version;
    final String extensions;
    final String manufacturer;
    final String model;
    final int sdkInt;
    final HashMap result;

    GlInfoThread(DeviceInfoCollector deviceInfoCollector, Context context, String renderer, String vendor, String version, String extensions, String manufacturer, String model, int sdkInt, HashMap hashMap) {
        super();
        this.owner = deviceInfoCollector;
        this.context = context;
        this.renderer = renderer;
        this.vendor = vendor;
        this.version = version;
        this.extensions = extensions;
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdkInt = sdkInt;
        this.result = hashMap;
    }

    @Override
    public void run() {
        HashMap map = this.owner.queryEncoderInfo(this.context, this.renderer, this.vendor, this.version, this.extensions, this.manufacturer, this.model, this.sdkInt);
        if (map != null && map.size() > 0) {
            this.result.putAll(map);
            // owner.recorder is read when the answer arrives, so a Recorder attached after the
            // thread started is still called.
            if (this.owner.recorder != null) {
                this.owner.recorder.applyEncoderConfig(this.owner);
            }
        }
    }
}
