/*
 * Posts a play event for a video to playEventUrl on a SafeThread, sending the video id, the stored
 * user id, the current time in milliseconds and a fixed plat of 1. The reply is ignored. The
 * callback receives status 1 with no payload, or status 0 with the throwable via onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ReportVideoPlay extends SafeThread {
        
        final Handler.Callback callback;
        final String videoId;

        ReportVideoPlay(String name, Handler.Callback callback, String videoId) {
            super(name);
            this.callback = callback;
            this.videoId = videoId;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            parameters.put("videoid", videoId);
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            // The timestamp is taken when the task runs, so a delayed start records the later
            // time.
            long timestamp = System.currentTimeMillis();
            parameters.put("timestamp", timestamp);
            parameters.put("plat", 1);
            
            MilaLiaApi.post(MilaLiaApi.playEventUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
