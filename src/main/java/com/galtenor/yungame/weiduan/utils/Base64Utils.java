/*
 * Encodes bytes to standard padded Base64 using a lookup table built once in the static
 * initializer, optionally inserting a CRLF after every 76 output characters. The output size is
 * computed up front: each full 3-byte group becomes 4 characters, and a 1- or 2-byte tail becomes
 * one more padded group of 4.
 */
package com.galtenor.yungame.weiduan.utils;

public class Base64Utils {
    static final byte[] LINE_SEPARATOR = "\r\n".getBytes();
    private static byte[] DECODE_TABLE = new byte[255];
    /**
     * Filled in the static block as the standard alphabet: 0–25 'A'–'Z', 26–51 'a'–'z', 52–61
     * '0'–'9', 62 '+', 63 '/'.
     */
    private static byte[] ENCODE_TABLE = new byte[64];

    static {
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = -1;
        }

        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // build encode table
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (byte) ('A' + i);
        }

        for (int i = 0, j = 26; i + 26 <= 51; i++, j++) {
            ENCODE_TABLE[j] = (byte) ('a' + i);
        }

        for (int i = 0, j = 52; i <= 9; i++, j++) {
            ENCODE_TABLE[j] = (byte) ('0' + i);
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }


    public static byte[] encode(byte[] in) {
        return encode(in, false);
    }

    public static byte[] encode(byte[] in, boolean breakLines) {
        int lengthDataBits = in.length * 8;
        // Bits left over after the whole 3-byte groups are 0, 8 or 16, which selects the tail
        // branch below; for example, 5 bytes give 40 bits, one group and 16 left over, so out gets
        // 8 slots.
        int fewerThan24bits = lengthDataBits % 24;
        int numberTriplets = lengthDataBits / 24;
        byte out[];
        int chunckLen = 0;
        if (fewerThan24bits != 0)
            out = new byte[(numberTriplets + 1) * 4];
        else
            out = new byte[numberTriplets * 4];
        if (breakLines) {
            // One separator is reserved per started 76-character line; 100 characters need
            // ceil(100/76) = 2 separators, giving an array of 104.
            chunckLen = LINE_SEPARATOR.length == 0 ? 0
                    : (int) Math.ceil((float) out.length / 76);
            out = new byte[out.length + chunckLen * LINE_SEPARATOR.length];
        }
        byte k = 0, l = 0, b1 = 0, b2 = 0, b3 = 0;
        int encodedIndex = 0;
        int nextSeparatorIndex = 76;
        int chunksSoFar = 0;

        for (int i = 0; i < numberTriplets; i++) {

            int dataIndex = i * 3;
            b1 = in[dataIndex];
            b2 = in[dataIndex + 1];
            b3 = in[dataIndex + 2];

            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            // Shifting a negative byte sign-extends it, so the XOR clears the copied sign bits and
            // keeps the index in 0–63; for 0xFF, b1 >> 2 is -1, and -1 ^ 0xc0 cast to byte is 63.
            byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & -128) == 0) ? (byte) (b2 >> 4)
                    : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = ((b3 & -128) == 0) ? (byte) (b3 >> 6)
                    : (byte) ((b3) >> 6 ^ 0xfc);

            out[encodedIndex] = ENCODE_TABLE[val1];
            out[encodedIndex + 1] = ENCODE_TABLE[val2 | (k << 4)];
            out[encodedIndex + 2] = ENCODE_TABLE[l << 2 | val3];
            out[encodedIndex + 3] = ENCODE_TABLE[b3 & 0x3f];

            encodedIndex += 4;
            // Each group writes 4 characters and 76 is a multiple of 4, so encodedIndex lands
            // exactly on the separator position; the next position adds the bytes already
            // inserted, so after one separator it is 76*2 + 2 = 154.
            if (breakLines && encodedIndex == nextSeparatorIndex) {
                System.arraycopy(LINE_SEPARATOR, 0, out, encodedIndex,
                        LINE_SEPARATOR.length);
                chunksSoFar++;
                nextSeparatorIndex = (76 * (chunksSoFar + 1)) + chunksSoFar
                        * LINE_SEPARATOR.length;
                encodedIndex += LINE_SEPARATOR.length;
            }
        }

        // process the remaining bytes that do not fill a triplet
        int d = numberTriplets * 3;
        // With one leftover byte, its top 6 bits and its low 2 bits shifted up fill two
        // characters, and two '=' complete the group.
        if (fewerThan24bits == 8) {
            b1 = in[d];
            k = (byte) (b1 & 0x03);
            byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = 0;
            out[encodedIndex] = ENCODE_TABLE[val1];
            out[encodedIndex + 1] = ENCODE_TABLE[k << 4 | val2];
            out[encodedIndex + 2] = '=';
            out[encodedIndex + 3] = '=';
            encodedIndex += 3;
        } else if (fewerThan24bits == 16) {
            // Two leftover bytes give three characters and one '='; for "Ma" (0x4D, 0x61) the
            // indices are 19, 22 and 4, producing "TWE=".
            b1 = in[d];
            b2 = in[d + 1];
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            byte val1 = ((b1 & -128) == 0) ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & -128) == 0) ? (byte) (b2 >> 4)
                    : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = 0;
            out[encodedIndex] = ENCODE_TABLE[val1];
            out[encodedIndex + 1] = ENCODE_TABLE[val2 | (k << 4)];
            out[encodedIndex + 2] = ENCODE_TABLE[l << 2 | val3];
            out[encodedIndex + 3] = '=';
            encodedIndex += 3;
        }

        // A last line shorter than 76 characters never reaches the in-loop separator check, so its
        // CRLF is written into the final slots reserved for it.
        if (breakLines && chunksSoFar < chunckLen)
            System.arraycopy(LINE_SEPARATOR, 0, out, (out.length
                            - LINE_SEPARATOR.length),
                    LINE_SEPARATOR.length);

        return out;
    }
}
