/*
 * Passes the encoder report on its own thread so queryEncoderInfo returns without waiting: it
 * calls MilaLiaApi.queryEncoderConfig with the GPU and build strings plus the JSON, ignores the
 * returned config and only logs a failure.
 */
package cn.milalia.recorder;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ErrorLogger;

class InfoReportThread extends Thread {
    final DeviceInfoCollector owner;
    final String renderer;
    final String vendor;
    final String version;
    final String extensions;
    final String manufacturer;
    final String model;
    final int sdkInt;
    final String json;

    InfoReportThread(DeviceInfoCollector deviceInfoCollector, String renderer, String vendor, String version, String extensions, String manufacturer, String model, int sdkInt, String json) {
        super();
        this.owner = deviceInfoCollector;
        this.renderer = renderer;
        this.vendor = vendor;
        this.version = version;
        this.extensions = extensions;
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdkInt = sdkInt;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            MilaLiaApi.queryEncoderConfig(this.renderer, this.vendor, this.version, this.extensions, this.manufacturer, this.model, this.sdkInt, this.json);
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }
}
