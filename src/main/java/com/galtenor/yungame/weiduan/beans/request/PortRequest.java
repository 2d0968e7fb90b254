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

    /**
     * Every field is sent as a string, and unset ints go as "0". uuid and pingip map to null when
     * never set. All keys are lowercase except videoSizeLimit.
     */
    public Map<String, String> toMap() {
        Map<String, String> out = new HashMap<>();

        out.put("uuid", this.uuid);
        out.put("rid", String.valueOf(this.rid));
        out.put("pingip", this.pingIp);
        out.put("pingregid", String.valueOf(this.pingRegId));
        out.put("width", String.valueOf(this.width));
        out.put("height", String.valueOf(this.height));
        out.put("dpi", String.valueOf(this.dpi));
        out.put("videoSizeLimit", String.valueOf(this.videoSizeLimit));

        return out;
    }

    @Override
    public String toString() {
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
