package com.obnetia.openapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.agent.DcGameDailog;
import com.obnetia.framework.bean.DcPayParam;
import com.obnetia.framework.bean.DcRoleParam;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.callback.IShowLogoCallBack;
import com.obnetia.framework.funHttp.httputil.DcHttp;
import com.obnetia.framework.host.DcUserCallback;
import com.obnetia.framework.plugin.IUserPlugin;
import com.obnetia.framework.util.PlatformConfig;
import com.plugin.core.Apiugins;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the channel SDK's facade (sign-in and billing service, not available here).
 * Calls go on to the game's user plugin (SdkUserPlugin, found by name) and from there to the
 * plugin bridge; the answers come from here: init succeeds, login gives a local user (an id from
 * its own counter, kept in its settings, and a new token each time), pay answers unpaid (code 11)
 * unless a test has called setPaid(true), real-name queries answer "not verified", the back key
 * asks through the SDK's exit dialog. Results reach the game through DcUserCallback.
 */
public class JyslSDK {
    private static final String TAG = "JyslSDK";
    private static final String USER_PLUGIN = "com.prilelor.gameApi.SdkUserPlugin";
    private static final String PREFS = "jysl_sdk_standin";
    private static JyslSDK sInstance;
    private static boolean sPaid;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IUserPlugin mUserPlugin;
    private Activity mActivity;
    private boolean mInited;
    private boolean mCpExitGame;

    public static synchronized JyslSDK getInstance() {
        if (sInstance == null) {
            sInstance = new JyslSDK();
        }
        return sInstance;
    }

    /** Only a test sets the billing answer to paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    private JyslSDK() {
        try {
            mUserPlugin = (IUserPlugin) Class.forName(USER_PLUGIN).newInstance();
        } catch (Exception e) {
            Log.w(TAG, "no user plugin " + USER_PLUGIN);
        }
    }

    private void result(int code, JSONObject data) {
        Log.i(TAG, "result " + code + " " + data);
        DcUserCallback.onResult(code, data);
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

    public void setResultCallback(DcResultCallback callback) {
        if (mUserPlugin != null) {
            mUserPlugin.setResultCallback(callback);
        } else {
            DcUserCallback.setResultCallback(callback);
        }
    }

    public void init(Activity activity) {
        mActivity = activity;
        if (mUserPlugin != null) {
            mUserPlugin.IninSDK();
        }
        mInited = true;
        result(1, json("game_id", getGameId(), "game_pkg", getGamePkg(), "partner_id", getSdkPartnerid()));
    }

    public void login() {
        if (mUserPlugin != null) {
            mUserPlugin.login();
        }
        if (!mInited) {
            result(4, json("msg", "not initialised"));
            return;
        }
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            int next = prefs.getInt("last_uid", 100000) + 1;
            uid = String.valueOf(next);
            prefs.edit().putInt("last_uid", next).putString("uid", uid).apply();
        }
        PrileLorConfig.sUid = uid;
        PrileLorConfig.sToken = UUID.randomUUID().toString().replace("-", "");
        result(3, json("userid", uid, "token", PrileLorConfig.sToken, "username", "user" + uid));
    }

    public void logout() {
        if (mUserPlugin != null) {
            mUserPlugin.logout();
        }
        if (PrileLorConfig.sUid.isEmpty()) {
            result(8, json("msg", "not logged in"));
            return;
        }
        String uid = PrileLorConfig.sUid;
        PrileLorConfig.sUid = "";
        PrileLorConfig.sToken = "";
        result(7, json("userid", uid));
    }

    public void pay(DcPayParam param) {
        JSONObject order = param.toJson();
        Apiugins.getInstance().pay(order.toString());
        if (PrileLorConfig.sUid.isEmpty()) {
            result(11, json("cp_bill", param.getCpBill(), "msg", "not logged in"));
        } else if (sPaid) {
            result(9, json("cp_bill", param.getCpBill(), "state", 1, "order", order));
        } else {
            result(11, json("cp_bill", param.getCpBill(), "msg", "unpaid"));
        }
    }

    public void createRole(DcRoleParam role) {
        Log.i(TAG, "createRole " + role.toJson());
        if (mUserPlugin != null) {
            mUserPlugin.createRole();
        }
    }

    public void enterGame(DcRoleParam role) {
        Log.i(TAG, "enterGame " + role.toJson());
        if (mUserPlugin != null) {
            mUserPlugin.enterGame();
        }
    }

    public void roleUpLevel(DcRoleParam role) {
        Log.i(TAG, "roleUpLevel " + role.toJson());
        if (mUserPlugin != null) {
            mUserPlugin.roleUpLevel();
        }
    }

    public void openRedPack() {
        if (mUserPlugin != null) {
            mUserPlugin.OpenRedPacket();
        }
    }

    /** No identity check can be made here: the user stays unverified. */
    public void openIdCheck() {
        if (mUserPlugin != null) {
            mUserPlugin.openIdCheck();
        }
        result(17, json("userid", PrileLorConfig.sUid, "verified", false));
    }

    public void getCertificationInfo() {
        if (mUserPlugin != null) {
            mUserPlugin.getCertificationInfo();
        }
        result(16, json("userid", PrileLorConfig.sUid, "verified", false));
    }

    public void logAction(String json) {
        Log.i(TAG, "logAction " + json);
    }

    public String getChannelId() {
        return DcHttp.getChannelId();
    }

    public String getGameId() {
        return PlatformConfig.getInstance().getData("JYSL_GAMEID", "");
    }

    public String getGamePkg() {
        return PlatformConfig.getInstance().getData("JYSL_GAME_PKG", "");
    }

    public String getSdkPartnerid() {
        return PlatformConfig.getInstance().getData("JYSL_PARTNERID", "");
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean isVirtualDevice(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    /** Shows the logo (a plain panel here; no logo art ships) for the given time. */
    public void showLogo(Activity activity, final String logo, int showTime, final IShowLogoCallBack callBack) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View panel = new View(activity);
        panel.setBackgroundColor(Color.WHITE);
        decor.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(TAG, "showLogo " + logo + " " + showTime + "ms");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(panel);
                callBack.onFinished(logo, 0);
            }
        }, showTime);
    }

    public void setIsCpExitGame(boolean cpExitGame) {
        mCpExitGame = cpExitGame;
    }

    /** Without an exit dialog of the game's own, the SDK asks: exit gives 12, cancel before login 14. */
    public boolean onBackPressed() {
        if (mUserPlugin != null) {
            mUserPlugin.onBackPressed();
        }
        if (mCpExitGame || mActivity == null) {
            return false;
        }
        DcGameDailog dialog = new DcGameDailog(mActivity, Gravity.CENTER);
        dialog.setDialogListener(new DcGameDailog.GameDialogListener() {
            @Override
            public void onclick() {
                result(12, json("userid", PrileLorConfig.sUid));
            }

            @Override
            public void onCancelclick() {
                if (PrileLorConfig.sUid.isEmpty()) {
                    result(14, new JSONObject());
                }
            }
        });
        dialog.show();
        dialog.replaceResource("提示", "退出", "取消");
        dialog.setMessage0("确定要退出游戏吗？");
        return true;
    }

    public Resources getResources(Application application, Resources res) {
        return Apiugins.getInstance().getResources(res);
    }

    public ClassLoader getClassLoader(Application application, ClassLoader classLoader) {
        return Apiugins.getInstance().getClassLoader(classLoader);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mUserPlugin != null) {
            mUserPlugin.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        if (mUserPlugin != null) {
            mUserPlugin.onStart();
        }
    }

    public void onResume() {
        if (mUserPlugin != null) {
            mUserPlugin.onResume();
        }
    }

    public void onPause() {
        if (mUserPlugin != null) {
            mUserPlugin.onPause();
        }
    }

    public void onStop() {
        if (mUserPlugin != null) {
            mUserPlugin.onStop();
        }
    }

    public void onRestart() {
        if (mUserPlugin != null) {
            mUserPlugin.onRestart();
        }
    }

    public void onDestroy() {
        if (mUserPlugin != null) {
            mUserPlugin.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (mUserPlugin != null) {
            mUserPlugin.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mUserPlugin != null) {
            mUserPlugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mUserPlugin != null) {
            mUserPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mUserPlugin != null) {
            mUserPlugin.onSaveInstanceState(outState);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (mUserPlugin != null) {
            mUserPlugin.onConfigurationChanged(newConfig);
        }
    }
}
