/*
 * Fetches the map from MilaLiaApi.getAppInfo on a SafeThread and hands it to the callback with
 * status 1, or hands over the throwable with status 0 from onError.
 */
package cn.milalia.biz;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

final class GetLocalUser extends SafeThread {
        final Handler.Callback callback;

        GetLocalUser(String name, Handler.Callback callback) {
            super(name);
            this.callback = callback;
        }
        
        @Override
        protected void runTask() throws IOException {
            // No request parameters are built here.
            HashMap<String, Object> appInfo = MilaLiaApi.getAppInfo();
            MilaLiaApi.dispatchResult(1, appInfo, callback);
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }
        
    }
