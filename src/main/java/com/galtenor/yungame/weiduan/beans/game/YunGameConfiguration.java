/*
 * Mutable settings bag for one game session: target package, server address, port and token,
 * screen orientation, display size and density, delay, extra text, scene id, stream mode, a
 * RemoteConfig and a port status. Values go in through setters and come out through getters with
 * no validation or derived values, so any field never set keeps its Java default of null or 0.
 * toString prints only the connection and display fields.
 */
package com.galtenor.yungame.weiduan.beans.game;

import com.galtenor.yungame.weiduan.beans.network.RemoteConfig;

public class YunGameConfiguration {
    private String packageName;
    private String address;
    private int port;
    private String token;
    private int screenOrientation;
    private int displayWidth;
    private int displayHeight;
    private int displayDp;
    private int delay;
    private String extra;
    /**
     * Explicitly 0, which is also the Java default, so getSceneId returns 0 until set.
     */
    private int sceneId = 0;
    /**
     * Stored as a raw int; StreamMode.fromCode turns 1 into Blit and anything else into none.
     */
    private int streamMode;
    private RemoteConfig remoteConfig;
    private int portStatus;

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getDelay() {
        return delay;
    }

    public void setDisplayDp(int displayDp) {
        this.displayDp = displayDp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getDisplayDp() {
        return displayDp;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public int getPort() {
        return port;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public String getToken() {
        return token;
    }

    /**
     * Null until setRemoteConfig is called.
     */
    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void setStreamMode(int streamMode) {
        this.streamMode = streamMode;
    }

    /**
     * Container state, from port_status_new of the get-port reply.
     */
    public void setPortStatus(int portStatus) {
        this.portStatus = portStatus;
    }

    /**
     * Reads the same portStatus field that setPortStatus writes; there is no separate state field.
     */
    public int getContainerState() {
        return portStatus;
    }

    @Override
    public String toString() {
        // token, extra, sceneId, streamMode, remoteConfig and portStatus are left out of this
        // string.
        return "YunGameConfiguration{" +
                "packageName='" + packageName + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", screenOrientation=" + screenOrientation +
                ", displayWidth=" + displayWidth +
                ", displayHeight=" + displayHeight +
                ", displayDp=" + displayDp +
                ", delay=" + delay +
                '}';
    }
}
