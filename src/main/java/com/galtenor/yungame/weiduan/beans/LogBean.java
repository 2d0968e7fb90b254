/*
 * Plain mutable holder for per-session values: identity and tokens, server address, stream state
 * and codec capability. No method does more than read or assign one field, so the object carries
 * no rules of its own.
 */
package com.galtenor.yungame.weiduan.beans;

public class LogBean {

    /**
     * Identity and token strings are null until set.
     */
    private String uuid;
    private String yunToken;
    private String serverToken;

    /**
     * The server address fields are ip and port. port stays 0 when never assigned.
     */
    private String branch;
    private String ip;
    private int port;

    /**
     * Stream state. Numeric fields default to 0, so a 0 in originBitrate or fps cannot be told
     * apart from a value that was never set.
     */
    private String currentYunGameStatus;
    private String cloudModel;
    private int originBitrate;
    private int fps;

    /**
     * deviceSupportH265 defaults to false until a caller sets it.
     */
    private String videoStreamType;
    private boolean deviceSupportH265;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getYunToken() {
        return yunToken;
    }

    public void setYunToken(String yunToken) {
        this.yunToken = yunToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCurrentYunGameStatus() {
        return currentYunGameStatus;
    }

    public void setCurrentYunGameStatus(String currentYunGameStatus) {
        this.currentYunGameStatus = currentYunGameStatus;
    }

    public int getOriginBitrate() {
        return originBitrate;
    }

    public void setOriginBitrate(int originBitrate) {
        this.originBitrate = originBitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getVideoStreamType() {
        return videoStreamType;
    }

    public void setVideoStreamType(String videoStreamType) {
        this.videoStreamType = videoStreamType;
    }

    public boolean isDeviceSupportH265() {
        return deviceSupportH265;
    }

    public void setDeviceSupportH265(boolean deviceSupportH265) {
        this.deviceSupportH265 = deviceSupportH265;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }
}
