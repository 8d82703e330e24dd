/*
 * Posts a share record for a video to snsShareUrl on a SafeThread. The caller supplies the video
 * id, the user's id on the other platform, a platform code and the share text. The app package,
 * app version and network type come from DeviceInfo, alongside fixed sdkver and plat values and
 * the current time. The reply is discarded: the callback gets status 1 with no payload, or status
 * 0 with the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.utils.DeviceInfo;

import java.io.IOException;
import java.util.HashMap;

final class ShareVideoToSns extends SafeThread {
        
        final Handler.Callback callback;
        final String videoId;
        final String snsUid;
        /**
         * An int code passed through unchanged as snsplat; this class neither maps nor checks it.
         */
        final int snsPlatform;
        final String content;
        
        ShareVideoToSns(String name, Handler.Callback callback, String videoId, String snsUid, int snsPlatform, String content) {
            super(name);
            this.callback = callback;
            this.videoId = videoId;
            this.snsUid = snsUid;
            this.snsPlatform = snsPlatform;
            this.content = content;
        }

        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            parameters.put("videoid", videoId);
            parameters.put("snsuid", snsUid);
            parameters.put("snsplat", snsPlatform);
            parameters.put("content", content);
            DeviceInfo deviceInfo = DeviceInfo.getInstance(MilaLiaApi.appContext);
            // Taken from DeviceInfo rather than from the caller, whereas ReportAdvertStats and
            // ReportDeviceInfo take apppkg and appver as arguments.
            parameters.put("apppkg", deviceInfo.getAppPkg());
            parameters.put("appver", deviceInfo.getAppVersion());
            parameters.put("sdkver", 5);
            parameters.put("plat", 1);
            parameters.put("networktype", deviceInfo.getNetworkType());
            long timestamp = System.currentTimeMillis();
            parameters.put("timestamp", timestamp);
            
            MilaLiaApi.post(MilaLiaApi.snsShareUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
