package com.geetest.onelogin.model;

import android.os.Handler;

import com.geetest.onelogin.listener.result.TokenResult;
import com.geetest.onelogin.utils.Logger;

import org.json.JSONObject;

import java.util.concurrent.ScheduledFuture;

/**
 * Stand-in for the GeeTest OneLogin SDK's node context (sign-in service, not in this build): the
 * request a node works on, the node chain's handler and the caller's result listener.
 * A request gets one result: the first one completes it and cancels its timeout, and any result
 * after that (a timeout after success, an operator answer after the timeout) is dropped.
 */
public class NodeContext {

    public interface ResultListener {
        void onResult(JSONObject result);
    }

    private final AuthRequest request;
    private final Handler handler;
    private final ResultListener listener;

    public NodeContext(AuthRequest request, Handler handler, ResultListener listener) {
        this.request = request;
        this.handler = handler;
        this.listener = listener;
    }

    public AuthRequest getRequest() {
        return request;
    }

    public Handler getHandler() {
        return handler;
    }

    public void fail(AuthRequest request, String code, String msg) {
        deliverResult(request, TokenResult.toJson(request, code, msg), false);
    }

    /** keepOpen leaves the request open for a later result; the nodes always close it. */
    public void deliverResult(AuthRequest request, JSONObject result, boolean keepOpen) {
        synchronized (request) {
            if (request.isCompleted()) {
                Logger.debug("result after the request completed, dropped: " + result);
                return;
            }
            if (!keepOpen) {
                request.setCompleted(true);
                ScheduledFuture<?> timeoutTask = request.getTimeoutTask();
                if (timeoutTask != null) {
                    timeoutTask.cancel(false);
                }
            }
        }
        listener.onResult(result);
    }
}
