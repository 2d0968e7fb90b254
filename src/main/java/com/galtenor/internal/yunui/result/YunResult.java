/*
 * Builds an Android Bundle that describes an outcome. The constructor stores the result code,
 * typed setters add message, order, status, type, app id, nickname and open id under fixed keys,
 * and the generic put methods add any other key. Callers fill the object in any order and then
 * read the Bundle through data().
 */
package com.galtenor.internal.yunui.result;

import android.os.Bundle;

public class YunResult {

    public static final String RESULT_CODE = "code";
    public static final String RESULT_MESSAGE = "message";
    public static final String PAY_ORDER = "order";
    public static final String PAY_STATUS = "status";
    public static final String RESULT_TYPE = "lysdk_type";
    public static final String APP_ID = "lysdk_appId";
    public static final String NICK_NAME = "key_ly_nick_name";
    public static final String OPEN_ID = "key_ly_id";

    private Bundle mBundle;

    /**
     * Every instance starts with the code under RESULT_CODE; a later putInt with RESULT_CODE as
     * the key overwrites it.
     */
    public YunResult(int code) {
        mBundle = new Bundle();
        mBundle.putInt(RESULT_CODE, code);
    }

    /**
     * Each setter writes to a fixed key, so calling one twice keeps only the last value.
     */
    public void setResultMessage(String message) {
        mBundle.putString(RESULT_MESSAGE, message);
    }

    public void setPayOrder(String order) {
        mBundle.putString(PAY_ORDER, order);
    }

    public void setPayStatus(int status) {
        mBundle.putInt(PAY_STATUS, status);
    }

    public void setResultType(int type) {
        mBundle.putInt(RESULT_TYPE, type);
    }

    public void setAppId(String id) {
        mBundle.putString(APP_ID, id);
    }

    public void setNickName(String name) {
        mBundle.putString(NICK_NAME, name);
    }

    public void setOpenId(String id) {
        mBundle.putString(OPEN_ID, id);
    }

    /**
     * Stored through putCharSequence; because the value is a String it can be read back with
     * either getString or getCharSequence.
     */
    public void putString(String key, String value) {
        mBundle.putCharSequence(key, value);
    }

    public void putInt(String key, int value) {
        mBundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        mBundle.putLong(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    public void putDouble(String key, double value) {
        mBundle.putDouble(key, value);
    }

    public void putFloat(String key, float value) {
        mBundle.putFloat(key, value);
    }

    public void putByte(String key, byte value) {
        mBundle.putByte(key, value);
    }

    public void putChar(String key, char value) {
        mBundle.putChar(key, value);
    }

    public void putShort(String key, short value) {
        mBundle.putShort(key, value);
    }

    /**
     * Returns the live Bundle itself, so setters called after this still change what the caller
     * received.
     */
    public Bundle data() {
        return mBundle;
    }


}
