/*
 * Implements IUserPlugin by forwarding login, game-progress, lifecycle and UI calls to the
 * Apiugins singleton. During attachBaseContext it first gives DcCore the plugin class loader and
 * then registers the inner callbacks, before passing the context on to Apiugins.
 * applicationOnCreate may configure the X5 web engine, then hands the platform config map to
 * DcCore and starts Apiugins. IninSDK and login refresh the stored activity from JyslSDK each time
 * instead of keeping an older one.
 */
package com.prilelor.gameApi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.host.DcCore;
import com.obnetia.framework.host.DcUserCallback;
import com.obnetia.framework.plugin.IUserPlugin;
import com.obnetia.framework.util.PlatformConfig;
import com.obnetia.framework.util.x;
import com.obnetia.openapi.JyslApplication;
import com.obnetia.openapi.JyslSDK;
import com.plugin.core.Apiugins;

import java.lang.reflect.Method;
import java.util.List;
import java.util.SortedMap;

import org.json.JSONObject;

public class SdkUserPlugin extends IUserPlugin
{

	/**
	 * Holds the last activity taken from JyslSDK in IninSDK or login.
	 */
	private Activity mActivity;

	@Override
	public void attachBaseContext(Context paramContext)
	{
		// The class loader is set before any of the register calls below.
		DcCore.setDexClassLoader(JyslApplication.mPlugin.mClassLoader);
		DcCore.registerSdkUserDateInner();
		DcCore.registerSdkInner();
		DcCore.registerSdkStatisticInner();
		DcCore.registerSdkJiYanInner();
		DcCore.registerUserCallBackInner();
		Apiugins.getInstance().attachBaseContext(paramContext,x.app());
	}

	protected boolean shouldInit(Application application) {
        // True only when this process's pid matches a running process named like the application's
        // main process, so secondary processes skip one-time setup. A null process list counts
        // as no match.
        ActivityManager am = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String mainProcessName = application.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }



	@Override
	public void applicationOnCreate(Context paramContext)
	{
			// The X5 setup runs only in the main process and only below API level 23; a secondary
			// process, or version 23 and later, skips it.
			if (shouldInit(x.app())  && android.os.Build.VERSION.SDK_INT < 23) {
                // 通过反射初始化 X5 内核，并关闭其设备标识获取
                try {
                    // Reflection lets this compile and run without the X5 library; if the library
                    // is absent the exception is printed and startup goes on.
                    Class<?> aClass = Class.forName("com.tencent.smtt.sdk.QbSdk");
                    Method canGetAndroidId = aClass.getDeclaredMethod("canGetAndroidId", boolean.class);
                    // Android ID, device ID and subscriber ID reading are all turned off before
                    // initX5Environment is called.
                    canGetAndroidId.invoke(null,false);
                    Method canGetDeviceId = aClass.getDeclaredMethod("canGetDeviceId", boolean.class);
                    canGetDeviceId.invoke(null,false);
                    Method canGetSubscriberId = aClass.getDeclaredMethod("canGetSubscriberId", boolean.class);
                    canGetSubscriberId.invoke(null,false);
                    Method initX5Environment = aClass.getDeclaredMethod("initX5Environment", Context.class, Class.forName("com.tencent.smtt.sdk.QbSdk$PreInitCallback"));
                    // The init callback is passed as null, so nothing is reported back when setup
                    // ends.
                    initX5Environment.invoke(null,paramContext,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


		// Unlike the X5 setup, this runs in every process.
		DcCore.setSdkConfig(PlatformConfig.getInstance().getMap());
		Apiugins.getInstance().applicationOnCreate(paramContext,x.app());
	}
	@Override
	public void initPushSDK(Context paramContext)
	{
		
		// Calls the same Apiugins method as initChannelSDK; the context is not used.
		Apiugins.getInstance().initChannelSDK();
	}
	
	@Override
	public void IninSDK()
	{
		mActivity = JyslSDK.getInstance().getActivity();
		// IninSDK passes the current activity to Apiugins, so JyslSDK must already hold one.
		Apiugins.getInstance().IninSDK(mActivity);
	}
	
	@Override
	public void initChannelSDK()
	{
		Apiugins.getInstance().initChannelSDK();
	}

	@Override
	public void login()
	{
		mActivity = JyslSDK.getInstance().getActivity();
		Apiugins.getInstance().login(mActivity);
		
	}
	
	@Override
	public void logout()
	{
		Apiugins.getInstance().logout();

	}
	
	/*
	 *  go to the CheckUpdate Page
	 */
	@Override
	public void CheckUpdateStart()
	{
		Apiugins.getInstance().CheckUpdateStart();
	}
	/*
	 *  finish the CheckUpdate Page
	 */
	@Override
	public void CheckUpdateFinish()
	{
		Apiugins.getInstance().CheckUpdateFinish();
	}
	@Override
	public void ClickEnterGameButton()
	{
		Apiugins.getInstance().ClickEnterGameButton();
	}
	/*
	 *  1.Arrive the Role page .
	 *    not create role
	 */
	@Override
	public void arriveRole()
	{
		Apiugins.getInstance().arriveRole();
	}
	/*
	 *  if not create role ,go to create role
	 */
	@Override
	public void createRole()
	{
		Apiugins.getInstance().createRole();
	}
	/*
	 *  after role have or create  ,go to enter game
	 *  or  after the login the game find the user have role
	 *  
	 */
	@Override
	public void enterGame()
	{
		Apiugins.getInstance().enterGame();
	}
	/*
	 * 用户角色级别升级的时候
	 */
	@Override
	public void roleUpLevel()
	{
		Apiugins.getInstance().roleUpLevel();
	}
	
	@Override
	public void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		Apiugins.getInstance().onActivityResult(paramInt1, paramInt2, paramIntent);
	}
	
	@Override
	public void onStart() {
		Apiugins.getInstance().onStart();
	}

	@Override
	public void onPause() {
		Apiugins.getInstance().onPause();
	}

	@Override
	public void onResume() {
		Apiugins.getInstance().onResume();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		Apiugins.getInstance().onNewIntent(newIntent);
	}

	@Override
	public void onStop() {
		Apiugins.getInstance().onStop();
	}

	@Override
	public void onDestroy() {
		Apiugins.getInstance().onDestroy();
	}

	@Override
	public void onRestart() {
		Apiugins.getInstance().onRestart();
	}

	@Override
	public boolean onBackPressed() {
		Apiugins.getInstance().onBackPressed();
		// Always returns false, whatever Apiugins does with the back press.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		Apiugins.getInstance().onSaveInstanceState(paramBundle);
	}

	
	
	@Override
	public void onCreate(Bundle paramBundle) {
		Apiugins.getInstance().onCreate(paramBundle);
	}
	
	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		Apiugins.getInstance().onConfigurationChanged(newConfig);
	}
	
	@Override
	public void openIdCheck()
	{
		Apiugins.getInstance().openIdCheck();
	}

	@Override
	public void OpenRedPacket() {

	}

	@Override
	public void getCertificationInfo() {
		Apiugins.getInstance().getCertificationInfo();
	}

	@Override
	public void showFloat() {
		Apiugins.getInstance().showFloat();

	}

	@Override
	public void closeFloat() {
		Apiugins.getInstance().closeFloat();
	}

	@Override
	public void showTips(boolean isShowTips) {

		Apiugins.getInstance().showTips(isShowTips);

	}

	@Override
	public void showMarqueeView(JSONObject data) {

		Apiugins.getInstance().showMarqueeView(data);
	}

	@Override
	public void Guestionnaire(SortedMap<String,String> parameters) {

		Apiugins.getInstance().Guestionnaire(parameters);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Apiugins.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	public void setResultCallback(DcResultCallback resultCallback) {
		// Stored through DcUserCallback, not Apiugins, so results from the framework side reach
		// this callback.
		DcUserCallback.setResultCallback(resultCallback);
	}

}
