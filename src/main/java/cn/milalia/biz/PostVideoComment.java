/*
 * Posts a comment from the stored user on one video to commentUrl on a SafeThread. The request
 * carries the user id, video id, comment text and a fixed plat value of 1. The response's "result"
 * entry goes to the callback with status 1, and onError sends status 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class PostVideoComment extends SafeThread {
        
        final Handler.Callback callback;
        final String videoId;
        final String content;

        PostVideoComment(String name, Handler.Callback callback, String videoId,
                String content) {
            super(name);
            this.callback = callback;
            this.videoId = videoId;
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
            // content is sent as given, with no length or emptiness check here; a null content
            // becomes a null map value.
            parameters.put("content", content);
            parameters.put("plat", 1);
            
            HashMap<String, Object> response = MilaLiaApi.post(MilaLiaApi.commentUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, response.get("result"), callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
