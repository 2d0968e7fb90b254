package com.obnetia.openapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.bean.DcPayParam;
import com.obnetia.framework.bean.DcRoleParam;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.callback.IShowLogoCallBack;
import com.obnetia.framework.funHttp.httputil.DcHttp;
import com.obnetia.framework.host.DcUserCallback;
import com.obnetia.framework.plugin.IUserPlugin;
import com.obnetia.framework.util.PlatformConfig;
import com.plugin.core.Apiugins;

/**
 * Stand-in for the channel SDK's facade (sign-in and billing service, not available here).
 * Calls go on to the game's user plugin (SdkUserPlugin, found by name) and from there through the
 * plugin bridge (Apiugins) to the plugin core stand-in (DcwanCoreImpl), which answers them; pay
 * goes to the bridge directly, with the order. The role the game reports is kept in the SDK's
 * config (PrileLorConfig) for the core. Game info, logo and the exit decision are answered here.
 */
public class JyslSDK {
    private static final String TAG = "JyslSDK";
    private static final String USER_PLUGIN = "com.prilelor.gameApi.SdkUserPlugin";
    private static JyslSDK sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IUserPlugin mUserPlugin;
    private Activity mActivity;
    private boolean mCpExitGame;

    public static synchronized JyslSDK getInstance() {
        if (sInstance == null) {
            sInstance = new JyslSDK();
        }
        return sInstance;
    }

    private JyslSDK() {
        try {
            mUserPlugin = (IUserPlugin) Class.forName(USER_PLUGIN).newInstance();
        } catch (Exception e) {
            Log.w(TAG, "no user plugin " + USER_PLUGIN);
        }
    }

    /** The user plugin, for the SDK's Application (JyslApplication). */
    IUserPlugin getUserPlugin() {
        return mUserPlugin;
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
    }

    public void login() {
        if (mUserPlugin != null) {
            mUserPlugin.login();
        }
    }

    public void logout() {
        if (mUserPlugin != null) {
            mUserPlugin.logout();
        }
    }

    public void pay(DcPayParam param) {
        Apiugins.getInstance().pay(param.toJson().toString());
    }

    public void createRole(DcRoleParam role) {
        PrileLorConfig.sRoleInfo = role.toJson().toString();
        if (mUserPlugin != null) {
            mUserPlugin.createRole();
        }
    }

    public void enterGame(DcRoleParam role) {
        PrileLorConfig.sRoleInfo = role.toJson().toString();
        if (mUserPlugin != null) {
            mUserPlugin.enterGame();
        }
    }

    public void roleUpLevel(DcRoleParam role) {
        PrileLorConfig.sRoleInfo = role.toJson().toString();
        if (mUserPlugin != null) {
            mUserPlugin.roleUpLevel();
        }
    }

    public void openRedPack() {
        if (mUserPlugin != null) {
            mUserPlugin.OpenRedPacket();
        }
    }

    public void openIdCheck() {
        if (mUserPlugin != null) {
            mUserPlugin.openIdCheck();
        }
    }

    public void getCertificationInfo() {
        if (mUserPlugin != null) {
            mUserPlugin.getCertificationInfo();
        }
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

    /** Without an exit dialog of the game's own, the SDK asks (the core's exit dialog). */
    public boolean onBackPressed() {
        if (mCpExitGame || mActivity == null) {
            return false;
        }
        if (mUserPlugin != null) {
            mUserPlugin.onBackPressed();
        }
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
