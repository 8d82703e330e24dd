/*
 * Reports an event to downloadAppUrl on a SafeThread for the app named by appPkg and appVer. It
 * sends the stored user id, the advert id and network type from DeviceInfo, a fixed plat of 1 and
 * the current time. The server's reply is discarded, so the callback gets status 1 with no
 * payload, or status 0 with the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.utils.DeviceInfo;

import java.io.IOException;
import java.util.HashMap;

final class ReportAdvertStats extends SafeThread {
        
        final Handler.Callback callback;
        final String appPkg;
        final String appVer;

        ReportAdvertStats(String name, Handler.Callback callback, String appPkg, String appVer) {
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
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            DeviceInfo deviceInfo = DeviceInfo.getInstance(MilaLiaApi.appContext);
            parameters.put("advertid", deviceInfo.getAdvertId());
            parameters.put("apppkg", appPkg);
            parameters.put("appver", appVer);
            parameters.put("plat", 1);
            parameters.put("networktype", deviceInfo.getNetworkType());
            // Wall-clock milliseconds since the epoch, taken when the task runs rather than when
            // it was created.
            long timestamp = System.currentTimeMillis();
            parameters.put("timestamp", timestamp);
            
            MilaLiaApi.post(MilaLiaApi.downloadAppUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
