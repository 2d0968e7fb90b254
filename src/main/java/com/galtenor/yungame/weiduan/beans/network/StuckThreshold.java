/*
 * Parses three integer thresholds from a JSON object: rttstuck, rtt2stuck and lossstuck.
 */
package com.galtenor.yungame.weiduan.beans.network;

import org.json.JSONException;
import org.json.JSONObject;

public class StuckThreshold {

    private int rttStuck;
    private int rtt2Stuck;
    private int lossStuck;

    public static StuckThreshold fromJson(String jsonObject) {
        StuckThreshold msg = new StuckThreshold();
        try {
            JSONObject object = new JSONObject(jsonObject);
            // Keys are read in order, and the first missing or non-numeric key stops parsing.
            // Every threshold after it stays 0, and the caller cannot tell that apart from a real
            // 0.
            msg.setRttStuck(object.getInt("rttstuck"));
            msg.setRtt2Stuck(object.getInt("rtt2stuck"));
            msg.setLossStuck(object.getInt("lossstuck"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;

    }

    public int getLossStuck() {
        return lossStuck;
    }

    public void setLossStuck(int lossStuck) {
        this.lossStuck = lossStuck;
    }

    public int getRtt2Stuck() {
        return rtt2Stuck;
    }

    public void setRtt2Stuck(int rtt2Stuck) {
        this.rtt2Stuck = rtt2Stuck;
    }

    public int getRttStuck() {
        return rttStuck;
    }

    public void setRttStuck(int rttStuck) {
        this.rttStuck = rttStuck;
    }

    @Override
    public String toString() {
        return "StuckThreshold{" +
                "mRttSuck=" + rttStuck +
                ", mRtt2Stuck='" + rtt2Stuck + '\'' +
                ", mLossStuck=" + lossStuck +
                '}';
    }

}
