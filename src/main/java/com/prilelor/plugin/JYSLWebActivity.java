/*
 * Hosts a full-screen web game page and connects it to JyslSDK. onCreate sets up an immersive
 * window, finds views by resource name, attaches a web view chosen by API level, then starts the
 * SDK and registers a result callback. Each SDK result is passed to the page as a call to the
 * JavaScript function akresultcallback, and it also moves the flow on. Init success triggers
 * login, and login success loads a game URL built from config and session values. Logout blanks
 * the page and brings back the loading background. Lifecycle events, resources and the class
 * loader go through JyslSDK.
 */
package com.prilelor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnetia.framework.PrileLorConfig;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.funHttp.httputil.HttpContract;
import com.obnetia.framework.util.AndroidBug5497Workaround;
import com.obnetia.framework.util.DcDeviceUtil;
import com.obnetia.framework.util.DcLogUtil;
import com.obnetia.framework.util.PlatformConfig;
import com.obnetia.framework.util.ResourcesUtil;
import com.obnetia.framework.view.monindicator.MonIndicator;
import com.obnetia.openapi.JyslSDK;
import com.prilelor.plugin.web.IWebViewCallback;
import com.prilelor.plugin.web.impl.IWebView;
import com.prilelor.plugin.web.impl.SystemWebView;
import com.prilelor.plugin.web.impl.X5WebView;

import org.json.JSONObject;

public class JYSLWebActivity extends Activity implements IWebViewCallback {
    /**
     * Set by buildWebView during onCreate before initSdk registers the callback, so requestUrl
     * calls from SDK results find it already assigned.
     */
    private IWebView webView;
    private LinearLayout llTip;
    private LinearLayout llError;
    private MonIndicator progressBar;
    private ImageView ivBg;
    /**
     * Container holding the web view. Hiding it hides the game, and hideBackground and
     * logoutloading switch it against the tip and background views.
     */
    private FrameLayout flRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourcesUtil.getLayoutId(this, "activity_web"));
        AndroidBug5497Workaround.assistActivity(this);
        // Navigation is hidden on every version. From KitKat on, sticky immersive mode hides bars
        // again after they are swiped in, and the layout flags let content sit behind the bars so
        // the page does not jump when they show.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, and STATE_HIDDEN keeps
        // the keyboard closed when the screen is entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Views are looked up by name, not by R constants, so the layout named activity_web must
        // define fl_root, ll_tip, ll_error, monIndicator and iv_bg.
        flRoot = (FrameLayout) findViewByName("fl_root");
        llTip = (LinearLayout) findViewByName("ll_tip");
        llError = (LinearLayout) findViewByName("ll_error");
        progressBar = (MonIndicator) findViewByName("monIndicator");
        ivBg = (ImageView) findViewByName("iv_bg");
        // The error panel is shown by showError. Tapping it hides the panel and asks the web view
        // to load again.
        llError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新连接
                llError.setVisibility(View.GONE);
                webView.againLoad();
            }
        });
        // The web view is built before initSdk because every SDK result is sent to it through
        // requestUrl.
        buildWebView();
        JyslSDK.getInstance().init(this);
        JyslSDK.getInstance().onCreate(savedInstanceState);
        initSdk();
    }

    private void initSdk() {
        // The callback body is posted with runOnUiThread because web view calls must run on the UI
        // thread.
        JyslSDK.getInstance().setResultCallback(new DcResultCallback() {
            @Override
            public void onResult(final int code, final JSONObject data) {
                // 登录结果带有token，不写入日志
                if (code != 3) {
                    DcLogUtil.d("" + data);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DcLogUtil.d("onResultonResult==>" + code);
                        // 设置web回调
                        if (data != null) {
                            webView.requestUrl("javascript:akresultcallback(" + code + "," + data.toString() + ")");
                        } else {
                            webView.requestUrl("javascript:akresultcallback(" + code + ",)");
                        }
                        // Init success (1) asks for login. Init failure (2) calls init again, and
                        // login failure (4) calls login again, with no count or delay here. Codes
                        // with no branch are only forwarded to the page.
                        if (code == 1) {
                            //初始化成功
                            JyslSDK.getInstance().login();
                        } else if (code == 2) {
                            DcLogUtil.d("初始化失败");
                            //初始化失败
                            JyslSDK.getInstance().init(JYSLWebActivity.this);
                        } else if (code == 3) {
                            DcLogUtil.d("登录成功");
                            //登录成功
                            webView.requestUrl(buildUrl());
                        } else if (code == 4) {
                            DcLogUtil.d("登录失败");
                            //登录失败
                            JyslSDK.getInstance().login();
                        } else if (code == 7 || code == 8) {
                            DcLogUtil.d("登出成功");
                            //清空页面，隐藏游戏界面并显示加载背景
                            webView.requestUrl("about:blank");
                            logoutloading();
                        } else if (code == 9) {
                            DcLogUtil.d("支付成功");
                            //支付成功
                        } else if (code == 11) {
                            DcLogUtil.d("支付失败");
                            //支付失败
                        } else if (code == 13) {
                            DcLogUtil.d("支付取消");
                            //支付取消
                        } else if (code == 17) {
                            DcLogUtil.d("实名认证结果: " + data.toString());
                        } else if (code == 16) {
                            DcLogUtil.d("查询实名认证结果: " + data.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * API 23 and later get SystemWebView, and older devices get X5WebView. Both receive this
     * activity as their IWebViewCallback, so page events come back through showLoading,
     * hideLoading, showError and hideBackground. The view is added to fill flRoot.
     */
    public void buildWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DcLogUtil.d("使用系统原生 webview");
            webView = new SystemWebView(this, this);
        } else {
            DcLogUtil.d("使用X5 webview");
            webView = new X5WebView(this, this);
        }
        flRoot.addView(webView.getWebView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Builds the game URL from the package version code, three PlatformConfig entries (empty
     * string if absent), the session user id and token, the device id and an emulator flag. With
     * versionCode 12 on an emulator, the URL ends in
     * &game_version=12&user_id=…&token=…&uuid=…&simulator=1.
     */
    public String buildUrl() {
        // 获取版本
        int gameVersionCode = 0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String gameVersion = info.versionName;
            // If the package lookup fails, the version code stays 0 and game_version=0 is sent.
            gameVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String urlh5 = HttpContract.SDK_H5GO;
        //判断是否是模拟器
        DcLogUtil.d("isVirtualDevice begin");
        String simulator_param = "";
        int simulator = 0;
        if (JyslSDK.getInstance().isVirtualDevice(this)) {
            simulator = 1;
            DcLogUtil.d("isVirtualDevice simulator = 1");
        } else {
            DcLogUtil.d("isVirtualDevice simulator = 0");
        }
        if (urlh5.equals(HttpContract.SDK_H5GO)) {
            simulator_param = "&simulator=" + simulator;
        }
        String url = urlh5 + "?game_id=" +
                PlatformConfig.getInstance().getData("JYSL_GAMEID", "") +
                "&game_pkg=" + PlatformConfig.getInstance().getData("JYSL_GAME_PKG", "") + "&partner_id=" +
                PlatformConfig.getInstance().getData("JYSL_PARTNERID", "") + "" +
                "&game_version=" + gameVersionCode + "&user_id=" + PrileLorConfig.sUid +
                "&token=" + PrileLorConfig.sToken +
                "&uuid=" + DcDeviceUtil.getImei() + simulator_param
                ;
        return url;
    }

    /**
     * Load progress is ignored. Loading is shown only through showLoading and hideLoading.
     */
    @Override
    public void changeProgress(int progress) {

    }


    /**
     * Resolves the id through ResourcesUtil by name, so the layout can be looked up without
     * generated R fields.
     */
    private View findViewByName(String name) {
        int id = ResourcesUtil.getViewID(this, name);
        return findViewById(id);
    }

    /**
     * The SDK gets the application and the activity's own loader and decides which loader the
     * activity uses. getResources below follows the same pattern.
     */
    @Override
    public ClassLoader getClassLoader() {
        return JyslSDK.getInstance().getClassLoader(getApplication(), super.getClassLoader());
    }

    @Override
    public Resources getResources() {
        return JyslSDK.getInstance().getResources(getApplication(), super.getResources());
    }

    /**
     * Reverses logoutloading: the game container shows and the tip and background hide. The
     * indicator is left to hideLoading.
     */
    @Override
    public void hideBackground() {
        //游戏界面直接显示
        flRoot.setVisibility(View.VISIBLE);
        llTip.setVisibility(View.GONE);
        ivBg.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        // The state is checked first, so repeated calls from the web view change nothing.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError() {
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * Called after logout and by the web view. It shows the tip, background and spinning indicator
     * over a hidden game container.
     */
    @Override
    public void logoutloading() {
        llTip.setVisibility(View.VISIBLE);
        ivBg.setVisibility(View.VISIBLE);
        //转动菊花
        progressBar.setVisibility(View.VISIBLE);
        //webview隐藏
        flRoot.setVisibility(View.GONE);
    }

    /**
     * Each lifecycle method calls super first and then forwards the same event to JyslSDK.
     */
    @Override
    protected void onStart() {
        super.onStart();
        JyslSDK.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JyslSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JyslSDK.getInstance().onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JyslSDK.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        JyslSDK.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JyslSDK.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JyslSDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JyslSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super is not called, so Back does not finish the activity by itself. JyslSDK decides what
     * happens.
     */
    @Override
    public void onBackPressed() {
        JyslSDK.getInstance().onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JyslSDK.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        JyslSDK.getInstance().onConfigurationChanged(newConfig);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JyslSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
