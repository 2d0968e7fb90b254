package com.obnetia.framework.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obnetia.framework.callback.DcResultCallback;

import org.json.JSONObject;

import java.util.SortedMap;

/**
 * Stand-in for the channel SDK's user plugin base: the calls the SDK facade (JyslSDK) passes on
 * to the game's plugin class.
 */
public abstract class IUserPlugin {
    public abstract void attachBaseContext(Context context);

    public abstract void applicationOnCreate(Context context);

    public abstract void initPushSDK(Context context);

    public abstract void IninSDK();

    public abstract void initChannelSDK();

    public abstract void login();

    public abstract void logout();

    public abstract void CheckUpdateStart();

    public abstract void CheckUpdateFinish();

    public abstract void ClickEnterGameButton();

    public abstract void arriveRole();

    public abstract void createRole();

    public abstract void enterGame();

    public abstract void roleUpLevel();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onNewIntent(Intent intent);

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onRestart();

    public abstract boolean onBackPressed();

    public abstract void onSaveInstanceState(Bundle bundle);

    public abstract void onCreate(Bundle bundle);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void openIdCheck();

    public abstract void OpenRedPacket();

    public abstract void getCertificationInfo();

    public abstract void showFloat();

    public abstract void closeFloat();

    public abstract void showTips(boolean isShowTips);

    public abstract void showMarqueeView(JSONObject data);

    public abstract void Guestionnaire(SortedMap<String, String> parameters);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void setResultCallback(DcResultCallback resultCallback);
}
