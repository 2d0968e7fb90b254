/*
 * Packs a mode into the top byte of an int and a type into its low 24 bits.
 */
package com.galtenor.yungame.connection;

public class Util {
    public static final int MODE_SHIFT = 24;

    public static final int MODE_MASK  = 0xFF << MODE_SHIFT;

    public static int getMode(int spec) {
        return (spec & MODE_MASK);
    }

    public static int getType(int spec) {
        return (spec & ~MODE_MASK);
    }

    /**
     * Mode must be passed already shifted: makeMeasureSpec(5, 1 << 24) gives 0x01000005, whose
     * getMode is 0x01000000 and getType is 5.
     */
    public static int makeMeasureSpec(int type, int mode) {
        return (type & ~MODE_MASK) | (mode & MODE_MASK);
    }
}
