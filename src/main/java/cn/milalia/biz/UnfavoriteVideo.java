/*
 * Sends the stored user id and a video id to MilaLiaApi.warningUrl on a SafeThread. It sends the
 * same fields as FavoriteVideo, but to this different endpoint. The reply is discarded, so the
 * callback gets status 1 with no payload on success, or status 0 with the throwable from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class UnfavoriteVideo extends SafeThread {
        
        final Handler.Callback callback;
        final String videoId;

        UnfavoriteVideo(String name, Handler.Callback callback, String videoId) {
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
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            parameters.put("videoid", videoId);
            
            // Any exception from post skips the dispatch below, so status 1 only follows a post
            // that returned normally.
            MilaLiaApi.post(MilaLiaApi.warningUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, null, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
