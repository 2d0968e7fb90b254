/*
 * Parses one fast-region entry from JSON: a region id, a single ping address and a list of
 * addresses. Parse errors are caught, leaving later fields at their defaults.
 */
package com.galtenor.yungame.weiduan.beans.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastRegion {
    private int fastRegionId;
    private String fastIp;
    private List<String> ips;

    public String getFastIp() {
        return fastIp;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public int getFastRegionId() {
        return fastRegionId;
    }

    public void setFastRegionId(int fastRegionId) {
        this.fastRegionId = fastRegionId;
    }

    public void setFastIp(String fastIp) {
        this.fastIp = fastIp;
    }

    public static FastRegion fromJson(String jsonObject) {
        FastRegion msg = new FastRegion();
        try {
            JSONObject object = new JSONObject(jsonObject);
            // Keys are read in order regid, pingip, ip. The first missing or mistyped key stops
            // parsing, so every field after it keeps its default, and ips stays null if the array
            // is never reached.
            msg.setFastRegionId(object.getInt("regid"));
            msg.setFastIp(object.getString("pingip"));
            JSONArray ipsArray = object.getJSONArray("ip");
            List<String> ips = new ArrayList<>();
            // Each array element is read with getString. A failing element discards the list built
            // so far, because setIps is only reached after the loop.
            for(int i = 0; i < ipsArray.length(); i++) {
                ips.add(ipsArray.getString(i));
            }
            msg.setIps(ips);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public String toString() {
        return "FastRegion{" +
                "fastRegionId=" + fastRegionId +
                ", fastIp='" + fastIp + '\'' +
                ", ips=" + ips +
                '}';
    }
}
