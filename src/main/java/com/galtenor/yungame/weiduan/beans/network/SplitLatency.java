/*
 * Extends NetworkLatency by routing a source's ping samples into either an address list or a
 * region list, depending on the source's pingCount.
 */
package com.galtenor.yungame.weiduan.beans.network;

import java.util.List;

public class SplitLatency extends NetworkLatency {
    private List<Integer> ipPings = null;
    private List<Integer> regionPings = null;
    public SplitLatency(){
    }

    public void copyFrom(NetworkLatency networkLatency){
        this.setRegion(networkLatency.getRegion());
        this.setIp(networkLatency.getIp());
        // pingCount 2 stores the pings as ipPings, and 1 stores them as regionPings. Any other
        // count stores neither. The list is the source's own instance, not a copy. fastIp,
        // pingCount and the inherited pings are not copied.
        if(networkLatency.getPingCount() == 2){
            setIpPings(networkLatency.getPings());
        }else if(networkLatency.getPingCount() == 1){
            setRegionPings(networkLatency.getPings());
        }
    }

    public void setIpPings(List<Integer> ipPings) {
        this.ipPings = ipPings;
    }

    public void setRegionPings(List<Integer> regionPings) {
        this.regionPings = regionPings;
    }

    public List<Integer> getIpPings() {
        return ipPings;
    }

    public List<Integer> getRegionPings() {
        return regionPings;
    }
}
