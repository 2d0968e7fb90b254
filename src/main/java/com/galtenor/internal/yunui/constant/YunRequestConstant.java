/*
 * String keys naming the fields of a request: app id, order data, description, product, price,
 * type and open id.
 */
package com.galtenor.internal.yunui.constant;

public class YunRequestConstant {

    public static final String KEY_APP_ID = "appId";
    public static final String KEY_ORDER_DATA = "data";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PRODUCT = "product";
    public static final String KEY_PRICE = "price";
    public static final String KEY_TYPE = "type";
    public static final String KEY_OPEN_ID = "openId";

}
