/*
 * Hosts a streamed cloud game view and relays messages between the running game and a channel SDK
 * held in sdkInstance. onCreate first checks a stored download-progress value and hands over to
 * the local MainActivity once it reaches 100. Otherwise it builds the SDK, registers its result
 * callback, starts the game view in local-debug mode or with play parameters, and queues the
 * loading overlay. Game-to-SDK requests arrive as JSON strings in onCustomizeMessageChange and are
 * dispatched by "msgName" to SDK calls. SDK results come back through the callback from
 * setResultCallback and are wrapped into JSON by onSendActivityResult. Lifecycle events go to both
 * the game view and the SDK, while activity-result, permission, save-state and configuration
 * events go to the SDK.
 */
package com.galtenor.yunmain;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.util.permissions.DcPermissions;
import com.obnetia.openapi.JyslSDK;
import com.galtenor.internal.yunui.YunBaseActivity;
import com.galtenor.internal.yunui.result.YunResult;
import com.galtenor.lbsdk.preferences.PreferencesHelper;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.YunGameListener;
import com.galtenor.yungame.weiduan.YunGameView;
import com.galtenor.yunmain.localdebug.CustomizeMessage;
import com.galtenor.yunmain.localdebug.FakeApplication;
import com.seltevo.bingf.lmzh_cws.BatteryReceiver;
import com.seltevo.bingf.lmzh_cws.JYSLSDK;
import com.seltevo.bingf.lmzh_cws.MainActivity;
import com.seltevo.bingf.lmzh_cws.SDKInterface;
import com.seltevo.bingf.lmzh_cws.SDKResult;
import com.seltevo.bingf.lmzh_cws.ScreenAdaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * YunMainActivity
 * <p>
 * 云游戏主界面，负责在云游戏与渠道SDK之间转发消息
 */
public class YunMainActivity extends YunBaseActivity implements YunGameListener {

    private static final String TAG = "lbclda";

    /**
     * Message codes for mHandler: onCreate posts MSG_SHOW_LOADING, onSuccess removes any pending
     * copy of it and posts MSG_YUN_PLAY_SUCCESS, and MSG_ERROR is received with no action.
     */
    private static final int MSG_SHOW_LOADING = 1; // 显示Loading
    private static final int MSG_ERROR = 2; // 错误处理
    private static final int MSG_YUN_PLAY_SUCCESS = 3; // 游戏成功

    /**
     * Request codes matched in onActivityResult; CODE_OPEN_GALLERY is also used when
     * onRequestPermissionsResult reopens the picker after a storage grant.
     */
    private static final int CODE_OPEN_GALLERY = 101;
    private static final int CODE_TAKE_PHOTO = 102;
    /**
     * Compared with the request code in onRequestPermissionsResult; a grant under this code opens
     * the gallery picker.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 2;

    /**
     * Delay in milliseconds for MSG_SHOW_LOADING; 0 queues the overlay at once, behind whatever
     * the main looper already holds.
     */
    public static final int SHOW_LOADING_DELAY_TIME = 0; // 显示Loading的延迟时间

    private YunGameView mYunGameView;
    /** The running game view, for messages sent from the game's static helpers. */
    public static YunGameView sGameView;

    private ImageView mLoading;
    private ImageView mLoadingBg;
    private TextView mTips;
    private ImageView mProductBg;
    /**
     * Set in onCreate and onResume and cleared in onStop and onDestroy. It is the Context for the
     * time-over toast and the float window, so it is null when those run after onStop.
     */
    private Activity mActivity;
    /**
     * Extras of the last intent given to onYunGameMessageChange; getString, getInt and getLong
     * read from it and use their fallbacks only while it is null.
     */
    private Bundle mBundle;
    /**
     * Created on the main thread in onCreate, so runnables posted through it by
     * GetScreenAdapationInfo run on the UI thread.
     */
    private Handler handler;
    private boolean localDebug;

    /**
     * 云游戏消息类型
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * Values of the "type" extra read in onYunGameMessageChange; only login, pay and customer get
     * a reply.
     */
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_PAY = 2;
    public static final int TYPE_CUSTOMER = 3;
    private ImeInput mImeInput;
    /**
     * Registered in onCreate through RegisterReceiver and unregistered in onDestroy;
     * GetBatteryValue asks it to send its battery message on demand.
     */
    private BatteryReceiver batteryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.yun_main);
        // Reads a stored progress value with default 0. At 100 or more the cloud session is
        // skipped and the local MainActivity is started in its place.
        int downsize = PreferencesHelper.getInt(this, "lebian_module_dloadinfo", "downloaded_size_float_progress", 0);
        if(downsize >= 100){//已下载完毕
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Returning here leaves handler, sdkInstance and batteryReceiver unset, which the null
            // checks in onDestroy and the SDK wrappers rely on.
            finish();
            return;
        }
        // Must exist before GetScreenAdapationInfo posts to it a few lines below.
        handler = new Handler();
        sdkInstance = new JYSLSDK();
        // The callback is attached before init, so any result the SDK reports from init or
        // onCreate reaches onSendActivityResult.
        setResultCallback();
        if( sdkInstance != null) {
            sdkInstance.init(this,this);
            sdkInstance.onCreate(savedInstanceState);
        }
        RegisterReceiver();
        // Screen adaptation starts here once, and again after every LoginMsg handled by Login.
        GetScreenAdapationInfo("");
        mActivity = this;

        mLoading = findViewById(R.id.yun_main_loading);
        mLoadingBg = findViewById(R.id.yun_main_loaing_bg);
        mTips = findViewById(R.id.yun_main_tips_view);
        mProductBg = findViewById(R.id.yun_main_product_show);
        mYunGameView = findViewById(R.id.video_surface);
        // Published statically so code outside this activity can reach the view through
        // SendMessage; cleared again in onDestroy.
        sGameView = mYunGameView;
        mImeInput = findViewById(R.id.ime_input);

        // The game view takes this activity as listener and the IME view for text input before any
        // play call.
        mYunGameView.onCreate(this, this, mImeInput);

        //改变清晰度参数如下:
        Bundle params = new Bundle();
        // 5 * 1000000 gives 5000000 for "bitrate"; these two entries are set in both modes, but
        // the bundle is only handed to play outside local debug.
        params.putInt("bitrate",5 * 1000000);
        params.putBoolean("reboot_yun_game",true);

        // In local-debug mode initLocalDebug replays the launch intent as a game message, and play
        // is not called.
        if (!initLocalDebug(getIntent())) {
            initOnce();
            //改变清晰度参数如下:
            params.putInt("game_fps", 60);
            params.putInt("bitrate_mode", 1);
            mYunGameView.play(params);


        }

        // 10*60*60L gives 36000 as the game-time limit; when it runs out the view calls
        // onYunGameTimeOver on this listener.
        mYunGameView.setGameTime(10*60*60L,this);
        // If onSuccess runs before this message is handled, it removes it, so the overlay does not
        // appear over a running game.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, SHOW_LOADING_DELAY_TIME);

    }

    /**
     * Reads the "localdebug" extra, passes it to the game view, and in debug mode sets up
     * FakeApplication and CustomizeMessage with this activity as receiver. The returned flag tells
     * onCreate whether to skip initOnce and play.
     */
    private boolean initLocalDebug(Intent intent) {
        localDebug = intent.getBooleanExtra("localdebug", false);
        Log.d(TAG, "localDebug : " + localDebug);
        mYunGameView.setLocalDebugMode(localDebug);
        if (localDebug) {
            FakeApplication.getInstance(this);
            CustomizeMessage.getInstance(this).setCustomizeReceiver(this);

            // The launch intent is handled like any game message, so its "type" extra decides
            // whether a reply goes back to the view.
            onYunGameMessageChange(intent);

        }
        return localDebug;
    }

    /**
     * 非本地调试模式下，开始游戏前调用一次
     */
    public void initOnce() {
        Log.d(TAG, "initOnce");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if( sdkInstance != null) {
            sdkInstance.onStart();
        }
        onResume();
        onWindowFocusChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Restores the Context that onStop cleared.
        mActivity = this;
        mYunGameView.onResume();

        if( sdkInstance != null) {
            sdkInstance.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        mYunGameView.onPause();
        if( sdkInstance != null) {
            sdkInstance.onPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        mYunGameView.onStop();

        // From here until the next onResume, mActivity is null, which affects onYunGameTimeOver
        // and the success handler in mHandler.
        mActivity = null;
        if( sdkInstance != null) {
            sdkInstance.onStop();
        }
        Log.d(TAG, "onStop");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and passed to onBackKeyDown; every other key falls through to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackKeyDown();
                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Null when onCreate handed over to the local game before building the game view.
        if (mYunGameView != null) {
            mYunGameView.onDestroy();
            sGameView = null;
        }
        // batteryReceiver is null when onCreate returned early, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if( sdkInstance != null) {
            sdkInstance.onDestroy();
        }
        mActivity = null;

        // The error dialog is dismissed last so it does not outlive the destroyed window.
        dismissErrorDialog();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit animation for every finish call, including those from
        // exitGame and RestartApplication.
        overridePendingTransition(0, 0);
    }

    private void startLoadingAnim() {
        // The cast requires the layout to give the loading image an AnimationDrawable; any other
        // drawable throws ClassCastException here and in stopLoadingAnim.
        if (mLoading != null) {
            ((AnimationDrawable) mLoading.getDrawable()).start();
        }
    }

    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        // The product background is hidden while the overlay shows; hideLoading later sets it to
        // GONE along with the rest.
        mProductBg.setVisibility(View.INVISIBLE);
        mTips.setVisibility(View.VISIBLE);
        mLoadingBg.setVisibility(View.VISIBLE);
        startLoadingAnim();
    }

    private void stopLoadingAnim() {
        if (mLoading != null) {
            ((AnimationDrawable) mLoading.getDrawable()).stop();
        }
    }

    private void hideLoading() {
        // The frame animation is stopped before the views are hidden, and everything showLoading
        // made visible ends up GONE.
        stopLoadingAnim();
        mLoading.clearAnimation();
        mLoading.setVisibility(View.GONE);
        mProductBg.setVisibility(View.GONE);
        mTips.setVisibility(View.GONE);
        mLoadingBg.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        super.onYunGameSuccess();
        // A still-pending show-loading message is dropped first, so success can never be followed
        // by the overlay reappearing.
        mHandler.removeMessages(MSG_SHOW_LOADING);
        mHandler.sendEmptyMessage(MSG_YUN_PLAY_SUCCESS);
    }

    @Override
    public void onError(String error) {
        // Error handling is left to the base class; nothing here changes the loading overlay.
        super.onYunGameError(error);
    }

    /**
     * Required by YunGameListener; this callback and the delay, fps, packet-loss, bitrate and
     * async callbacks below ignore their values.
     */
    @Override
    public void onYunGameConnected() {

    }

    @Override
    public void onEchoDelay(int echoDelay) {

    }

    @Override
    public void onYunGameFpsChange(int fps) {

    }

    @Override
    public void onYunGameLossPacketChange(int lossPacket) {

    }

    @Override
    public void onBitrateChange(int bitrate) {

    }

    @Override
    public void onAsyncMessageChange(Bundle bundle, String s) {

    }

    /**
     * 处理云游戏消息，登录、支付、客服类型的消息直接返回成功结果
     *
     * @param data 消息内容
     */
    @Override
    public void onYunGameMessageChange(Intent data) {
        // Stored so that getInt below, and the public getters, read this message's extras.
        mBundle = data.getExtras();
        // Bundle.getInt returns 0 for a missing key, which equals TYPE_UNKNOWN, so a message
        // without "type" gets no reply.
        int type = getInt("type", TYPE_UNKNOWN);
        switch (type) {
            case TYPE_LOGIN:
                // Login, pay and customer all get the same reply: a YunResult with code 0 and an
                // empty "value" replaces every extra of the same intent, which is then sent back
                // to the game view.
                YunResult result = new YunResult(0);
                result.putString("value", "");
                data.replaceExtras(result.data());
                mYunGameView.sendActivityResult(data);
                break;
            case TYPE_PAY:

                YunResult resultPay = new YunResult(0);
                resultPay.putString("value", "");
                data.replaceExtras(resultPay.data());
                mYunGameView.sendActivityResult(data);
                break;

            case TYPE_CUSTOMER:
                YunResult resultCustomer = new YunResult(0);
                resultCustomer.putString("value", "");
                data.replaceExtras(resultCustomer.data());
                mYunGameView.sendActivityResult(data);
                break;


        }


    }

    /**
     * Builds {"msgName": msgName, "data": data} and sends its text under the "value" key. For
     * example code 3 from the SDK sends {"msgName":"LOGIN_CALLBACK","data":{...}}. A null data is
     * dropped by JSONObject.put, leaving only msgName.
     */
    public void onSendActivityResult(int resultcode, String msgName, JSONObject data) {

        JSONObject jsonDataInput = new JSONObject();
        try {
            jsonDataInput.put("msgName", msgName);
            jsonDataInput.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle result = new Bundle();
        result.putString("value", jsonDataInput.toString());


        Log.d(TAG, "onSendActivityResult： " + result.getString("value"));
        mYunGameView.sendCustomizeMessageToYunGame(result);
    }


    /**
     * 获取自定义消息
     *
     * @param data 消息内容
     */
    @Override
    public void onCustomizeMessageChange(String data) {
        Log.d(TAG, "onCustomizeMessageChange： " + data);

        JSONObject jMessage = null;
        try {
            // The text must be an object holding both "msgName" and "data"; a parse error or a
            // missing key lands in the catch and the whole message is dropped.
            jMessage = new JSONObject(data);
            String msgName = jMessage.getString("msgName");
            String msgData = jMessage.getString("data");

            // Names are matched exactly and case-sensitively; any other name is ignored without a
            // reply.
            if (msgName.equals("LoginMsg")) {
                Login(msgData);
            }
            else if(msgName.equals("CreateRoleMsg")){
                SendCreateRoleMsg(msgData);
                // The SDK call runs first, then the base class records the role-created moment;
                // EnterGameMsg does the same with its own moment.
                setGameRoleCreatedMoment();
            }
            else if(msgName.equals("EnterGameMsg")){
                SendEnterGameMsg(msgData);
                setGameAhaMoment();
            }
            else if(msgName.equals("LevelUpdateMsg")){
                SendLevelUpdateMsg(msgData);
            }
            else if(msgName.equals("PayMsg")){
                Pay(msgData);
            }
            else if(msgName.equals("LogoutMsg")){
                Logout(msgData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取String类型的传参数据
     *
     * @param key String类型字段的key
     * @return 对应key的value
     */
    public String getString(String key) {
        // Returns null when no message has been stored yet or the key is absent.
        if (mBundle != null) {
            return mBundle.getString(key);
        }

        return null;
    }

    /**
     * 获取int类型的传参数据
     *
     * @param key String类型字段的key
     * @return 对应key的value
     */
    public int getInt(String key, int defaultValue) {
        // defaultValue applies only while mBundle is null; with a bundle present a missing key
        // yields 0, as Bundle.getInt does.
        if (mBundle != null) {
            return mBundle.getInt(key);
        }
        return defaultValue;
    }

    /**
     * 获取Long类型的传参数据
     *
     * @param key String类型字段的key
     * @return 对应key的value
     */
    public long getLong(String key, long defaultValue) {
        // Same rule as getInt: with a bundle present a missing key yields 0L, not defaultValue.
        if (mBundle != null) {
            return mBundle.getLong(key);
        }

        return defaultValue;
    }

    @Override
    public void onYunGameTimeOver() {
        Log.d(TAG, "game_time finished");
        // Uses mActivity as the toast Context before the base-class dialog opens, so this relies
        // on the activity not being stopped.
        Toast.makeText(mActivity, "您的边玩边更新体验时间已结束，请在更新完成后继续游戏", Toast.LENGTH_SHORT).show();
        showGameTimeOverDialog();
    }

    @Override
    public void onYunGameDestroy() {
        super.onYunGameDestroyed();
    }

    @Override
    public void restartGameIfNeed() {
        super.restartGameIfNeed();
    }

    /**
     * Each public SDK wrapper from here on forwards one call and does nothing while sdkInstance is
     * null, as after the handover in onCreate.
     */
    public void ClickEnterGameButton() {
        if (sdkInstance != null) {
            sdkInstance.ClickEnterGameButton();
        }
    }


    public void GetCertificationInfo() {
        if (sdkInstance != null) {
            sdkInstance.GetCertificationInfo();
        }
    }

    public void OpenIdCheck() {
        if (sdkInstance != null) {
            sdkInstance.OpenIdCheck();
        }
    }

    public void Logout(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.logout();
        }
    }


    public void CheckUpdateFinish() {
        if (sdkInstance != null) {
            sdkInstance.CheckUpdateFinish();
        }
    }

    public void CheckUpdateStart() {
        if (sdkInstance != null) {
            sdkInstance.CheckUpdateStart();
        }
    }

    public void UnzipResFinish() {
        if (sdkInstance != null) {
            sdkInstance.UnzipResFinish();
        }
    }

    public void UnzipResStart() {
        if (sdkInstance != null) {
            sdkInstance.UnzipResStart();
        }
    }


    public void SendLevelUpdateMsg(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.SendLevelUpdateMsg(msgData);
        }
    }

    public void SendEnterGameMsg(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.SendEnterGameMsg(msgData);
        }
    }

    public void SendArriveRoleMsg(String msgData) {

    }

    public void SendCreateRoleMsg(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.SendCreateRoleMsg(msgData);
        }
    }

    /**
     * Callable from any thread; the window attributes are changed on the UI thread. Values from 0
     * to 1 set this window's brightness, and a negative value hands control back to the system
     * setting.
     */
    public void SetScreenBrightnessN(float b) {
        //把新的亮度值传到activity中
        final float brightness = b;
        //设置当前activity的亮度
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = brightness;
                //重新设置此窗口的属性
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Returns this window's override, which is -1 (no override) until SetScreenBrightnessN sets
     * it, not the system brightness.
     */
    public float GetScreenBrightnessN() {
        //获取当前的亮度值
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float currentBrightness = lp.screenBrightness;
        return currentBrightness;
    }

    /**
     * Looks up a string resource by name through the overridden getResources; getIdentifier
     * returns 0 for an unknown name, so that case yields "".
     */
    public String GetPkgConfigString(String Configkey) {
        String ConfigValue = "";
        int id = getResources().getIdentifier(Configkey, "string", getPackageName());
        if (id > 0)
            ConfigValue = getResources().getString(id);
        return ConfigValue;
    }

    public void Login(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.login();
        }
        // Each login request also restarts screen adaptation, after the SDK call.
        GetScreenAdapationInfo("");
    }

    private void StartScreenAdapation() {
        ScreenAdaptation.StartScreenAdapation(this, this);
    }

    /**
     * The new thread only posts to handler, so StartScreenAdapation always runs later on the main
     * thread; when called from onCreate it runs after onCreate returns.
     */
    public void GetScreenAdapationInfo(String msgData) {
        new Thread() {
            public void run() {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        StartScreenAdapation();
                    }
                };

                handler.post(r);
            }
        }.start();
    }

    public void Pay(String msgData) {
        if (sdkInstance != null) {
            // msgData is handed to the SDK unchanged.
            sdkInstance.pay(msgData);
        }
    }

    public void OpenRedPack() {
        if (sdkInstance != null) {
            sdkInstance.OpenRedPack();
        }
    }


    public void GameServerSelect(String msgData) {
        if (sdkInstance != null) {
            sdkInstance.GameServerSelect();
        }
    }

    public String GetPrileLorConfig() {
        // getInstance is called only for its side effect; the returned string is fixed and does
        // not depend on it.
        PrileLorConfig.getInstance();
        return "6.1.0.2";
    }

    @Override
    public Resources getResources() {
        // Every resource lookup in this activity, including layout inflation and
        // GetPkgConfigString, goes through JyslSDK with the application and the default Resources.
        return JyslSDK.getInstance().getResources(getApplication(), super.getResources());
    }

    @Override
    public ClassLoader getClassLoader() {
        // Class loading for this activity goes through JyslSDK in the same way as getResources.
        return JyslSDK.getInstance().getClassLoader(getApplication(), super.getClassLoader());
    }

    /**
     * 将扩展功能调用转交给SDK
     */
    public void ExtendFunc(String msgData) {
        if (sdkInstance != null) {
            System.out.print("调用ExtendFunc:"+ msgData);
            sdkInstance.extendFunc(msgData);
        }
    }

    public void exitGame() {
        // finish runs first so the exit animation is turned off, then the process is ended.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Bound to the main looper at field initialization, so overlay changes run on the UI thread
     * whichever thread posts the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage : " + msg);
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    showLoading();
                    break;
                case MSG_YUN_PLAY_SUCCESS:
                    hideLoading();
                    // showFloatWindow receives mActivity, which is null if success arrives after
                    // onStop.
                    showFloatWindow(mActivity);
                    break;
                case MSG_ERROR:
                    break;
            }
        }
    };

    /**
     * Assigned only in onCreate and left null when onCreate hands over to MainActivity, which is
     * why every use is null-checked.
     */
    private SDKInterface sdkInstance;
    public void RestartApplication(String restartInfo){
        // The relaunch and process kill run on a background thread while finish runs at once on
        // the calling thread; CLEAR_TOP makes the launch activity come up on top of a cleared
        // stack.
        new Thread() {
            public void run() {
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
        finish();
    }

    public void GetBatteryValue(String getBatteryValueInfo) {
        // Does nothing before RegisterReceiver has run; restartInfo-style arguments like
        // getBatteryValueInfo are not read.
        if(null != batteryReceiver){
            batteryReceiver.SendBatteryChangeMsg();
        }
    }
    private void RegisterReceiver() {
        //注册电量改变监听
        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away and then every change.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    public void OpenGallery() {
        // On grant the picker result returns through onActivityResult under CODE_OPEN_GALLERY; on
        // denial a dialog offers this app's settings page.
        DcPermissions.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new DcPermissions.DcOnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> granted, boolean isAll) {
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, CODE_OPEN_GALLERY);
                    }

                    @Override
                    public void onDenied(List<String> granted, boolean isNever) {
                        AlertDialog dialog = new AlertDialog.Builder(YunMainActivity.this)
                                .setMessage("使用客服反馈读取图片需要读取外部文件权限。\r\n权限获取失败将导致功能无法正常使用，需要到设置页面手动授权")
                                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package:" URI with this app's name opens its details
                                        // page, where the permission can be granted by hand.
                                        Uri uri = Uri.fromParts("package", YunMainActivity.this.getApplicationContext().getPackageName(), null);
                                        intent.setData(uri);
                                        YunMainActivity.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", new  DialogInterface.OnClickListener() {

                                    // Cancel and back-out both close the dialog without further
                                    // action.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    public void onCancel(DialogInterface dialog) {
                                    }
                                })
                                .show();
                    }
                });


    }
    private void setResultCallback() {
        if( sdkInstance != null) {
            // Maps numeric SDK result codes to message names sent to the game; codes with no case
            // below produce nothing. Failure cases pass 300 and success cases 0 as resultcode.
            sdkInstance.setResultCallback(new SDKResult() {
                @Override
                public void onResult(int code, JSONObject data) {
                    System.out.println("setResultCallback" + code);
                    switch (code) {
                        case 1:
                            onSendActivityResult(0, "INIT_CALLBACK", data);
                            break;
                        case 2:
                            onSendActivityResult(0, "INIT_FAILURE", data);
                            break;
                        case 3:
                            onSendActivityResult(0, "LOGIN_CALLBACK", data);
                            break;
                        case 4:
                            onSendActivityResult(300, "CODE_LOGIN_FAILURE", data);
                            break;
                        case 5:
                            onSendActivityResult(0, "SWITCH_ACCOUNT_CALLBACK", data);
                            break;
                        case 6:
                            onSendActivityResult(300, "SWITCH_ACCOUNT_FAILURE", data);
                            break;

                        case 7:
                            onSendActivityResult(0, "LOGOUT_CALLBACK", data);
                            break;
                        case 8:
                            onSendActivityResult(300, "LOGOUT_FAILURE", data);
                            break;
                        case 9:
                            onSendActivityResult(0, "CODE_PAY_SUCCESS", data);
                            break;
                        case 11:
                            onSendActivityResult(300, "PAY_FAILURE", data);
                            break;
                        case 13:
                            onSendActivityResult(300, "PAY_CANCEL", data);
                            break;
                        case 16:
                            onSendActivityResult(0, "LOGIN_ID_CHECK_CALLBACK", data);
                            break;
                        case 17:
                            onSendActivityResult(0, "ID_CHECK_CALLBACK", data);
                            break;
                    }
                }
            });
        }
    }
    /**
     * Same envelope as onSendActivityResult but under the "CallFromNative" key; it is static so it
     * works with sGameView, and a null view just skips the send.
     */
    public static void SendMessage(String msgName, JSONObject data ,YunGameView mYunGameView) {

        JSONObject jsonDataInput = new JSONObject();
        try {
            jsonDataInput.put("msgName", msgName);
            jsonDataInput.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("SendMessage" + jsonDataInput.toString() );
        Bundle result = new Bundle();
        result.putString("CallFromNative", jsonDataInput.toString());
        if(null != mYunGameView)
            mYunGameView.sendCustomizeMessageToYunGame(result);
    }
    public static int getPackageCode(Context ctx) {
        // versionCode is 0 only when the package lookup fails.
        int versioncode = 0;

        try {
            PackageManager pm   = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            versioncode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }
    public static String getPackageName_static(Context ctx) {
        // Returns "" only when the package lookup fails.
        String PackageName = "";
        try {
            PackageManager pm   = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            PackageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return PackageName;
    }
    public static  String getVersionName_static(Context ctx) {
        String versionName = "";
        try {
            PackageManager pm   = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    public String getVersionName() {
        return getVersionName_static(this);
    }
    public String getPlatformId() {
        return "9130";
    }
    public String getGamePkg(){
        return JyslSDK.getInstance().getGamePkg();
    }
    /**
     * Same lookup as getPackageCode, done on this activity.
     */
    public int getVersionCode() {
        int versioncode = 0;

        try {
            PackageManager pm   = this.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            versioncode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }
    public String getChannelId() {
        // The channel id comes from JyslSDK's partner id.
        return JyslSDK.getInstance().getSdkPartnerid();
    }
    public String getUsingAPIAddress() {
        return "api.gameplatform.example";
    }
    public void openApplicationMarket(String appPkgName){
        // If the first startActivity throws, for example with ActivityNotFoundException,
        // appPkgName is parsed as a URI and opened with ACTION_VIEW.
        try{
            PackageManager pm =this.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage("com.android.vending");
            intent.setAction("com.seltevo.bingf.lmzh_cws");
            this.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPkgName));
            this.startActivity(intent);
        }
    }
    public void TakePhoto(){
        // The camera app writes to temp.jpg at the external storage root; the CODE_TAKE_PHOTO
        // branch of onActivityResult reads that same path.
        Intent intent=new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
        startActivityForResult(intent, CODE_TAKE_PHOTO);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_OPEN_GALLERY:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        if(uri != null){
                            JSONObject messageDic = new JSONObject();
                            String imagePath = "file://" + getImagePath(uri);
                            messageDic.put("imagePath",imagePath);
                            SendMessage("OPEN_GALLERY_CALLBACK",messageDic,mYunGameView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CODE_TAKE_PHOTO:
                // A cancelled capture leaves no picture to save or report.
                if (resultCode != RESULT_OK) {
                    break;
                }
                Bitmap bm = null;
                // decodeFile returns null when temp.jpg is missing, SaveBitmap then returns at
                // once, and the path is still reported.
                String path = Environment.getExternalStorageDirectory()+"/"+ "temp.jpg";
                try {
                    bm = BitmapFactory.decodeFile(path);
                    SaveBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                JSONObject messageDic = new JSONObject();
                try {
                    messageDic.put("path",path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The game receives the temp.jpg path, not the copy SaveBitmap wrote to DCIM.
                SendMessage("TAKE_PHOTO_CALLBACK",messageDic,mYunGameView);
                break;
            default:
                break;
        }
        // The SDK sees every activity result, including the gallery and camera ones handled above.
        if( sdkInstance != null) {
            sdkInstance.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if( sdkInstance != null) {
            sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // This path is separate from the DcPermissions request in OpenGallery; a grant of the
        // first permission under code 2 opens the picker directly.
        if(requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            //Call OPEN_GALLERY
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, CODE_OPEN_GALLERY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if( sdkInstance != null) {
            sdkInstance.onSaveInstanceState(bundle);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( sdkInstance != null) {
            sdkInstance.onConfigurationChanged(newConfig);
        }
    }
    private String getImagePath(Uri uri){
        if(null == uri) return null;
        String path = null;
        String scheme = uri.getScheme();
        if(scheme == null)
            path = uri.getPath();
        else if(ContentResolver.SCHEME_FILE.equals(scheme)){
            path = uri.getPath();
        }
        else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (null != cursor) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0 && cursor.moveToFirst()) {
                        path = cursor.getString(index);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        System.out.println("**path:" + path);
        return  path;
    }
    /**
     * Writes the bitmap as a JPEG at quality 100 to DCIM under a name of the current milliseconds
     * plus ".jpg". A null bitmap or a file that cannot be opened returns silently, and flush and
     * close errors are only printed.
     */
    public void SaveBitmap(Bitmap mBitmap) throws IOException {
        if (mBitmap == null) {
            return;
        }
        String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        FileOutputStream out = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            out = new FileOutputStream(path + "/" + fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (out == null) {
            return;
        }
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
