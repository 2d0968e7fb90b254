package com.prilelor.pluginapk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.obnetia.framework.agent.DcGameDailog;
import com.obnetia.framework.host.DcCore;
import com.plugin.standard.ISdkInner;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.SortedMap;
import java.util.UUID;

/**
 * Stand-in for the channel SDK's plugin core (the plugin APK's DcwanCoreImpl, not available here),
 * the sign-in and billing service's side. Apiugins loads it by name through JyslApplication's
 * class loader and calls it by reflection. It reads the SDK config and the host's services
 * (ProxyImpl: config fields, device ids) through DcCore and answers through DcCore's result
 * callback: init succeeds, login gives a local user (an id from its own counter, kept in its
 * settings, and a new token each time), pay answers unpaid (code 11) unless a test has called
 * setPaid(true), real-name queries answer "not verified", the back key asks through the SDK's exit
 * dialog. The other calls have nothing to do here.
 */
public class DcwanCoreImpl {
    private static final String TAG = "DcwanCoreImpl";
    private static final String PREFS = "jysl_sdk_standin";
    private static DcwanCoreImpl sInstance;
    private static boolean sPaid;

    private Context mContext;
    private boolean mInited;

    public static synchronized DcwanCoreImpl getInstance() {
        if (sInstance == null) {
            sInstance = new DcwanCoreImpl();
        }
        return sInstance;
    }

    /** Only a test sets the billing answer to paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    private void result(int code, JSONObject data) {
        Log.i(TAG, "result " + code + " " + data);
        DcCore.getUserCallBack().onResult(code, data);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static String config(String name) {
        return (String) DcCore.getSdkInner().getDcConfig(name);
    }

    private static String sdkConfig(String key) {
        String value = DcCore.getSdkConfig().get(key);
        return value == null ? "" : value;
    }

    public void attachBaseContext(Context context, Application application) {
    }

    public void applicationOnCreate(Context context, Application application) {
        DcCore.getSdkInner().startOaid();
    }

    public void IninSDK(Context context) {
        mContext = context;
        mInited = true;
        result(1, json("game_id", sdkConfig("JYSL_GAMEID"), "game_pkg", sdkConfig("JYSL_GAME_PKG"),
                "partner_id", sdkConfig("JYSL_PARTNERID")));
    }

    public void initChannelSDK() {
    }

    public void login(Context context) {
        if (!mInited) {
            result(4, json("msg", "not initialised"));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            int next = prefs.getInt("last_uid", 100000) + 1;
            uid = String.valueOf(next);
            prefs.edit().putInt("last_uid", next).putString("uid", uid).apply();
        }
        ISdkInner host = DcCore.getSdkInner();
        String token = UUID.randomUUID().toString().replace("-", "");
        host.setDcConfig("sUid", uid);
        host.setDcConfig("sToken", token);
        Log.i(TAG, "login " + uid + " on device " + host.getImei() + " oaid \"" + host.getOaid()
                + "\" channel \"" + host.getChannelId() + "\"");
        result(3, json("userid", uid, "token", token, "username", "user" + uid));
    }

    public void pay(String orderjsonstr) {
        JSONObject order;
        try {
            order = new JSONObject(orderjsonstr);
        } catch (JSONException e) {
            result(11, json("msg", e.getMessage()));
            return;
        }
        String cpBill = order.optString("cp_bill");
        if (config("sUid").isEmpty()) {
            result(11, json("cp_bill", cpBill, "msg", "not logged in"));
        } else if (sPaid) {
            result(9, json("cp_bill", cpBill, "state", 1, "order", order));
        } else {
            result(11, json("cp_bill", cpBill, "msg", "unpaid"));
        }
    }

    public void logout() {
        String uid = config("sUid");
        if (uid.isEmpty()) {
            result(8, json("msg", "not logged in"));
            return;
        }
        DcCore.getSdkInner().setDcConfig("sUid", "");
        DcCore.getSdkInner().setDcConfig("sToken", "");
        result(7, json("userid", uid));
    }

    public void CheckUpdateStart() {
    }

    public void CheckUpdateFinish() {
    }

    public void ClickEnterGameButton() {
    }

    public void arriveRole() {
    }

    public void createRole() {
        Log.i(TAG, "createRole " + config("sRoleInfo"));
    }

    public void enterGame() {
        Log.i(TAG, "enterGame " + config("sRoleInfo"));
    }

    public void roleUpLevel() {
        Log.i(TAG, "roleUpLevel " + config("sRoleInfo"));
    }

    /** No identity check can be made here: the user stays unverified. */
    public void openIdCheck() {
        result(17, json("userid", config("sUid"), "verified", false));
    }

    public void getCertificationInfo() {
        result(16, json("userid", config("sUid"), "verified", false));
    }

    /** The exit dialog: exit gives 12, cancel before login 14. */
    public void onBackPressed() {
        if (!(mContext instanceof Activity)) {
            return;
        }
        DcGameDailog dialog = new DcGameDailog(mContext, Gravity.CENTER);
        dialog.setDialogListener(new DcGameDailog.GameDialogListener() {
            @Override
            public void onclick() {
                result(12, json("userid", config("sUid")));
            }

            @Override
            public void onCancelclick() {
                if (config("sUid").isEmpty()) {
                    result(14, new JSONObject());
                }
            }
        });
        dialog.show();
        dialog.replaceResource("提示", "退出", "取消");
        dialog.setMessage0("确定要退出游戏吗？");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRestart() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void showFloat() {
    }

    public void closeFloat() {
    }

    public void showTips(boolean show) {
    }

    public void showMarqueeView(JSONObject data) {
    }

    public void Guestionnaire(SortedMap<String, String> map) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
