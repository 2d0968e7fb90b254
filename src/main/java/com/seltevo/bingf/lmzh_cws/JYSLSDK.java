/*
 * Adapts the game's SDKInterface calls to the JyslSDK singleton. Lifecycle callbacks are forwarded
 * one for one, while JSON strings from the game are parsed into DcPayParam or DcRoleParam objects
 * before the matching SDK call. init stores the activity and context later used by showLogo and
 * addLoginResultParams, and it registers the DcResultCallback that turns SDK result codes into
 * calls on the SDKResult set by setResultCallback. That callback calls sdkResult without a null
 * check, so setResultCallback belongs before init. Init, login and account-switch results are
 * enriched with platform, partner and version fields on the way.
 */
package com.seltevo.bingf.lmzh_cws;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obnetia.framework.bean.DcPayParam;
import com.obnetia.framework.bean.DcRoleParam;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.callback.IShowLogoCallBack;
import com.obnetia.openapi.JyslSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JYSLSDK implements SDKInterface {
    /**
     * Set by init; extendFunc passes it to showLogo.
     */
    private Activity activity;
    /**
     * Application context from init; addLoginResultParams reads the version code and name through
     * it.
     */
    private Context mContext;
    private Toast toast;
    /**
     * Set to true on init success and not cleared by a later failure.
     */
    private boolean isInitSuccess = false;
    /**
     * Limits the init retry in case 2 to one per JYSLSDK object. It is never reset, so a later
     * init call gets no retry.
     */
    private boolean initRetried = false;
    /**
     * Target of the forwarded result codes; set by setResultCallback.
     */
    private SDKResult sdkResult;

    public JYSLSDK() {
    }

    @Override
    public void setResultCallback(SDKResult resultCallback) {
        this.sdkResult = resultCallback;
    }

    /**
     * Registers the callback before calling the SDK init, so the init outcome, code 1 or 2,
     * already has a receiver. act is captured by the callback and reused for the retry in case 2.
     */
    @Override
    public void init(final Activity act, final Context applicationContext) {
        activity = act;
        mContext = applicationContext;
        JyslSDK.getInstance().setResultCallback(new DcResultCallback() {
            @Override
            public void onResult(int result, JSONObject jsonObject) {
                //result用于标识SDK回调类型，jsonObject为SDK回传数据
                switch (result) {
                    // Init success: the SDK data gets the extra fields added in place and is
                    // forwarded under the same code.
                    case 1: {
                        isInitSuccess = true;
                        showToast("初始化成功" + jsonObject.toString());
                        addLoginResultParams(jsonObject);
                        sdkResult.onResult(1, jsonObject);
                    }
                    break;
                    // Failure data is enriched and forwarded before any retry, so the game sees
                    // code 2 even when the retry later succeeds with code 1.
                    case 2: {
                        showToast("初始化失败");
                        addLoginResultParams(jsonObject);
                        sdkResult.onResult(2, jsonObject);
                        // On the first init failure this calls the SDK init once more; later
                        // failures are only reported.
                        if (!initRetried) {
                            initRetried = true;
                            JyslSDK.getInstance().init(act);
                        }
                    }
                    break;
                    // Login success: the enriched data goes to the game first, then certification
                    // info is requested from the SDK.
                    case 3: {
                        showToast("登录成功:" + jsonObject.toString());
                        addLoginResultParams(jsonObject);
                        sdkResult.onResult(3, jsonObject);
                        JyslSDK.getInstance().getCertificationInfo();
                    }
                    break;
                    // Codes 4, 6, 7, 8, 9, 11, 12, 13, 16 and 17 pass the SDK data on unchanged;
                    // only 1, 2, 3 and 5 are enriched.
                    case 4: {
                        showToast("登录失败");
                        sdkResult.onResult(4, jsonObject);
                    }
                    break;
                    // A successful account switch is enriched like a login.
                    case 5: {
                        showToast("切换帐号成功" + jsonObject.toString());
                        addLoginResultParams(jsonObject);
                        sdkResult.onResult(5, jsonObject);
                    }
                    break;
                    case 6: {
                        showToast("切换帐号失败");
                        sdkResult.onResult(6, jsonObject);
                    }
                    break;
                    case 7: {
                        showToast("注销成功");
                        sdkResult.onResult(7, jsonObject);
                    }
                    break;
                    case 8: {
                        showToast("注销失败");
                        sdkResult.onResult(8, jsonObject);
                    }
                    break;
                    case 9: {
                        showToast("支付成功:" + jsonObject.toString());
                        sdkResult.onResult(9, jsonObject);
                    }
                    break;
                    // Code 10 only calls showToast, which does nothing, so the game is never told
                    // about a pending payment.
                    case 10: {
                        showToast("已支付，等待确认");
                    }
                    break;
                    case 11: {
                        showToast("支付失败");
                        sdkResult.onResult(11, jsonObject);
                    }
                    break;
                    case 13: {
                        showToast("支付取消");
                        sdkResult.onResult(13, jsonObject);
                    }
                    break;
                    case 12: {
                        showToast("游戏开发商处理游戏关闭游戏逻辑");
                        sdkResult.onResult(12, jsonObject);
                    }
                    break;

                    case 16:
                        showToast("查询实名认证结果: " + jsonObject.toString());
                        sdkResult.onResult(16, jsonObject);
                        break;

                    case 17:
                        showToast("实名认证结果: " + jsonObject.toString());
                        sdkResult.onResult(17, jsonObject);
                        break;

                    // Any other code, 14 and 15 included, is dropped without reaching the game.
                    default:
                        break;
                }

            }
        });
        JyslSDK.getInstance().init(act);

    }

    /**
     * Adds platform from Config, partner_id and gamepkg from the SDK, and versionCode and
     * versionName from MainActivity helpers using mContext. It mutates and returns the same
     * object; callers ignore the return value and forward the object they passed in. A
     * JSONException stops the remaining puts, leaving the keys already added.
     */
    private JSONObject addLoginResultParams(JSONObject jsonObject){
        try {
            jsonObject.put("platform",Config.platform_id);
            String partner_id = JyslSDK.getInstance().getSdkPartnerid();
            String gamepkg=JyslSDK.getInstance().getGamePkg();
            jsonObject.put("partner_id",partner_id);
            jsonObject.put("gamepkg",gamepkg);
            String versionName = MainActivity.getVersionName_static(mContext);
            jsonObject.put("versionCode",MainActivity.getPackageCode(mContext));
            jsonObject.put("versionName",versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void login() {
        JyslSDK.getInstance().login();
    }

    @Override
    public void logout() {

        JyslSDK.getInstance().logout();
    }

    /**
     * Every key read below is required: getString, getInt and getDouble throw JSONException on a
     * missing key, and the catch then skips the SDK pay call entirely.
     */
    @Override
    public void pay(String jsonStr) {
        JSONObject jsObject;
        try {
            jsObject = new JSONObject(jsonStr);
            String orderId = jsObject.getString("orderId");
            String productId = jsObject.getString("productId");
            String productName = jsObject.getString("productName");
            String productDesc = jsObject.getString("productDesc");
            String serverId = jsObject.getString("serverId");
            String serverName = jsObject.getString("serverName");
            String roleId = jsObject.getString("roleId");
            String roleName = jsObject.getString("roleName");
            jsObject.getString("userId");
            // org.json also accepts a numeric string here, so "12" and 12 both give 12.
            int roleLevel = jsObject.getInt("roleLevel");
            // The double is narrowed to float for DcPayParam; for example, 6 gives 6.0f.
            float price = (float) jsObject.getDouble("price");

            String extension = jsObject.getString("extension");
            // The extension sent to the SDK is a JSON object with two keys: cp_order_id, holding
            // the game's order id, and extension, holding the game's extension string.
            Map<String, String> map = new HashMap<String, String>();
            map.put("cp_order_id", orderId);
            map.put("extension", extension);
            JSONObject jsonObject = new JSONObject(map);
            //CP商自定义数据：游戏订单号和扩展信息
            DcPayParam param = new DcPayParam();
            // Prefixes the current epoch milliseconds to the order id, so 1234 and "A1" give
            // "1234A1". Paying twice for one orderId therefore yields two distinct bills, while
            // the plain id stays in the extension.
            param.setCpBill(System.currentTimeMillis() + orderId);                               //Cp平台订单号
            param.setProductId(productId);                           //支付id
            param.setProductName(productName);                         //支付名称
            param.setProductDesc(productDesc);                   //支付描述
            param.setServerId(serverId);                               //服务器ID
            param.setServerName(serverName);                         //服务器名字
            param.setRoleId(roleId);                                       //角色ID
            param.setRoleName(roleName);                                //角色名称
            param.setRoleLevel(roleLevel);                                   //角色等级
            param.setPrice(price);                                 //支付金额
            param.setExtension(jsonObject.toString());                         //支付扩展信息
            JyslSDK.getInstance().pay(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires roleId, roleName, roleLevel, serverId, serverName and roleCreateTime. roleLevel is
     * fetched as a string and parsed, so 7 and "7" both give 7. A value such as "7a" throws
     * NumberFormatException, which the JSONException catch does not handle and which reaches the
     * caller.
     */
    @Override
    public void SendCreateRoleMsg(String jsonStr) {

        JSONObject jsObject;
        try {
            jsObject = new JSONObject(jsonStr);
            String roleId = jsObject.getString("roleId");
            String roleName = jsObject.getString("roleName");
            String roleLevel = jsObject.getString("roleLevel");
            String serverId = jsObject.getString("serverId");
            String serverName = jsObject.getString("serverName");
            String roleCreateTime = jsObject.getString("roleCreateTime");
            DcRoleParam roleInfo = new DcRoleParam();
            roleInfo.setRoleId(roleId);
            roleInfo.setRoleName(roleName);
            // Integer.parseInt also rejects values outside the int range, with the same
            // NumberFormatException.
            roleInfo.setRoleLevel(Integer.parseInt(roleLevel));
            roleInfo.setServerId(serverId);
            roleInfo.setServerName(serverName);
            roleInfo.setRoleCreateTime(roleCreateTime);
            Log.d("SendCreateRoleMsg", "创角成功 roleName：" + roleName);
            JyslSDK.getInstance().createRole(roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same six keys as SendCreateRoleMsg with the same parsing rules, but reports entry
     * into the game.
     */
    @Override
    public void SendEnterGameMsg(String jsonStr) {

        JSONObject jsObject;
        try {
            jsObject = new JSONObject(jsonStr);
            String roleId = jsObject.getString("roleId");
            String roleName = jsObject.getString("roleName");
            String roleLevel = jsObject.getString("roleLevel");
            String serverId = jsObject.getString("serverId");
            String serverName = jsObject.getString("serverName");
            String roleCreateTime = jsObject.getString("roleCreateTime");
            DcRoleParam roleInfo = new DcRoleParam();
            roleInfo.setRoleId(roleId);
            roleInfo.setRoleName(roleName);
            roleInfo.setRoleLevel(Integer.parseInt(roleLevel));
            roleInfo.setServerId(serverId);
            roleInfo.setServerName(serverName);
            roleInfo.setRoleCreateTime(roleCreateTime);
            Log.d("SendEnterGameMsg", "进入场景成功 roleId为：" + roleId);
            JyslSDK.getInstance().enterGame(roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like SendEnterGameMsg, plus a required roleLevelTime that is passed to the SDK as is.
     */
    @Override
    public void SendLevelUpdateMsg(String jsonStr) {

        JSONObject jsObject;
        try {
            jsObject = new JSONObject(jsonStr);
            String roleId = jsObject.getString("roleId");
            String roleName = jsObject.getString("roleName");
            String roleLevel = jsObject.getString("roleLevel");
            String serverId = jsObject.getString("serverId");
            String serverName = jsObject.getString("serverName");
            String roleCreateTime = jsObject.getString("roleCreateTime");
            String roleLevelTime = jsObject.getString("roleLevelTime");
            DcRoleParam roleInfo = new DcRoleParam();
            roleInfo.setRoleId(roleId);
            roleInfo.setRoleName(roleName);
            roleInfo.setRoleLevel(Integer.parseInt(roleLevel));
            roleInfo.setServerId(serverId);
            roleInfo.setServerName(serverName);
            roleInfo.setRoleCreateTime(roleCreateTime);
            roleInfo.setRoleLevelTime(roleLevelTime);
            Log.d("SendLevelUpdateMsg", "角色升级成功 roleId为：" + roleId);
            JyslSDK.getInstance().roleUpLevel(roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * This and the following lifecycle methods forward their arguments unchanged to the SDK method
     * of the same name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JyslSDK.getInstance().onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JyslSDK.getInstance().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onStart() {
        JyslSDK.getInstance().onStart();

    }

    @Override
    public void onPause() {
        JyslSDK.getInstance().onPause();
    }

    @Override
    public void onResume() {
        JyslSDK.getInstance().onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        JyslSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onStop() {
        JyslSDK.getInstance().onStop();

    }

    @Override
    public void onDestroy() {
        JyslSDK.getInstance().onDestroy();

    }

    @Override
    public void onRestart() {
        JyslSDK.getInstance().onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        JyslSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        JyslSDK.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        JyslSDK.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Clears the SDK's CP-exit flag before each back press, then returns the SDK's own answer.
     */
    @Override
    public boolean onBackPressed() {
        JyslSDK.getInstance().setIsCpExitGame(false);
        boolean success = JyslSDK.getInstance().onBackPressed();
        return success;
    }

    @Override
    public void OpenRedPack() {
        JyslSDK.getInstance().openRedPack();
    }

    @Override
    public void OpenIdCheck() {
        JyslSDK.getInstance().openIdCheck();
    }

    @Override
    public void GetCertificationInfo() {
        JyslSDK.getInstance().getCertificationInfo();
    }

    /**
     * 扩展功能调用，根据method分发
     *
     * @param jsonStr
     */
    @Override
    public String extendFunc(String jsonStr) {
        // Only getChannelId returns a non-empty value; every other branch returns "".
        String result = "";

        String methodName = "";
        JSONObject jsObject = null;
        try {
            jsObject = new JSONObject(jsonStr);
            // If jsonStr is not JSON or lacks method, methodName stays "", no branch matches and
            // "" comes back. jsObject may then be null, but it is only used inside the branches.
            methodName = jsObject.getString("method");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Names from openCustomerserviceCenter to GameServerSelect are matched and ignored, as are
        // the no-arg methods of the same names further down.
        if (methodName.equals("getChannelId")) {
            result = JyslSDK.getInstance().getChannelId();
        } else if (methodName.equals("showLogo")) {
            try {
                // Needs logo, showTime and messageName; if any one is missing, showLogo is
                // skipped.
                String posType = jsObject.getString("logo");
                int showTime = jsObject.getInt("showTime");
                final String messageName = jsObject.getString("messageName");

                JyslSDK.getInstance().showLogo(activity, posType, showTime, new IShowLogoCallBack() {
                    @Override
                    public void onFinished(String type, int i) {
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("code", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MainActivity.SendMessage(messageName, msg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (methodName.equals("openCustomerserviceCenter")) {
            // 不处理
        } else if (methodName.equals("UnzipResStart")) {
            // 不处理
        } else if (methodName.equals("UnzipResFinish")) {
            // 不处理
        } else if (methodName.equals("CheckUpdateStart")) {
            // 不处理
        } else if (methodName.equals("CheckUpdateFinish")) {
            // 不处理
        } else if (methodName.equals("ClickEnterGameButton")) {
            // 不处理
        } else if (methodName.equals("GameServerSelect")) {
            // 不处理
        } else if (methodName.equals("vipLevel")) {
            try {
                // Example: "3" is sent to logAction as
                // {"eventType":"VIPLEVEL","jsonData":{"VipNum":3}}. A non-numeric level throws
                // NumberFormatException, which the JSONException catch does not stop.
                String VipLevel = jsObject.getString("vipLevel");
                int vipNum = Integer.parseInt(VipLevel);
                JSONObject jsObjecttt = new JSONObject();
                jsObjecttt.put("eventType", "VIPLEVEL");
                JSONObject jsData = new JSONObject();
                jsData.put("VipNum", vipNum);
                jsObjecttt.put("jsonData", jsData);
                JyslSDK.getInstance().logAction(jsObjecttt.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (methodName.equals("PassKeyGameCard")) {
            try {
                // Logs {"eventType":"PASSKEYGAMECARD"} with no other data.
                JSONObject jsObjecttt = new JSONObject();
                jsObjecttt.put("eventType", "PASSKEYGAMECARD");
                JyslSDK.getInstance().logAction(jsObjecttt.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (methodName.startsWith("ExtendedFunctions")) {
            try {
                // subMethod子方法名，subArgs是json格式的字符串，跟sub方法相关的。
                jsObject.getString("subMethod");
                jsObject.getString("subArgs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return result;
    }

    /**
     * Empty; these progress hooks do nothing for this SDK, matching the ignored extendFunc names.
     */
    @Override
    public void CheckUpdateFinish() {
    }

    @Override
    public void CheckUpdateStart() {
    }

    @Override
    public void ClickEnterGameButton() {
    }

    @Override
    public void GameServerSelect() {
    }

    @Override
    public void UnzipResFinish() {
    }

    @Override
    public void UnzipResStart() {
    }

    // 提示已关闭，不显示任何内容
    public void showToast(String toastStr) {
    }
}
