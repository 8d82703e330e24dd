/*
 * Connects the HTTP client to UploadFile: onResponse hands each HttpResponse to
 * MilaLiaApi.readResponse together with the map given at construction, so the results land in the
 * map that UploadFile reads after upload returns.
 */
package cn.milalia.biz;

import cn.milalia.framework.network.HttpResponseCallback;

import java.util.HashMap;

import org.apache.http.HttpResponse;

class UploadResponseHandler implements HttpResponseCallback {
        final UploadFile owner;
        final HashMap resultMap;
        
        UploadResponseHandler(UploadFile owner, HashMap resultMap) {
            this.owner = owner;
            this.resultMap = resultMap;
        }
        
        @Override
        public void onResponse(HttpResponse httpResponse) {
            MilaLiaApi.readResponse(httpResponse, resultMap);
        }
    }
