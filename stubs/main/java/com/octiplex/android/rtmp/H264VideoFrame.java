package com.octiplex.android.rtmp;

/**
 * Stand-in for the octiplex Android-RTMP-Muxer library: one encoded H.264 frame in Annex-B form. A
 * header frame carries the SPS and PPS; a timestamp of 0 lets the muxer stamp the frame itself.
 */
public interface H264VideoFrame {
    long getTimestamp();

    boolean isHeader();

    boolean isKeyframe();

    byte[] getData();
}
