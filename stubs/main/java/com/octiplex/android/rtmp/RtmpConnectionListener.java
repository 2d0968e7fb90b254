package com.octiplex.android.rtmp;

import java.io.IOException;

/**
 * Stand-in for the octiplex Android-RTMP-Muxer library: what the muxer reports from its connection
 * thread.
 */
public interface RtmpConnectionListener {
    /** The server accepted connect(app); a stream may now be created. */
    void onConnected();

    /** The server started the published stream; video may now be posted. */
    void onReadyToPublish();

    void onConnectionError(IOException e);
}
