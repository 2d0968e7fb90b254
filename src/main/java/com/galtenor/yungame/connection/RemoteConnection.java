/*
 * Callback told that the connection for a token changed; it returns a boolean result.
 */
package com.galtenor.yungame.connection;

public interface RemoteConnection {
    boolean onRemoteConnected(String token, boolean connected);
}
