/*
 * Holds a single shared tag string; the activity's own log tag begins with the same text.
 */
package com.galtenor.internal.yunui.constant;

public class YunConstant {

    public static final String TAG = "lbclda";
}
