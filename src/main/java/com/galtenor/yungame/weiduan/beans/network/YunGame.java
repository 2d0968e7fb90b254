/*
 * Parses the server's game-session reply into the address, directory, display size, delay, token
 * and stream hints for one session. fromJson reads keys in a fixed order, and the first missing
 * required key ends parsing, so the result may be only partly filled.
 */
package com.galtenor.yungame.weiduan.beans.network;

import org.json.JSONException;
import org.json.JSONObject;

public class YunGame {

    private String ip;
    private int port;
    private String wanIp;
    private String dir;
    private int dirId;
    private int height;
    private int width;
    private int dpi;

    private int delay;
    /**
     * portStatusNew and bitrateOffset are written out as 0, which is also what they keep when
     * parsing stops before their keys.
     */
    private int portStatusNew = 0;

    private String newToken;
    private String tokenId;

    private String cloudModel;
    private int bitrateOffset = 0;

    public static YunGame fromJson(String jsonObject) {
        YunGame yunGame = new YunGame();

        try {
            // Every key except token_id is required. Example: if dpi is missing, ip through width
            // are set, while dpi, delay, portStatusNew, cloudModel and bitrateOffset stay at their
            // defaults and tokenId stays null.
            JSONObject object = new JSONObject(jsonObject);
            yunGame.setIp(object.getString("ip"));
            yunGame.setPort(object.getInt("port"));
            yunGame.setDir(object.getString("dir"));
            yunGame.setWanIp(object.getString("wanIp"));
            yunGame.setNewToken(object.getString("newToken"));
            yunGame.setDirId(object.getInt("dirid"));

            yunGame.setHeight(object.getInt("height"));
            yunGame.setWidth(object.getInt("width"));
            yunGame.setDpi(object.getInt("dpi"));
            // delay is filled from the pre_time key.
            yunGame.setDelay(object.getInt("pre_time"));
            yunGame.setPortStatusNew(object.getInt("port_status_new"));

            yunGame.setCloudModel(object.getString("cloud_model"));
            yunGame.setBitrateOffset(object.getInt("bitrate_offset"));

            // optString returns an empty string when token_id is absent, so tokenId is null only
            // if an earlier key failed.
            yunGame.setTokenId(object.optString("token_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return yunGame;

    }

    public int getBitrateOffset() {
        return bitrateOffset;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public String getDir() {
        return dir;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getDirId() {
        return dirId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setNewToken(String newToken) {
        this.newToken = newToken;
    }

    public int getDpi() {
        return dpi;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public int getHeight() {
        return height;
    }

    public void setPortStatusNew(int portStatusNew) {
        this.portStatusNew = portStatusNew;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getIp() {
        return ip;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getNewToken() {
        return newToken;
    }

    public int getPort() {
        return port;
    }

    public int getPortStatusNew() {
        return portStatusNew;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getWanIp() {
        return wanIp;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Leaves out cloudModel, bitrateOffset and tokenId.
        return "YunGame{" +
                "mIp='" + ip + '\'' +
                ", mPort=" + port +
                ", mDir='" + dir + '\'' +
                ", mWanIp='" + wanIp + '\'' +
                ", mNewToken='" + newToken + '\'' +
                ", mDirId=" + dirId +
                ", height=" + height +
                ", width=" + width +
                ", dpi=" + dpi +
                ", delay=" + delay +
                ", portStatusNew=" + portStatusNew +
                '}';
    }
}
