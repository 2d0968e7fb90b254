package com.octiplex.android.rtmp;

/**
 * Stand-in for the octiplex Android-RTMP-Muxer library (not served by any registry here): the clock
 * the muxer stamps frames with, in milliseconds.
 */
public interface Time {
    long getCurrentTimestamp();
}
