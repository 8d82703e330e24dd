/*
 * Requests one page of entries for a video from commentsUrl on a SafeThread, sending videoid,
 * pageindex and pagesize. The response's "result" entry goes to the callback with status 1. No
 * user id is added to the parameters, so the caller is identified only by app key, device id and
 * token. onError sends status 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ListVideoPage extends SafeThread {
        
        final Handler.Callback callback;
        final String videoId;
        final int pageIndex;
        final int pageSize;
        
        ListVideoPage(String name, Handler.Callback callback, String videoId,
                int pageIndex, int pageSize) {
            super(name);
            this.callback = callback;
            this.videoId = videoId;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            parameters.put("videoid", videoId);
            // pageIndex and pageSize pass through unchecked, so any range rules are the server's.
            parameters.put("pageindex", pageIndex);
            parameters.put("pagesize", pageSize);
            
            HashMap<String, Object> response = MilaLiaApi.post(MilaLiaApi.commentsUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, response.get("result"), callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
