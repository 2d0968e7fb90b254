/*
 * Background task that sends a POST to an API endpoint and returns the data field of the JSON
 * reply. call sends the request and, if the HTTP code is neither 200 nor 0, retries once after a
 * one-second wait. parseBody then checks the HTTP code, the JSON code and the data field in that
 * order. Failures leave call as exceptions, and checked ones are rethrown unchecked.
 */
package com.galtenor.yungame.weiduan.http;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.galtenor.yungame.weiduan.http.client.HttpClient;
import com.galtenor.yungame.weiduan.http.exception.RequestException;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public abstract class ApiRequest extends BackgroundExecutor<String> {

    /**
     * Nothing in the shown code opens this latch, so block waits its full timeout and acts as a
     * one-second pause.
     */
    private final ConditionVariable retryLatch = new ConditionVariable();
    private final Map<String, String> headers;
    private final String url;
    private Context context;

    public ApiRequest(Context context, String api) {
        this(context, api, Collections.emptyMap());
    }

    public ApiRequest(Context context, String api, Map<String, String> headers) {
        this.headers = headers;
        // A relative path is appended to the report base URL, so "/login" becomes
        // getReportUrl(context) + "/login". A null api gives the base URL followed by "null".
        this.url = (api == null || !api.startsWith("http")) ?
                SdkUtils.getReportUrl(context) + api : api;
        this.context = context;
    }

    private String parseBody(Response<String> response) {
        try {
            // Code 0 counts as success, the same as 200.
            if (response.code() != 200 && response.code() != 0) {
                if (response.getCause() != null) {
                    throw new Exception(response.toString(), response.getCause());
                } else {
                    throw new Exception(response.toString());
                }
            }
            String str = response.data();
            JSONObject json = new JSONObject(str);

            // A missing code defaults to -1 and so fails the check below.
            int code = json.optInt("code", -1);
            Log.d("lbclda:HttpRequest", "response:" + response);
            if (code != 0 && code != 200) {
                String message = json.optString("msg", "");
                throw new IllegalArgumentException("sCode=" + code + ":sMsg=" + message);
            }
            Object data = json.opt("data");
            // A JSON null becomes JSONObject.NULL, whose string is "null", so it passes the empty
            // check. Only a missing key gives null, and only an empty string value gives an empty
            // result.
            String dataStr = String.valueOf(data);
            if (data == null || dataStr.isEmpty()) {
                throw new RequestException("serverCode=" + code + ";json中data为空");
            }

            return dataStr;
        } catch (Throwable t) {
            // Every failure, JSON parse errors included, leaves as the original throwable without
            // being wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String call() {
        HttpClient httpClient = new HttpClient();
        Response<String> response = httpClient.post(context, url, headers);
        // Only one retry is made. The second response goes to parseBody whatever its code.
        if (response.code() != 200 && response.code() != 0) {
            Log.w("lbclda:HttpRequest", "not success access server, so try again");
            retryLatch.block(1000);
            // The retry uses a new client.
            httpClient = new HttpClient();
            response = httpClient.post(context, url,headers);
        }
        return parseBody(response);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the checked throwable is thrown as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

}
