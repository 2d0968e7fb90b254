/*
 * Holds one process-wide static switch, off by default.
 */
package com.galtenor.yungame.weiduan.flags;

public class GlobalFlags {
    public static boolean enabled = false;
}
