/*
 * Mutable holder for a token, IP, port, cloud model name and bitrate offset, filled through
 * setters and read back through getters; nothing is validated, so unset strings stay null and
 * unset ints stay 0.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class FreshGamePort {

    private String freshToken;
    private String freshIp;
    private String cloudModel;

    /**
     * Starts at 0, so getBitrateOffset returns 0 until setBitrateOffset is called.
     */
    private int bitrateOffset = 0;

    public int getBitrateOffset() {
        return bitrateOffset;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setFreshPort(int freshPort) {
        this.freshPort = freshPort;
    }

    public void setFreshIp(String freshIp) {
        this.freshIp = freshIp;
    }

    public String getFreshIp() {
        return freshIp;
    }

    public void setFreshToken(String freshToken) {
        this.freshToken = freshToken;
    }

    public int getFreshPort() {
        return freshPort;
    }

    public String getFreshToken() {
        return freshToken;
    }

    /**
     * Declared after the accessors but still an ordinary instance field, 0 until setFreshPort
     * runs.
     */
    private int freshPort;

    @Override
    public String toString() {
        // Every value, including the two ints, is printed inside single quotes.
        return "FreshGamePort{" +
                "freshToken='" + freshToken + '\'' +
                ", freshIp='" + freshIp + '\'' +
                ", CloudModel='" + cloudModel + '\'' +
                ", BitrateOffset='" + bitrateOffset + '\'' +
                ", freshPort='" + freshPort + '\'' +
                '}';
    }
}
