/*
 * Success and failure callbacks, each given the raw Response.
 */
package com.galtenor.yungame.weiduan.http;

public interface ResponseListener {

    void onSuccess(Response response);

    void onFailure(Response e);
}
