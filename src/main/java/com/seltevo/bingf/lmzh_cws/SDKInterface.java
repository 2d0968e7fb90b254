/*
 * Defines the calls the game makes into a channel SDK. These cover account and payment actions and
 * role events carrying JSON strings, and the hosting activity's lifecycle callbacks forwarded one
 * for one. They also include hooks for update checks and resource unzipping. Results come back
 * through the SDKResult set on it.
 */
package com.seltevo.bingf.lmzh_cws;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game's side of a channel SDK: messages from the game as JSON strings, the activity's
 * lifecycle, and results back through SDKResult.
 */
public interface SDKInterface {
    void setResultCallback(SDKResult resultCallback);

    void init(Activity activity, Context applicationContext);

    void login();

    void logout();

    void pay(String jsonStr);

    void SendCreateRoleMsg(String jsonStr);

    void SendEnterGameMsg(String jsonStr);

    void SendLevelUpdateMsg(String jsonStr);

    void onCreate(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onSaveInstanceState(Bundle outState);

    void onConfigurationChanged(Configuration newConfig);

    boolean onBackPressed();

    void OpenRedPack();

    void OpenIdCheck();

    void GetCertificationInfo();

    /**
     * Besides onBackPressed, this is the only call here that hands a value, a string, straight
     * back to the game.
     */
    String extendFunc(String jsonStr);

    void CheckUpdateFinish();

    void CheckUpdateStart();

    void ClickEnterGameButton();

    void GameServerSelect();

    void UnzipResFinish();

    void UnzipResStart();
}
