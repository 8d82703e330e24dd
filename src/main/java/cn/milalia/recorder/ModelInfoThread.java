/*
 * Looks up encoder config by manufacturer, model and SDK level on its own thread, with null GPU
 * strings. A non-empty answer is merged into the map fillCodecs was filling, then the collector's
 * Recorder, read at that moment, is asked to apply the collector's config; otherwise nothing
 * changes.
 */
package cn.milalia.recorder;

import android.content.Context;

import java.util.HashMap;

class ModelInfoThread extends Thread {
    final DeviceInfoCollector owner;
    final Context context;
    final String manufacturer;
    final String model;
    final int sdkInt;
    final HashMap result;

    ModelInfoThread(DeviceInfoCollector deviceInfoCollector, Context context, String manufacturer, String model, int sdkInt, HashMap hashMap) {
        super();
        this.owner = deviceInfoCollector;
        this.context = context;
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdkInt = sdkInt;
        this.result = hashMap;
    }

    @Override
    public void run() {
        HashMap map = this.owner.queryEncoderInfo(this.context, null, null, null, null, this.manufacturer, this.model, this.sdkInt);
        if (map != null && map.size() > 0) {
            this.result.putAll(map);
            if (this.owner.recorder != null) {
                this.owner.recorder.applyEncoderConfig(this.owner);
            }
        }
    }
}
