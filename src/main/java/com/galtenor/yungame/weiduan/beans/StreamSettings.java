/*
 * Holds the parameters for one video stream session. copyFrom fills the address, display and
 * quality fields from a YunGameConfiguration, and separate setters cover the rest. getFps and
 * isForceEnabled combine local defaults with the optional remote quality config, so results depend
 * on whether copyFrom supplied one.
 */
package com.galtenor.yungame.weiduan.beans;

import com.galtenor.yungame.weiduan.beans.network.RemoteConfig;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;

/**
 * All stream-related preferences.
 */
public class StreamSettings {
    private int width  ;
    private int height ;
    private int port   ;
    private String ip;
    private int delay;
    private String packageName ;
    private int    bitrate     ;
    private int    boot        ;
    private String serverName  ;
    private int speedLimit;
    private String cloudModel;
    private int bitrateMode;
    /**
     * maxBitrate and defaultFps have built-in defaults. The other numeric fields start at 0 until
     * set.
     */
    private int maxBitrate = 270;
    private int defaultFps = 30;
    private int bitrateOffset = 0;
    private boolean forceEnabled = false;

    private RemoteConfig qualityConfig;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Overwrites only the fields listed here. bitrate, boot, bitrateMode, maxBitrate, defaultFps
     * and forceEnabled keep their current values. Note the source getters: speedLimit comes from
     * getDisplayDp, serverName from getToken, cloudModel from getExtra and bitrateOffset from
     * getSceneId.
     */
    public void copyFrom(YunGameConfiguration configuration){
        width = configuration.getDisplayWidth();
        height = configuration.getDisplayHeight();
        ip = configuration.getAddress();
        speedLimit = configuration.getDisplayDp();
        port = configuration.getPort();
        packageName = configuration.getPackageName();
        serverName = configuration.getToken();
        delay = configuration.getDelay();
        qualityConfig = configuration.getRemoteConfig();
        cloudModel = configuration.getExtra();
        bitrateOffset = configuration.getSceneId();
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public void setForceEnabled(boolean forceEnabled) {
        this.forceEnabled = forceEnabled;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getBitrateOffset() {
        return bitrateOffset;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    public int getBoot() {
        return boot;
    }

    public void setBoot(int boot) {
        this.boot = boot;
    }

    public void setServerName(String serverName){
        this.serverName = serverName;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setMaxBitrate(int maxBitrate){
        this.maxBitrate = maxBitrate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getIp() {
        return ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDelay() {
        return delay;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setDefaultFps(int defaultFps) {
        // Values outside 1 to 60 are ignored. For example, 90 leaves the previous value, initially
        // 30, in place.
        if (defaultFps > 0 && defaultFps <= 60){
            this.defaultFps = defaultFps;
        }
    }

    public int getHeight() {
        return height;
    }

    public int getPort() {
        return port;
    }

    public int getWidth() {
        return width;
    }

    public String getServerName() {
        return serverName;
    }

    public int getFps(){
        if (qualityConfig != null){
            // A remote fps of exactly 30 defers to defaultFps, and any other remote value wins.
            // With defaultFps 60, a remote 30 gives 60 and a remote 45 gives 45. A remote 0 is
            // returned as is.
            return qualityConfig.getVideoFps() == 30?defaultFps:qualityConfig.getVideoFps();
        }
        return defaultFps;
    }

    public RemoteConfig getQualityConfig() {
        return qualityConfig;
    }

    public boolean isForceEnabled() {
        if (qualityConfig != null){
            // A remote true always wins. A remote false falls back to the local forceEnabled, so
            // the remote config can only switch this on.
            return qualityConfig.isEnableLowDelayMode()?qualityConfig.isEnableLowDelayMode():forceEnabled;
        }
        return forceEnabled;
    }

    @Override
    public String toString() {
        // Reports fps through getFps, so the output reflects qualityConfig. It leaves out
        // serverName, speedLimit, maxBitrate and forceEnabled.
        return "" +
                " ip: '" + ip + '\'' +
                " Width: " + width +
                " Height: " + height +
                " Port: " + port +
                " Delay: " + delay +
                " Package: '" + packageName + '\'' +
                " Bitrate: " + bitrate +
                " Boot: " + boot +
                " fps: " + getFps() +
                " CloudModel: " + getCloudModel() +
                " BitrateOffset: " + getBitrateOffset() +
                " BitrateMode: " + bitrateMode
                ;
    }
}
