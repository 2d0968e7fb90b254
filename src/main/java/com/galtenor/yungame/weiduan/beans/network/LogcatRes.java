/*
 * Extracts data.newName from a JSON response. Any exception is caught and logged, leaving newName
 * null.
 */
package com.galtenor.yungame.weiduan.beans.network;

import android.util.Log;

import org.json.JSONObject;

public class LogcatRes {
    private String newName;

    public static LogcatRes fromJson(String jsonObject) {
        LogcatRes res = new LogcatRes();
        try {
            // Needs a top-level data object. If it is absent, the code jumps straight to the
            // catch.
            JSONObject  dataObject = new JSONObject(jsonObject).getJSONObject("data");
            res.setNewName(dataObject.getString("newName"));
        } catch (Exception e) {
            Log.e("lbclda:LogcatRes", "parse json fail");
            e.printStackTrace();
        }
        return res;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public String toString() {
        return "LogcatRes{" +
                "newName='" + newName + '\'' +
                '}';
    }
}
