/*
 * Requests one page of a user's videos from userVideosUrl on a SafeThread and passes the
 * response's "result" entry to the callback with status 1; onError passes status 0 and the
 * throwable. Paging is left to the server, because pageIndex and pageSize are sent as given,
 * without range checks.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ListUserVideos extends SafeThread {
        
        final Handler.Callback callback;
        final String userId;
        final int pageIndex;
        final int pageSize;
        
        ListUserVideos(String name, Handler.Callback callback, String userId,
                int pageIndex, int pageSize) {
            super(name);
            this.callback = callback;
            this.userId = userId;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appkey", MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            // Falls back to the stored user id when userId is null, so passing null lists the
            // signed-in user's own videos.
            String herId = userId != null ? 
                    userId : 
                        UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", herId);
            // The ints are boxed to Integer in the Object map.
            parameters.put("pageindex", pageIndex);
            parameters.put("pagesize", pageSize);
            
            HashMap<String, Object> response = MilaLiaApi.post(MilaLiaApi.userVideosUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, response.get("result"), callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
