package com.plugin.standard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.SortedMap;

/**
 * Stand-in for the plugin standard's SDK interface (the channel SDK's plugin contract): the calls
 * the host passes on to the plugin APK's core.
 */
public interface SQSdkInterface {
    void attachBaseContext(Context context, Application application);

    void applicationOnCreate(Context context, Application application);

    void IninSDK(Context activity);

    void initChannelSDK();

    void login(Context activity);

    void pay(String orderJson);

    void logout();

    void CheckUpdateStart();

    void CheckUpdateFinish();

    void ClickEnterGameButton();

    void arriveRole();

    void createRole();

    void enterGame();

    void roleUpLevel();

    void openIdCheck();

    void getCertificationInfo();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Bundle bundle);

    void onStart();

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();

    boolean onBackPressed();

    void onSaveInstanceState(Bundle bundle);

    void onConfigurationChanged(Configuration configuration);

    void showFloat();

    void closeFloat();

    void showTips(boolean show);

    void showMarqueeView(JSONObject data);

    void Guestionnaire(SortedMap<String, String> map);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
