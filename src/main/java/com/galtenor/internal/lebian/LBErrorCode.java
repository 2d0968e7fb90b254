/*
 * Holds integer error codes: -1 for an unknown error, and 20001 to 20004 for disk, network
 * timeout, disconnect and general network failures.
 */
package com.galtenor.internal.lebian;

public class LBErrorCode {
    /**
     * 未知错误
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * 磁盘错误
     */
    public static final int DISK_ERROR = 20001;
    /**
     * 网络超时
     */
    public static final int NET_TIMEOUT = 20002;
    /**
     * 网络未连接
     */
    public static final int NET_DISCONNECT = 20003;
    /**
     * 网络错误
     */
    public static final int NET_ERROR = 20004;
}
