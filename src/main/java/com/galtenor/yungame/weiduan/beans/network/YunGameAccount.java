/*
 * Holds the account record for one session. fromJson fills rid, uuid, regionId and speedLimit from
 * JSON. dirId and token are never read from JSON and are only set through their setters.
 */
package com.galtenor.yungame.weiduan.beans.network;

import org.json.JSONException;
import org.json.JSONObject;

public class YunGameAccount {

    private int rid;
    private String uuid;
    private int dirId;
    private int regionId;
    private String token;
    private int speedLimit;

    public static YunGameAccount fromJson(String jsonObject) {
        YunGameAccount tokenMsg = new YunGameAccount();

        try {
            JSONObject object = new JSONObject(jsonObject);
            // rid, uuid and region_id are required, in that order, and the first one that fails
            // leaves the rest unset. is_speed_limit is optional and becomes 0 when absent.
            tokenMsg.setRid(object.getInt("rid"));
            tokenMsg.setUuid(object.getString("uuid"));
            tokenMsg.setRegionId(object.getInt("region_id"));
            tokenMsg.setSpeedLimit(object.optInt("is_speed_limit"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tokenMsg;

    }

    public int getDirId() {
        return dirId;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public String getToken() {
        return token;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        // token is printed without quotes, and prints null until setToken is called.
        return "YunGameAccount{" +
                "mRid=" + rid +
                ", mUuid='" + uuid + '\'' +
                ", mDirId=" + dirId +
                ", mRegionId=" + regionId +
                ", mToken=" + token +
                ", mSpeedLimit=" + speedLimit +
                '}';
    }
}
