/*
 * Describes one region: its id, the addresses to probe, and the ping count and timeout to use.
 * fromJson fills these from a JSON object, and the two setters with lower bounds keep the defaults
 * whenever a server value is too small.
 */
package com.galtenor.yungame.weiduan.beans.network;

import com.galtenor.yungame.weiduan.utils.SdkUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Region {

    private int region;

    private List<String> ips;

    /**
     * Defaults of 3 pings and a 400 timeout apply when the JSON omits or undercuts them.
     */
    private int pingTimes = 3;
    private int pingTimeout = 400;

    public void setPingTimeout(int pingTimeout) {
        // Only values above 100 are accepted. A server value of 50 leaves the timeout at 400.
        if(pingTimeout > 100){
            this.pingTimeout = pingTimeout;
        }
    }

    public static Region fromJson(JSONObject jsonObject) {
        Region region = new Region();
        try {
            // Keys are read in order, and the first failure stops the rest. For example, if
            // pingTimes is missing, pingTimeout is never read and stays 400.
            region.setRegion(jsonObject.getInt("regid"));
            region.setIps(SdkUtils.splitList(jsonObject.getString("ip")));
            region.setPingTimes(jsonObject.getInt("pingTimes"));
            region.setPingTimeout(jsonObject.getInt("pingTimeout"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return region;

    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public List<String> getIps() {
        return ips;
    }

    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimes(int pingTimes) {
        // Only values above 1 are accepted. A server value of 1 keeps the count at 3.
        if(pingTimes > 1){
            this.pingTimes = pingTimes;
        }
    }

    public int getPingTimes() {
        return pingTimes;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return "Region{" +
                "mRegion=" + region +
                ", mIps=" + ips +
                ", pingTimes=" + pingTimes +
                ", pingTimeout=" + pingTimeout +
                '}';
    }
}
