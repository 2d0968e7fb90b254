/*
 * Turns battery broadcasts into a BATTERY_VALUE_CHANGE_CALLBACK message for the game. Each
 * onReceive refreshes level, scale and charging state, then SendBatteryChangeMsg sends them as
 * JSON through MainActivity.SendMessage.
 */
package com.seltevo.bingf.lmzh_cws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Starts at 100 of 100 and not charging until the first broadcast arrives.
     */
    private int current = 100;              // 电池剩余电量
    private int total = 100;                // 电池全部容量
    private boolean isCharge = false;       // 是否正在充电

    @Override
    public void onReceive(Context context, Intent intent) {
        current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing plug extra gives -1, which matches no plug type, so isCharge becomes false.
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isACCharge = (status == BatteryManager.BATTERY_PLUGGED_AC);
        boolean isUSBCharge = (status == BatteryManager.BATTERY_PLUGGED_USB);
        // The wireless plug constant exists from API 17 on, hence the version check.
        boolean isWirelessCharge = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && status == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        isCharge = isACCharge || isUSBCharge || isWirelessCharge;
        SendBatteryChangeMsg();
    }

    /**
     * Example: level 45, scale 100 and a USB plug send {"current":45,"scale":100,"isCharge":true}.
     */
    public void SendBatteryChangeMsg() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("current", current);
            msg.put("scale", total);
            msg.put("isCharge", isCharge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MainActivity.SendMessage("BATTERY_VALUE_CHANGE_CALLBACK", msg);
    }

    public int GetCurrent() {
        return this.current;
    }

    public int GetTotal() {
        return this.total;
    }

    public boolean IsCharge() {
        return this.isCharge;
    }

}
