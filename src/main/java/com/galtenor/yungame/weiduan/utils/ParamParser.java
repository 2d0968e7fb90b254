/*
 * Reads values out of semicolon-separated key=value strings. Each method splits on ';' and then on
 * '=', ignores any piece that does not split into exactly two parts, and compares keys exactly,
 * with no trimming or case folding.
 */
package com.galtenor.yungame.weiduan.utils;

import android.graphics.Point;
import android.text.TextUtils;

public class ParamParser {

    /**
     * Returns the value of the first mime key, or an empty string if there is none;
     * "w=1;mime=video/avc" gives "video/avc", while "mime=a=b" splits into three parts and is
     * skipped.
     */
    public static String parseMime(String mimeFormat) {
        if (TextUtils.isEmpty(mimeFormat)) {
            return "";
        }
        String mime = "";
        String[] format = mimeFormat.split(";");
        for (String param : format) {
            String[] pairs = param.split("=");
            if (pairs.length == 2) {
                if ("mime".equals(pairs[0])) {
                    mime = pairs[1];
                    break;
                }
            }
        }
        return mime;
    }

    /**
     * Writes only the fields whose keys appear, leaving the other coordinate of point untouched; a
     * later duplicate key overwrites an earlier one because the loop does not stop.
     * "width=1280;height=-5" sets x to 1280 and y to 0.
     */
    public static void parseSize(String size, Point point) {
        if (TextUtils.isEmpty(size)) {
            return;
        }
        String[] format = size.split(";");
        for (String param : format) {
            String[] pairs = param.split("=");
            if (pairs.length == 2) {
                if ("width".equals(pairs[0])) {
                    int value = 0;
                    // An unparsable value stays 0, and a negative one is clamped to 0.
                    try {
                        value = Integer.parseInt(pairs[1]);
                    } catch (NumberFormatException e) {
                        //ignore;
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    point.x = value;
                } else if ("height".equals(pairs[0])) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(pairs[1]);
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    point.y = value;
                }
            }
        }
    }

    /**
     * Only the first isSyncMode key decides: any nonzero integer, such as "isSyncMode=2", gives
     * true, and an unparsable value gives false.
     */
    public static boolean isSyncMode(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String[] params = url.split(";");
        int isSyncMode = 0;
        for (String param : params) {
            String[] pairs = param.split("=");
            if (pairs.length == 2) {
                if ("isSyncMode".equals(pairs[0])) {
                    try {
                        isSyncMode = Integer.parseInt(pairs[1]);
                    } catch (NumberFormatException e) {
                        isSyncMode = 0;
                    }
                    break;
                }
            }
        }
        return isSyncMode != 0;
    }

}
