/*
 * Collects the parameters of a stream-channel query through setters and flattens them with toMap
 * into string pairs for a request; nothing is validated, so zero or null values go out as they
 * are.
 */
package com.galtenor.yungame.weiduan.beans.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 串流通道查询请求
 */
public class PortRequest {
    private String uuid;
    private int rid;
    private String pingIp;
    private int pingRegId;
    private int width;
    private int height;
    private int dpi;
    private int videoSizeLimit;
    private int regionId;
    private int bitrate;
    private int maxBitrate;

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setPingIp(String pingIp) {
        this.pingIp = pingIp;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPingRegId(int pingRegId) {
        this.pingRegId = pingRegId;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setVideoSizeLimit(int videoSizeLimit) {
        this.videoSizeLimit = videoSizeLimit;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    /**
     * Every field is sent as a string, and unset ints go as "0". uuid and pingip map to null when
     * never set. All keys are lowercase except videoSizeLimit and maxBitrate.
     */
    public Map<String, String> toMap() {
        // A fresh map is built on every call, so callers can add or change entries without
        // affecting this object.
        Map<String, String> out = new HashMap<>();

        out.put("uuid", this.uuid);
        out.put("rid", String.valueOf(this.rid));
        out.put("pingip", this.pingIp);
        out.put("pingregid", String.valueOf(this.pingRegId));
        out.put("width", String.valueOf(this.width));
        out.put("height", String.valueOf(this.height));
        out.put("dpi", String.valueOf(this.dpi));
        out.put("videoSizeLimit", String.valueOf(this.videoSizeLimit));
        // regionId is sent as region_id, with an underscore, whereas pingRegId becomes pingregid;
        // the two are separate values.
        out.put("region_id", String.valueOf(this.regionId));
        out.put("bitrate", String.valueOf(this.bitrate));
        out.put("maxBitrate", String.valueOf(this.maxBitrate));

        return out;
    }

    @Override
    public String toString() {
        // Only uuid, rid, pingIp and pingRegId are printed; width, height, dpi, videoSizeLimit,
        // regionId, bitrate and maxBitrate never show up in this text.
        return "QueryPort{" +
                "uuid='" + uuid + '\'' +
                ", rid=" + rid +
                ", pingip='" + pingIp + '\'' +
                ", pingregid=" + pingRegId +
                ", pingregid=" + pingRegId +
                ", pingregid=" + pingRegId +
                ", pingregid=" + pingRegId +
                '}';
    }
}
