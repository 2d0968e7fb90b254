/*
 * Builds a settings object from a JSON string: parse reads three required top-level keys, two
 * optional top-level ints and an optional nested config object of transport and video options, and
 * overwrites a field only when its key is present. Every field has a default in its declaration,
 * so an absent key, a value of -1 or a parse failure leaves that default in place. After parse
 * returns, the object is a plain bean whose getters and setters do no checking.
 */
package com.galtenor.yungame.weiduan.beans.network;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    private String realPackageName;
    private int orientation;
    /**
     * remoteIme, transportTypeUdp, videoStreamKcpNackMode, videoStreamKcpRsFec and
     * videoStreamKcpEnableJitterBuffer start true and the other four flags start false; parse
     * keeps these unless the config object supplies a value other than -1.
     */
    private boolean remoteIme = true;
    private boolean remoteNetProxy = false;
    private boolean transportTypeUdp = true;
    private boolean videoStreamKcpNackMode = true;
    private boolean videoStreamKcpRsFec = true;
    private boolean videoStreamKcpPaceSendMode = false;
    private boolean videoStreamKcpEnableJitterBuffer = true;
    private boolean enableKcpPacketLossBasedQos = false;
    private boolean enableLowDelayMode = false;
    /**
     * cbrMode, bitrate and maxBitrate default to -1, the same value parse uses for an absent key,
     * so a JSON value of -1 and a missing key both leave them at -1.
     */
    private int cbrMode = -1;
    /**
     * videoIFrame defaults to 3000 and videoFps to 30; parse replaces them only with a value other
     * than -1.
     */
    private int videoIFrame = 3000;
    private int videoFps = 30;
    private int bitrate = -1;
    private int maxBitrate = -1;
    private int idrInterval = 0;
    /**
     * videoSizeLimit and videoEncCfgFlags come from the top level of the JSON, not from the nested
     * config object, and stay 0 when absent.
     */
    private int videoSizeLimit = 0;
    private int videoEncCfgFlags = 0;

    public void setApkFrom(int apkFrom) {
    }

    /**
     * Never returns null: it starts from a default object and fills it in key by key, so on any
     * JSONException the caller gets whatever was set before the failing key plus defaults for the
     * rest.
     */
    public static RemoteConfig parse(String config) {
        RemoteConfig result = new RemoteConfig();
        try {
            // Text that is not a JSON object throws here, before any field is set, so the result
            // is all defaults.
            JSONObject jObject = new JSONObject(config);
            // apkfrom, orientation and real_package_name are read with getInt and getString, which
            // throw when the key is missing or of the wrong type; because they run first, one
            // missing key skips everything after it. Example: with orientation absent, apkfrom is
            // read, orientation stays 0, realPackageName stays null and no optional key is read.
            result.setApkFrom(jObject.getInt("apkfrom"));
            result.setOrientation(jObject.getInt("orientation"));
            result.setRealPackageName(jObject.getString("real_package_name"));
            // optInt returns the fallback -1 when the key is missing or cannot be read as an int,
            // and -1 is then treated as absent, so the field keeps its default; an explicit -1 in
            // the JSON behaves the same way.
            int videoSizeLimit = jObject.optInt("video_size_limit", -1);
            if (videoSizeLimit != -1) {
                result.setVideoSizeLimit(videoSizeLimit);
            }
            int videoEncCfgFlags = jObject.optInt("video_enc_cfg_flags", -1);
            if (videoEncCfgFlags != -1) {
                result.setVideoEncCfgFlags(videoEncCfgFlags);
            }
            // optJSONObject yields null when config is missing or is not an object, and an empty
            // object is skipped too; either way all transport and video options keep their
            // defaults.
            JSONObject rsJSONObject = jObject.optJSONObject("config");
            if (rsJSONObject != null && rsJSONObject.length() > 0) {
                // Each flag arrives as an int: 1 sets true, any other value except -1 sets false,
                // and -1 or absent keeps the default. Example: remoteIme 0 gives false, remoteIme
                // 2 also gives false, and no remoteIme key keeps true.
                int remoteIme = rsJSONObject.optInt("remoteIme", -1);
                if (remoteIme != -1) {
                    result.setRemoteIme(remoteIme == 1);
                }
                int remoteNetProxy = rsJSONObject.optInt("remoteNetProxy", -1);
                if (remoteNetProxy != -1) {
                    result.setRemoteNetProxy(remoteNetProxy == 1);
                }
                int transportTypeUdp = rsJSONObject.optInt("transportTypeUdp", -1);
                if (transportTypeUdp != -1) {
                    result.setTransportTypeUdp(transportTypeUdp == 1);
                }
                int videoStreamKcpNackMode = rsJSONObject.optInt("videoStreamKcpNackMode", -1);
                if (videoStreamKcpNackMode != -1) {
                    result.setVideoStreamKcpNackMode(videoStreamKcpNackMode == 1);
                }
                int videoStreamKcpRsFec = rsJSONObject.optInt("videoStreamKcpRsFec", -1);
                if (videoStreamKcpRsFec != -1) {
                    result.setVideoStreamKcpRsFec(videoStreamKcpRsFec == 1);
                }
                int videoStreamKcpPaceSendMode = rsJSONObject.optInt("videoStreamKcpPaceSendMode", -1);
                if (videoStreamKcpPaceSendMode != -1) {
                    result.setVideoStreamKcpPaceSendMode(videoStreamKcpPaceSendMode == 1);
                }
                int videoStreamKcpEnableJitterBuffer = rsJSONObject.optInt("videoStreamKcpEnableJitterBuffer", -1);
                if (videoStreamKcpEnableJitterBuffer != -1) {
                    result.setVideoStreamKcpEnableJitterBuffer(videoStreamKcpEnableJitterBuffer == 1);
                }
                int enableKcpPacketLossBasedQos = rsJSONObject.optInt("enableKcpPacketLossBasedQos", -1);
                if (enableKcpPacketLossBasedQos != -1) {
                    result.setEnableKcpPacketLossBasedQos(enableKcpPacketLossBasedQos == 1);
                }
                int enableLowDelayMode = rsJSONObject.optInt("enableLowDelayMode", -1);
                if (enableLowDelayMode != -1) {
                    result.setEnableLowDelayMode(enableLowDelayMode == 1);
                }
                // From here the values are ints copied as given with no range check, except that
                // -1 means keep the default. Example: videoFps 60 sets 60, while an absent
                // videoFps leaves 30.
                int cbrMode = rsJSONObject.optInt("cbrMode", -1);
                if (cbrMode != -1) {
                    result.setCbrMode(cbrMode);
                }
                int videoIFrame = rsJSONObject.optInt("videoIFrame", -1);
                if (videoIFrame != -1) {
                    result.setVideoIFrame(videoIFrame);
                }
                int videoFps = rsJSONObject.optInt("videoFps", -1);
                if (videoFps != -1) {
                    result.setVideoFps(videoFps);
                }
                int bitrate = rsJSONObject.optInt("bitrate", -1);
                if (bitrate != -1) {
                    result.setBitrate(bitrate);
                }
                int maxBitrate = rsJSONObject.optInt("maxBitrate", -1);
                if (maxBitrate != -1) {
                    result.setMaxBitrate(maxBitrate);
                }
                int idrInterval = rsJSONObject.optInt("idrInterval", -1);
                if (idrInterval != -1) {
                    result.setIdrInterval(idrInterval);
                }
            }
        } catch (JSONException e) {
            // The error is printed and swallowed rather than rethrown, so callers cannot tell a
            // partial result from a complete one.
            e.printStackTrace();
        }
        return result;
    }

    public int getCbrMode() {
        return cbrMode;
    }

    public void setCbrMode(int cbrMode) {
        this.cbrMode = cbrMode;
    }

    public boolean isEnableKcpPacketLossBasedQos() {
        return enableKcpPacketLossBasedQos;
    }

    public void setEnableKcpPacketLossBasedQos(boolean enableKcpPacketLossBasedQos) {
        this.enableKcpPacketLossBasedQos = enableKcpPacketLossBasedQos;
    }

    public int getIdrInterval() {
        return idrInterval;
    }

    public void setIdrInterval(int idrInterval) {
        this.idrInterval = idrInterval;
    }

    public String getRealPackageName() {
        return realPackageName;
    }

    public void setRealPackageName(String realPackageName) {
        this.realPackageName = realPackageName;
    }

    public boolean isEnableLowDelayMode() {
        return enableLowDelayMode;
    }

    public void setEnableLowDelayMode(boolean enableLowDelayMode) {
        this.enableLowDelayMode = enableLowDelayMode;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isRemoteIme() {
        return remoteIme;
    }

    public void setRemoteIme(boolean remoteIme) {
        this.remoteIme = remoteIme;
    }

    public boolean isRemoteNetProxy() {
        return remoteNetProxy;
    }

    public void setRemoteNetProxy(boolean remoteNetProxy) {
        this.remoteNetProxy = remoteNetProxy;
    }

    public boolean isTransportTypeUdp() {
        return transportTypeUdp;
    }

    public void setTransportTypeUdp(boolean transportTypeUdp) {
        this.transportTypeUdp = transportTypeUdp;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public boolean isVideoStreamKcpEnableJitterBuffer() {
        return videoStreamKcpEnableJitterBuffer;
    }

    public void setVideoStreamKcpEnableJitterBuffer(boolean videoStreamKcpEnableJitterBuffer) {
        this.videoStreamKcpEnableJitterBuffer = videoStreamKcpEnableJitterBuffer;
    }

    public int getVideoEncCfgFlags() {
        return videoEncCfgFlags;
    }

    public void setVideoEncCfgFlags(int videoEncCfgFlags) {
        this.videoEncCfgFlags = videoEncCfgFlags;
    }

    public boolean isVideoStreamKcpNackMode() {
        return videoStreamKcpNackMode;
    }

    public void setVideoStreamKcpNackMode(boolean videoStreamKcpNackMode) {
        this.videoStreamKcpNackMode = videoStreamKcpNackMode;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public boolean isVideoStreamKcpPaceSendMode() {
        return videoStreamKcpPaceSendMode;
    }

    public void setVideoStreamKcpPaceSendMode(boolean videoStreamKcpPaceSendMode) {
        this.videoStreamKcpPaceSendMode = videoStreamKcpPaceSendMode;
    }

    public int getVideoIFrame() {
        return videoIFrame;
    }

    public void setVideoIFrame(int videoIFrame) {
        this.videoIFrame = videoIFrame;
    }

    public boolean isVideoStreamKcpRsFec() {
        return videoStreamKcpRsFec;
    }

    public void setVideoStreamKcpRsFec(boolean videoStreamKcpRsFec) {
        this.videoStreamKcpRsFec = videoStreamKcpRsFec;
    }

    public int getVideoSizeLimit() {
        return videoSizeLimit;
    }

    public void setVideoSizeLimit(int videoSizeLimit) {
        this.videoSizeLimit = videoSizeLimit;
    }

    @Override
    public String toString() {
        // orientation is not included; each entry starts with a space and a label.
        return " RealPackage: '" + realPackageName + '\'' +
                " RemoteIme: " + remoteIme +
                " RemoteNetProxy: " + remoteNetProxy +
                " TransportTypeUdp: " + transportTypeUdp +
                " VideoStreamKcpNackMode: " + videoStreamKcpNackMode +
                " VideoStreamKcpRsFec: " + videoStreamKcpRsFec +
                " VideoStreamKcpPaceSendMode: " + videoStreamKcpPaceSendMode +
                " VideoStreamKcpEnableJitterBuffer: " + videoStreamKcpEnableJitterBuffer +
                " EnableKcpPacketLossBasedQos: " + enableKcpPacketLossBasedQos +
                " EnableLowDelayMode: " + enableLowDelayMode +
                " CbrMode: " + cbrMode +
                " VideoIFrame: " + videoIFrame +
                " VideoFps: " + videoFps +
                " Bitrate: " + bitrate +
                " MaxBitrate: " + maxBitrate +
                " IdrInterval: " + idrInterval +
                " VideoSizeLimit: " + videoSizeLimit +
                " VideoEncCfgFlags: " + videoEncCfgFlags;
    }
}
