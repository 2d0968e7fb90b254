/*
 * Acts as the bridge between the host and the plugin. The constructor takes the plugin's class
 * loader from JyslApplication.mPlugin, loads the plugin core class through getClass, and keeps the
 * object returned by that class's static getInstance. Each SDK and lifecycle method then looks up
 * a public method with the same name and parameter types on that class and invokes it on the
 * stored object. When that object is null the call does nothing, and any exception is printed and
 * swallowed. getResources and getClassLoader hand back the plugin's versions when they exist and
 * otherwise return the argument unchanged.
 */
package com.plugin.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.obnetia.openapi.JyslApplication;
import com.plugin.hoststand.BasePluginInterface;
import com.plugin.standard.SQSdkInterface;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.SortedMap;

import org.json.JSONObject;

/**
 * **************************************************************************
 * 包名:com.plugin.core
 * 描述: 宿主和插件之间的桥梁
 * *************************************************************************
 */
public class Apiugins extends BasePluginInterface implements SQSdkInterface {

    /**
     * 单列
     */
    private static Apiugins sInstance;
    /**
     * Set only by IninSDK, just before forwarding, and not read anywhere else in this class.
     */
    private Context mContext;

    /**
     * 已加载的类放在这个hemap中
     */
    private HashMap<String, Class> mReflectClassMap = new HashMap<>();
    boolean flag = false;
    /**
     * Copied once from the plugin's mClassLoader field in the constructor and used only by
     * getClass. getClassLoader reads the plugin's getClassLoader() instead of this field.
     */
    private DexClassLoader mClassLoader;
    /**
     * Stays null if the plugin was not ready or the core class failed to load. Every forwarding
     * method checks it, so in that case each call becomes a silent no-op for the life of the
     * singleton.
     */
    private Object mSdkImplObj;
    private Class sdkClass;
    private boolean mBoolean = false;

    public Apiugins() {
        // 反射CoreImpl
        try {
            mClassLoader = JyslApplication.mPlugin.mClassLoader;
            sdkClass = getClass("com.prilelor.pluginapk.core.DcwanCoreImpl");
            if (sdkClass != null) {
                // Passing null as the receiver means the target getInstance must be a public
                // static method taking no arguments. Its return value becomes the receiver for
                // every later forwarded call.
                mSdkImplObj = sdkClass.getMethod("getInstance").invoke(null);
            } else {
                Log.e("SdkProxy", "sdk核心类加载失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The first call constructs the instance inside the class-level lock. The second null check
     * stops a second construction by a thread that was waiting on the lock.
     */
    public static Apiugins getInstance() {
        // 在插件加载好了的时候才可以初始化
        if (sInstance == null) {
            synchronized (Apiugins.class) {
                if (sInstance == null) {
                    sInstance = new Apiugins();
                }
            }
        }
        return sInstance;
    }

    /**
     * Looks in the cache first and otherwise asks the plugin class loader. Only successful loads
     * are cached, so a ClassNotFoundException returns null and the next call with the same name
     * tries the loader again.
     */
    public Class getClass(String classname) {
        if (mReflectClassMap.get(classname) != null) {
            return mReflectClassMap.get(classname);
        }

        // 通过插件的ClassLoader加载类
        try {
            Class<?> cls = mClassLoader.loadClass(classname);
            mReflectClassMap.put(classname, cls);
            return cls;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the plugin's Resources object after copying the host configuration into it. For
     * example, an orientation or locale change in the host is applied to the plugin resources on
     * every call.
     */
    @Override
    public Resources getResources(Resources res) {
        if (JyslApplication.mPlugin != null && JyslApplication.mPlugin.getResource() != null) {
            Resources superResources = JyslApplication.mPlugin.getResource();
            superResources.getConfiguration().setTo(res.getConfiguration());
            return superResources;
        }
        return res;
    }


    /**
     * 是否支持插件
     */
    @Override
    public boolean isSupportPlugin() {
        return true;
    }

    /**
     * isSupportPlugin always returns true here, so the result depends only on whether the plugin
     * and its class loader exist.
     */
    @Override
    public ClassLoader getClassLoader(ClassLoader classLoader) {
        // 是否支持插件化开发
        if (isSupportPlugin()
                && JyslApplication.mPlugin != null
                && JyslApplication.mPlugin.getClassLoader() != null) {
            return JyslApplication.mPlugin.getClassLoader();
        }
        return classLoader;
    }

    public void setboo(boolean b) {
        mBoolean = b;
    }

    @Override
    public void attachBaseContext(Context context, Application application) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("attachBaseContext", Context.class, Application.class).invoke(mSdkImplObj, context, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void applicationOnCreate(Context context, Application application) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("applicationOnCreate", Context.class, Application.class).invoke(mSdkImplObj, context, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void IninSDK(Context activity) {
        // Set to true before the null check, so it flips even when the plugin object is missing.
        flag = true;
        if (mSdkImplObj != null) {
            try {
                mContext = activity;
                sdkClass.getMethod("IninSDK", Context.class).invoke(mSdkImplObj, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initChannelSDK() {
        voidMethodCall("initChannelSDK");
    }

    @Override
    public void login(Context activity) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("login", Context.class).invoke(mSdkImplObj, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pay(String orderjsonstr) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("pay", String.class).invoke(mSdkImplObj, orderjsonstr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void logout() {
        voidMethodCall("logout");
    }

    @Override
    public void CheckUpdateStart() {
        voidMethodCall("CheckUpdateStart");
    }

    @Override
    public void CheckUpdateFinish() {
        voidMethodCall("CheckUpdateFinish");
    }


    @Override
    public void ClickEnterGameButton() {
        voidMethodCall("ClickEnterGameButton");
    }

    @Override
    public void arriveRole() {
        voidMethodCall("arriveRole");
    }

    @Override
    public void createRole() {
        voidMethodCall("createRole");
    }

    @Override
    public void enterGame() {
        voidMethodCall("enterGame");
    }

    @Override
    public void roleUpLevel() {
        voidMethodCall("roleUpLevel");
    }

    @Override
    public void openIdCheck() {
        voidMethodCall("openIdCheck");
    }

    @Override
    public void getCertificationInfo() {
        voidMethodCall("getCertificationInfo");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSdkImplObj != null) {
            try {
                // getMethod matches declared parameter types exactly, so the plugin method must
                // declare primitive int parameters. The int arguments are boxed for invoke and
                // unboxed again by reflection.
                sdkClass.getMethod("onActivityResult", int.class, int.class, Intent.class).invoke(mSdkImplObj, requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle intent) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("onCreate", Bundle.class).invoke(mSdkImplObj, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        voidMethodCall("onStart");

    }

    @Override
    public void onPause() {
        voidMethodCall("onPause");
    }

    @Override
    public void onResume() {
        voidMethodCall("onResume");
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("onNewIntent", Intent.class).invoke(mSdkImplObj, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {

        voidMethodCall("onStop");
    }

    @Override
    public void onDestroy() {
        voidMethodCall("onDestroy");
    }

    @Override
    public void onRestart() {
        voidMethodCall("onRestart");
    }

    /**
     * The plugin's return value is not used, so the host always receives false.
     */
    @Override
    public boolean onBackPressed() {
        voidMethodCall("onBackPressed");
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle intent) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("onSaveInstanceState", Bundle.class).invoke(mSdkImplObj, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration intent) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("onConfigurationChanged", Configuration.class).invoke(mSdkImplObj, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showFloat() {
        voidMethodCall("showFloat");
    }

    @Override
    public void closeFloat() {
        voidMethodCall("closeFloat");
    }

    @Override
    public void showTips(boolean b) {
        if (mSdkImplObj != null) {
            try {
                // The lookup needs a primitive boolean parameter; a plugin method declared with
                // Boolean would not be found and would end in a printed NoSuchMethodException.
                sdkClass.getMethod("showTips", boolean.class).invoke(mSdkImplObj, b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showMarqueeView(JSONObject data) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod("showMarqueeView", JSONObject.class).invoke(mSdkImplObj, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void Guestionnaire(SortedMap<String, String> map){
        if (mSdkImplObj != null) {
            try {
                // The plugin method must declare SortedMap as its parameter type. A declaration
                // with TreeMap would not match getMethod, even though a TreeMap passed in at run
                // time is accepted.
                sdkClass.getMethod("Guestionnaire", SortedMap.class).invoke(mSdkImplObj, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mSdkImplObj != null) {
            try {
                // The array classes must match the plugin signature exactly: int, String[], int[].
                sdkClass.getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class).invoke(mSdkImplObj, requestCode, permissions, grantResults);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // 反射调用插件中无参数的同名方法
    private void voidMethodCall(String methodName) {
        if (mSdkImplObj != null) {
            try {
                sdkClass.getMethod(methodName).invoke(mSdkImplObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
