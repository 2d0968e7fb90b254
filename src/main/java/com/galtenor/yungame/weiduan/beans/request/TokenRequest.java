/*
 * Holds the fields of a token submission, filled through setters, and serializes them with the
 * static toJson into a flat JSON object string.
 */
package com.galtenor.yungame.weiduan.beans.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交token
 */
public class TokenRequest {
    private String token;
    private String uuid;
    private int rid;
    private int regionId;
    private String wanIp;
    private int dirId;
    private String tokenId;
    private String clientId;

    public static String toJson(TokenRequest token) {
        JSONObject object = new JSONObject();
        try {
            // org.json removes a key whose value is null, so string fields never set, such as
            // token or clientId, are missing from the output rather than sent as null; int fields
            // always appear, as 0 when unset.
            object.put("token", token.getToken());
            object.put("uuid", token.getUuid());
            object.put("rid", token.getRid());
            // Two keys differ from the field names: regionId goes out as spaceId and wanIp as ip.
            object.put("spaceId", token.getRegionId());
            object.put("ip", token.getWanIp());
            object.put("dirId", token.dirId);
            object.put("tokenId", token.tokenId);
            object.put("clientId", token.clientId);
        } catch (JSONException e) {
            // On an exception the object is still serialized with the keys put before it.
            e.printStackTrace();
        }

        return object.toString();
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

    public String getToken() {
        return token;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        // dirId, tokenId and clientId are left out of this text.
        return "YunToken{" +
                "mToken='" + token + '\'' +
                ", mUuid='" + uuid + '\'' +
                ", mRid=" + rid +
                ", mRegionId=" + regionId +
                ", mWanIp='" + wanIp + '\'' +
                '}';
    }
}
