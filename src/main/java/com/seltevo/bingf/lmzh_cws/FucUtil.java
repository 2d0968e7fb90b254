/*
 * Static helpers read whole files from the app assets or from a file path into a string or byte
 * array. An instance method cuts a byte array into fixed-size chunks. Read failures are printed
 * and turned into "" or null rather than thrown.
 */
package com.seltevo.bingf.lmzh_cws;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FucUtil {
    /**
     * 读取asset目录下文件。
     *
     * @return content
     */
    public static String readFile(Context mContext, String file, String code) {
        // Sizes the buffer from available() and reads it in one call. An unsupported charset name
        // in code throws inside the try and also yields "".
        int len = 0;
        byte[] buf = null;
        String result = "";
        try {
            InputStream in = mContext.getAssets().open(file);
            len = in.available();
            buf = new byte[len];
            in.read(buf, 0, len);

            result = new String(buf, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 分割buffer
     */
    public ArrayList<byte[]> splitBuffer(byte[] buffer, int length, int spsize) {
        ArrayList<byte[]> array = new ArrayList<byte[]>();
        // Bad arguments, including a buffer shorter than length, give an empty list; only the
        // first length bytes are split.
        if (spsize <= 0 || length <= 0 || buffer == null || buffer.length < length)
            return array;
        int size = 0;
        // Example: length 10 and spsize 4 give chunks of 4, 4 and 2 bytes, with the last chunk
        // holding whatever is left.
        while (size < length) {
            int left = length - size;
            if (spsize < left) {
                byte[] sdata = new byte[spsize];
                System.arraycopy(buffer, size, sdata, 0, spsize);
                array.add(sdata);
                size += spsize;
            } else {
                byte[] sdata = new byte[left];
                System.arraycopy(buffer, size, sdata, 0, left);
                array.add(sdata);
                size += left;
            }
        }
        return array;
    }

    public static byte[] readAudioFile(Context mContext, String file) {
        try {
            InputStream in = mContext.getAssets().open(file);
            int fsize = in.available();
            byte[] content = new byte[fsize];
            in.read(content);

            in.close();
            return content;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the asset version, but opens a filesystem path; a failed read returns null rather
     * than an empty array.
     */
    public static byte[] readAudioFile(String file) {
        try {
            InputStream in = new FileInputStream(file);
            int fsize = in.available();
            byte[] content = new byte[fsize];
            in.read(content);

            in.close();
            return content;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String checkLocalResource(){
        String data = "";
        return data;
    }

}
