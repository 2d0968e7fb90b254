/*
 * Parses a JSON string with homePkg and dockerId into public fields. A missing key is caught and
 * yields a partly filled object rather than null.
 */
package com.galtenor.yungame.weiduan.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionName {
    public String homePkg;
    public int dockerId;

    public static SessionName fromJson(String jsonString) {
        SessionName sessionName = new SessionName();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The casts need homePkg to be a JSON string and dockerId an integer value. A value of
            // another type raises ClassCastException, which the JSONException handler does not
            // catch.
            sessionName.setHomePkg((String) jsonObject.get("homePkg"));
            sessionName.setDockerId((Integer) jsonObject.get("dockerId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionName;

    }
    public String getHomePkg() {
        return homePkg;
    }

    public void setDockerId(int dockerId) {
        this.dockerId = dockerId;
    }

    public void setHomePkg(String homePkg) {
        this.homePkg = homePkg;
    }
    @Override
    public String toString() {
        return "SessionName{" +
                "homePkg='" + homePkg + '\'' +
                ", dockerId='" + dockerId + '\'' +
                '}';
    }
}
