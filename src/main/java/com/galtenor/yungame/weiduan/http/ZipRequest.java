/*
 * Uploads a file to the API host and returns the response message. It replaces call entirely, so
 * ApiRequest's POST, retry and JSON parsing do not run. A single attempt is made, with no retry.
 */
package com.galtenor.yungame.weiduan.http;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.http.client.HttpClient;
import com.galtenor.yungame.weiduan.utils.SdkUtils;

import java.io.File;

public class ZipRequest extends ApiRequest {

    private final File file;
    private final String fullUrl;

    public ZipRequest(Context context, String api, File file) {
        super(context, api);
        // api is appended to the API host URL without the absolute-URL check ApiRequest makes, so
        // "/upload" becomes host + "/upload".
        this.fullUrl = SdkUtils.getApiHostUrl(context) + api;
        this.file = file;
    }

    @Override
    public String call() {
        try {
            Log.d("lbclda:ZipRequest", "url: " + fullUrl + ", File: " + file.getName());
            HttpClient httpClient = new HttpClient();
            Response<String> response = httpClient.uploadFile(fullUrl, file);
            // Codes 200 and 0 count as success. Any other code throws, and keeps the response's
            // cause when it has one.
            if (response.code() != 200 && response.code() != 0) {
                if (response.getCause() != null) {
                    throw new Exception(response.toString(), response.getCause());
                } else {
                    throw new Exception(response.toString());
                }
            }
            // Returns the response message, not a parsed JSON body.
            return response.message();
        } catch (Throwable t) {
            // Rethrown unchanged through the local sneakyThrow, because call declares no checked
            // exceptions.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
