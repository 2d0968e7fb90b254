/*
 * Records how long each of eight connection stages took and packs the timings into a string map
 * for reporting. Callers fill stages either through the indexed setTiming or through the
 * individual setters, then call toMap. toMap adds the summed total plus a JSON object string
 * holding every stage. Every stage starts at -1, and an unset stage carries that -1 unchanged into
 * both the total and the detail.
 */
package com.galtenor.yungame.weiduan.beans;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectTimings {
    /**
     * -1 marks a stage that was never set. Nothing filters it out later, so each unset stage
     * lowers getTotalTime by one.
     */
    private long login = -1;
    private long queryIpList = -1;
    private long pingServer = -1;
    private long reportPing = -1;
    private long queryIpPort = -1;
    private long queryGameConfig = -1;
    private long connectSession = -1;
    private long preTime = -1;

    public long getConnectSession() {
        return connectSession;
    }

    // key is the index of the connection stage being timed
    public void setTiming(int key, long value) {
        // Keys 0 to 7 follow the field order, from login through preTime. Any other key matches no
        // case and is silently ignored.
        switch (key) {
            case 0:
                setLogin(value);
                break;
            case 1:
                setQueryIpList(value);
                break;
            case 2:
                setPingServer(value);
                break;
            case 3:
                setReportPing(value);
                break;
            case 4:
                setQueryIpPort(value);
                break;
            case 5:
                setQueryGameConfig(value);
                break;
            case 6:
                setConnectSession(value);
                break;
            case 7:
                setPreTime(value);
                break;
        }

    }

    public void setConnectSession(long connectSession) {
        this.connectSession = connectSession;
    }

    public long getLogin() {
        return login;
    }

    public void setLogin(long login) {
        this.login = login;
    }

    public long getPingServer() {
        return pingServer;
    }

    public void setPingServer(long pingServer) {
        this.pingServer = pingServer;
    }

    public long getPreTime() {
        return preTime;
    }

    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    public long getQueryGameConfig() {
        return queryGameConfig;
    }

    public void setQueryGameConfig(long queryGameConfig) {
        this.queryGameConfig = queryGameConfig;
    }

    public long getQueryIpList() {
        return queryIpList;
    }

    public void setQueryIpList(long queryIpList) {
        this.queryIpList = queryIpList;
    }

    public long getQueryIpPort() {
        return queryIpPort;
    }

    public void setQueryIpPort(long queryIpPort) {
        this.queryIpPort = queryIpPort;
    }

    public long getReportPing() {
        return reportPing;
    }

    public void setReportPing(long reportPing) {
        this.reportPing = reportPing;
    }

    /**
     * Plain sum of all eight stages, including any still at -1. Example: login 120 with the other
     * seven unset gives 120 - 7 = 113.
     */
    public long getTotalTime() {
        return this.getLogin() + this.getQueryIpList() + this.getPingServer()
                + this.getReportPing() + this.getQueryIpPort()
                + this.getQueryGameConfig() + this.getConnectSession()
                + this.getPreTime();
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();

        // Both map values are strings, and total_time is computed at call time from the current
        // fields.
        map.put("total_time", String.valueOf(getTotalTime()));
        JSONObject detail = new JSONObject();
        try {
            // The JSON keys mix camelCase (login, queryIpList) with snake_case for the rest, so
            // readers of time_detail must use these exact names. Each value is stored as a string,
            // not a number.
            detail.put("login", String.valueOf(this.getLogin()));
            detail.put("queryIpList", String.valueOf(this.getQueryIpList()));
            detail.put("ping_server", String.valueOf(this.getPingServer()));
            detail.put("report_ping", String.valueOf(this.getReportPing()));
            detail.put("query_ip_port", String.valueOf(this.getQueryIpPort()));
            detail.put("query_game_config", String.valueOf(this.getQueryGameConfig()));
            detail.put("connect_session", String.valueOf(this.getConnectSession()));
            detail.put("pre_time", String.valueOf(this.getPreTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("time_detail", detail.toString());
        return map;
    }


}
