/*
 * Uploads one local file to avatarUploadUrl on a SafeThread and passes the parsed response's
 * "result" entry to the callback with status 1. The file's checksum, the app key and the device id
 * go along as parameters. An UploadResponseHandler fills a map from the HTTP response, which
 * runTask inspects once upload returns. Any failure is rethrown out of runTask, and onError sends
 * status 0 with the throwable.
 */
package cn.milalia.biz;

import android.os.Handler;

import cn.milalia.framework.network.HttpClient;
import cn.milalia.framework.network.NameValuePair;
import cn.milalia.framework.utils.CryptoUtil;
import cn.milalia.framework.utils.JsonFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

final class UploadFile extends SafeThread {
        
        final Handler.Callback callback;
        final String filePath;

        UploadFile(String name, Handler.Callback callback, String filePath) {
            super(name);
            this.callback = callback;
            this.filePath = filePath;
        }
        
        @Override
        protected void runTask() throws IOException {
            try {
                ArrayList<NameValuePair> files = new ArrayList<NameValuePair>();

                // Add file
                files.add(new NameValuePair("file", filePath));

                // Append checksum
                ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
                String checksum = CryptoUtil.computeChecksum(new File(filePath));
                parameters.add(new NameValuePair("checksum", checksum));
                parameters.add(new NameValuePair("appkey", MilaLiaApi.appKey));
                parameters.add(new NameValuePair("duid", MilaLiaApi.getDuid()));

                HttpClient client = new HttpClient();
                final HashMap<String, Object> resultMap = new HashMap<String, Object>();
                UploadResponseHandler handler = new UploadResponseHandler(this, resultMap);
                client.upload(MilaLiaApi.avatarUploadUrl(), parameters, files, null, null, handler);
                // This check relies on the handler having filled resultMap by the time upload
                // returns; an empty map means nothing was read.
                if (resultMap != null && resultMap.size() > 0) {
                    byte[] resp = (byte[])resultMap.get("bResp");
                    // A non-empty map without "bResp" bytes becomes an error whose message is the
                    // whole map as JSON, keeping whatever readResponse stored.
                    if (resp == null || resp.length <= 0) {
                        JsonFormatter jf = new JsonFormatter();
                        throw new Throwable(jf.toJson(resultMap));
                    }
                    // Parse json response
                    String content = new String(resp, "utf-8");
                    HashMap<String, Object> response = MilaLiaApi.parseResponse(content);
                    MilaLiaApi.dispatchResult(1, response.get("result"), callback);
                } else {
                    throw new Throwable("Response is empty");
                }
            } catch (Throwable t) {
                // The catch also takes the Throwables thrown just above, and rethrow lets them
                // leave runTask though it declares only IOException.
                throw rethrow(t);
            }
        }

        @Override
        protected void onError(Throwable e) {
            MilaLiaApi.dispatchResult(0, e, callback);
        }

        // Rethrows any throwable without having to declare it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so the compiler accepts any
            // checked Throwable; the erased cast leaves the object unchanged. The return type only
            // lets callers write throw rethrow(t).
            throw (T) thrown;
        }
        
    }
