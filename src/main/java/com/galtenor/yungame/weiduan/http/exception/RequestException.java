/*
 * Checked exception whose only constructor takes a message and passes it unchanged to Exception.
 */
package com.galtenor.yungame.weiduan.http.exception;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

}
