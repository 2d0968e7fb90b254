/*
 * Integer error codes for failures: -1 when the cause is unknown, and 20001 to 20004 for disk
 * space, timeout, no network and request errors.
 */
package com.galtenor.internal.yunui.constant;

public class LBErrorCode {

    /**
     * 未知错误
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * 磁盘空间不足
     */
    public static final int DISK_ERROR = 20001;
    /**
     * 网络请求超时
     */
    public static final int NET_TIMEOUT = 20002;
    /**
     * 没网
     */
    public static final int NET_DISCONNECT = 20003;
    /**
     * 网络请求错误
     */
    public static final int NET_ERROR = 20004;

}
