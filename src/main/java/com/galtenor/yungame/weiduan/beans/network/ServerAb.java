/*
 * Reads an A/B group and a download delay from the first element of a JSON array.
 */
package com.galtenor.yungame.weiduan.beans.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAb {
    public String abGroup;
    public long timeBeforeDownload;

    public static ServerAb fromJson(String jsonObject) {
        ServerAb msg = new ServerAb();
        try {
            JSONArray array = new JSONArray(jsonObject);
            // An empty array leaves abGroup null and timeBeforeDownload 0. Elements after the
            // first are ignored.
            if (array.length() > 0){
                JSONObject object = array.getJSONObject(0);
                msg.abGroup = object.getString("ab");
                msg.timeBeforeDownload = object.getLong("time_before_download");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public String toString() {
        return "ServerAb{" +
                "ab=" + abGroup +
                ", timeBeforeDownload=" + timeBeforeDownload +
                '}';
    }
}
