package com.geetest.onelogin.model;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;

/**
 * Stand-in for the GeeTest OneLogin SDK's token request (sign-in service, not in this build).
 * The driving SDK builds it from its pre-token step: the operator, that operator's app id and key,
 * and until when the pre token holds.
 */
public class AuthRequest {
    private final Context context;
    private final String operatorType;
    private final String appId;
    private final String appKey;
    private final long preTokenExpiresAt;
    private volatile String token;
    private volatile boolean canceled;
    private volatile boolean timedOut;
    private volatile boolean completed;
    private volatile ScheduledFuture<?> timeoutTask;

    public AuthRequest(Context context, String operatorType, String appId, String appKey, long preTokenExpiresAt) {
        this.context = context;
        this.operatorType = operatorType;
        this.appId = appId;
        this.appKey = appKey;
        this.preTokenExpiresAt = preTokenExpiresAt;
    }

    public Context getContext() {
        return context;
    }

    public SdkConfig getConfig() {
        return SdkConfig.getInstance();
    }

    public String getOperatorType() {
        return operatorType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public long getPreTokenExpiresAt() {
        return preTokenExpiresAt;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public ScheduledFuture<?> getTimeoutTask() {
        return timeoutTask;
    }

    public void setTimeoutTask(ScheduledFuture<?> timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
