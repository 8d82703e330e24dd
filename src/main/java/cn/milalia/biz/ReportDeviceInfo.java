/*
 * Sends an event to installEventUrl on a SafeThread, carrying the caller's package name and
 * version plus the device factory and model from DeviceInfo. No user id is included. The reply is
 * discarded: the callback gets status 1 with no payload on success, or status 0 with the throwable
 * via onError.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.text.TextUtils;

import cn.milalia.framework.utils.DeviceInfo;

import java.io.IOException;
import java.util.HashMap;

final class ReportDeviceInfo extends SafeThread {
        
        final Handler.Callback callback;
        final String appPkg;
        final String appVer;
        
        ReportDeviceInfo(String name, Handler.Callback callback, String appPkg, String appVer) {
            super(name);
            this.callback = callback;
            this.appPkg = appPkg;
            this.appVer = appVer;
        }

        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            parameters.put("apppkg", appPkg);
            parameters.put("appver", appVer);
            DeviceInfo deviceInfo = DeviceInfo.getInstance(MilaLiaApi.appContext);
            String factory = deviceInfo.getFactory();
            // TextUtils.isEmpty is true for both null and "", so a missing factory or model is
            // sent as an empty string rather than a null map value.
            parameters.put("factory", TextUtils.isEmpty(factory) ? "" : factory);
            String model = deviceInfo.getModel();
            parameters.put("model", TextUtils.isEmpty(model) ? "" : model);
            
            MilaLiaApi.post(MilaLiaApi.installEventUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
