/*
 * Lists a page of videos from appVideosUrl on a SafeThread, sorted by the caller's orderBy code.
 * It passes the response's "result" entry to the callback with status 1, or the throwable with
 * status 0 via onError. The app key can be overridden per call, so the list can cover a different
 * key than MilaLiaApi.appKey, while the stored user id is still sent.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class ListVideos extends SafeThread {
        
        final Handler.Callback callback;
        final String gameAppKey;
        final int orderBy;
        final int pageIndex;
        final int pageSize;

        ListVideos(String name, Handler.Callback callback, String gameAppKey,
                int orderBy, int pageIndex, int pageSize) {
            super(name);
            this.callback = callback;
            this.gameAppKey = gameAppKey;
            this.orderBy = orderBy;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }
        
        @Override
        protected void runTask() throws IOException {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // A null gameAppKey falls back to MilaLiaApi.appKey, so passing null lists videos for
            // this app's own key.
            parameters.put("appkey", gameAppKey != null ? gameAppKey : MilaLiaApi.appKey);
            String duid = MilaLiaApi.getDuid();
            parameters.put("duid", duid);
            parameters.put("orderby", orderBy);
            parameters.put("pageindex", pageIndex);
            parameters.put("pagesize", pageSize);
            String userid = UserPrefs.getInstance(MilaLiaApi.appContext).getUserid();
            parameters.put("userid", userid);
            
            HashMap<String, Object> response = MilaLiaApi.post(MilaLiaApi.appVideosUrl(), parameters, duid, MilaLiaApi.getToken(), false);
            MilaLiaApi.dispatchResult(1, response.get("result"), callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
