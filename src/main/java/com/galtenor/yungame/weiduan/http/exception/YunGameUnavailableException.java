/*
 * Checked exception with the four usual constructors: no details, a message, a cause, or a message
 * together with a cause.
 */
package com.galtenor.yungame.weiduan.http.exception;

public class YunGameUnavailableException extends Exception {
    public YunGameUnavailableException() {
    }

    public YunGameUnavailableException(String message) {
        super(message);
    }

    public YunGameUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public YunGameUnavailableException(Throwable cause) {
        super(cause);
    }
}
