package com.galtenor.yungame.weiduan.http;

/**
 * Outcome of a request or a background task: a code, a message, the data and, for an error, its
 * cause. Only success counts as successful; an error from a Throwable has code -1, so it never
 * reads as the HTTP codes 0 or 200 that ApiRequest accepts.
 */
public class Response<T> {

    private final boolean successful;
    private final int code;
    private final String message;
    private final T data;
    private final Throwable cause;

    private Response(boolean successful, int code, String message, T data, Throwable cause) {
        this.successful = successful;
        this.code = code;
        this.message = message;
        this.data = data;
        this.cause = cause;
    }

    public static <T> Response<T> success(T data) {
        // Success carries code 0 and a null message. Test isSuccessful rather than the code, since
        // error(0) also has code 0.
        return new Response<T>(true, 0, null, data, null);
    }

    public static <T> Response<T> error(Throwable cause) {
        // The message is the cause's toString, and data is always null here.
        return new Response<T>(false, -1, String.valueOf(cause), null, cause);
    }

    public static <T> Response<T> error(int code) {
        return new Response<T>(false, code, null, null, null);
    }

    public static <T> Response<T> error(int code, String message) {
        return new Response<T>(false, code, message, null, null);
    }

    public static <T> Response<T> error(int code, String message, T data) {
        return new Response<T>(false, code, message, data, null);
    }

    public static <T> Response<T> cancel(T data) {
        // Code -2 tells a cancel apart from an error built from a Throwable (-1). The data passed
        // in is kept.
        return new Response<T>(false, -2, "cancel", data, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", message=" + message + ", data=" + data
                + (cause != null ? ", cause=" + cause : "") + "}";
    }
}
