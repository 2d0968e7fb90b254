/*
 * Holds ping results for one address and region. addPing appends samples to a list created in the
 * constructor.
 */
package com.galtenor.yungame.weiduan.beans.network;

import java.util.ArrayList;
import java.util.List;

public class NetworkLatency {
    private String ip;
    private String fastIp;

    private int region;
    /**
     * pingCount is stored separately and is never derived from pings.size(). SplitLatency reads it
     * as a selector, 1 or 2, for where the samples belong.
     */
    private int pingCount;
    private List<Integer> pings;

    public String getFastIp() {
        return fastIp;
    }

    public void setFastIp(String fastIp) {
        this.fastIp = fastIp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public NetworkLatency(){
        pings = new ArrayList<>();
    }

    public int getPingCount() {
        return pingCount;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    public void addPing(Integer ping){
        this.pings.add(ping);
    }

    /**
     * Returns the live list, so callers that change it change this object's samples too.
     */
    public List<Integer> getPings() {
        return pings;
    }

    /**
     * Like toString, leaves out fastIp and pingCount. Its output ends with a semicolon and a
     * space.
     */
    public String describe(){
        return "{" +
                "Ip="+ip +
                ", Region="+region +
                ", pings=" + pings +
                "}; ";
    }

    @Override
    public String toString() {
        return "NetworkLatency{" +
                "mIp='" + ip + '\'' +
                ", mRegion=" + region +
                ", pings=" + pings +
                '}';
    }
}
