/*
 * A demo screen whose buttons call JyslSDK for init, login, logout, pay, role create, enter game,
 * level up, logo display and printing game info. One result callback turns SDK result codes into
 * toasts and records init success in isInitSuccess, which gates the login button. Code 2 starts
 * init again. Lifecycle events, Back, resources and the class loader are passed to JyslSDK.
 */
package com.prilelor.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obnetia.framework.bean.DcPayParam;
import com.obnetia.framework.bean.DcRoleParam;
import com.obnetia.framework.callback.DcResultCallback;
import com.obnetia.framework.callback.IShowLogoCallBack;
import com.obnetia.openapi.JyslSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
	private Button initBtn;
	private Button mLogin;
	private Button mPay;
	private Button mLogout;
	private Button createRole;
	private Button levelUpdate;
	private Button enterGame;
	private Button gameInfo;
	private Button ShowLogo;
	/**
	 * Set to true only by result code 1 and never reset. Read by the login click.
	 */
	private boolean isInitSuccess = false;  //初始化是否成功
	/**
	 * A single toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and ids are found with getIdentifier in this package, which returns 0 for a name
		// the resources lack. activity_main must define every id listed here.
		setContentView(getResources().getIdentifier("activity_main", "layout", this.getPackageName()));
		mContext = getApplicationContext();
		initBtn = (Button) findViewById(getResources().getIdentifier("init", "id", this.getPackageName()));
		mLogin = (Button) findViewById(getResources().getIdentifier("login", "id", this.getPackageName()));
		mLogout = (Button) findViewById(getResources().getIdentifier("logout", "id", this.getPackageName()));
		mPay = (Button) findViewById(getResources().getIdentifier("pay", "id", this.getPackageName()));
		createRole = (Button) findViewById(getResources().getIdentifier("createRole", "id", this.getPackageName()));
		enterGame = (Button) findViewById(getResources().getIdentifier("enterGame", "id", this.getPackageName()));
		levelUpdate = (Button) findViewById(getResources().getIdentifier("levelUpdate", "id", this.getPackageName()));
		gameInfo = (Button)findViewById(getResources().getIdentifier("gameInfo","id",this.getPackageName()));
		ShowLogo = (Button)findViewById(getResources().getIdentifier("ShowLogo","id",this.getPackageName()));

		// All these buttons share this activity as listener, and onClick tells them apart by
		// reference.
		mLogin.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mPay.setOnClickListener(this);
		createRole.setOnClickListener(this);
		enterGame.setOnClickListener(this);
		levelUpdate.setOnClickListener(this);
		gameInfo.setOnClickListener(this);
		ShowLogo.setOnClickListener(this);

		// The callback is registered before init is called, so the init result (1 or 2) is caught.
		JyslSDK.getInstance().setResultCallback(new DcResultCallback() {
			@Override
			public void onResult(int code, JSONObject data) {
				//通过data获取具体数据
                switch (code) {
                    case 1:
                        showToast("初始化成功" + data.toString());
                        System.out.println("初始化成功");
                        isInitSuccess = true;
                        break;
                    case 2:
                        System.out.println("初始化失败");
                        showToast("初始化失败");
						JyslSDK.getInstance().init(MainActivity.this);
                        break;
                    case 3:
                        showToast("登录成功:" + data.toString());
                        // A missing userid or token key throws JSONException, which is only
                        // printed. The full-data toast above has already been shown.
                        try {
                            String userid = data.getString("userid");
                            String token = data.getString("token");
                            showToast("userid:" + userid + " token:" + token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 4:
                        showToast("demo登录失败");
                        break;
                    case 7:
                        showToast("注销成功");
						break;
					case 8:
						showToast("注销失败");
						break;
                    case 9:
                        try {
                            int state = data.optInt("state");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showToast("支付成功:" + data.toString());
                        break;
                    case 10:
                        showToast("已支付，等待确认");
                        break;
                    case 11:
                        showToast("支付失败");
                        break;
                    case 13:
                        showToast("支付取消");
                        break;
                    case 14:
                        showToast("未登录情况下回调关闭退出游戏框");
                        break;
                    case 17:
						showToast("实名认证结果: " + data.toString());
                        break;
                    case 16:
						showToast("查询实名认证结果: " + data.toString());
                        break;
                    // Codes with no case, such as 5 or 12, are ignored.
                    default:
                        break;
                }
			}
		});
		// init runs before onCreate is forwarded to the SDK, the same order as in JYSLWebActivity.
		JyslSDK.getInstance().init(this);
		JyslSDK.getInstance().onCreate(savedInstanceState);
		DcRoleParam dcRoleParam = new DcRoleParam();
	}





	@Override
	public void onClick(View v) {
		if(v == initBtn) {
			JyslSDK.getInstance().init(this);
		} else if (v == mLogin) {
		    // Login is only attempted after result code 1. Before that, a tap just prints a
		    // message to standard output.
		    if (isInitSuccess) {
                JyslSDK.getInstance().login();
            } else {
		        System.out.println("初始化未完成，请稍后再次尝试登陆");
            }
		} else if (v == mPay) {
			DcPayParam dcPayParam = new DcPayParam();
			// The order id is the current epoch milliseconds as a string, so each tap sends a new
			// one.
			dcPayParam.setCpBill(System.currentTimeMillis() + "");
			dcPayParam.setProductId("1");//商品id
			dcPayParam.setProductName("钻石100");
			dcPayParam.setProductDesc("首充100送100");
			dcPayParam.setServerId("1");//区id
			dcPayParam.setServerName("风起云涌");
			dcPayParam.setRoleId("1");//角色id
			dcPayParam.setRoleName("风雨逍遥");
			dcPayParam.setRoleLevel(1);
			dcPayParam.setPrice(0.01f);//实际价格
			dcPayParam.setExtension("扩展数据");
			JyslSDK.getInstance().pay(dcPayParam);
		} else if (v == mLogout) {
			JyslSDK.getInstance().logout();
		} else if (v == createRole) {
			// Role data is fixed demo data. createRole and enterGame send level 1.
			DcRoleParam dcRoleParam = new DcRoleParam();
			dcRoleParam.setRoleId("1");
			dcRoleParam.setRoleName("风雨逍遥");
			dcRoleParam.setRoleLevel(1);
			dcRoleParam.setServerId("1");
			dcRoleParam.setServerName("服务器1");
			dcRoleParam.setRoleCreateTime("1456397360");
			JyslSDK.getInstance().createRole(dcRoleParam);
		} else if (v == enterGame) {
			DcRoleParam dcRoleParam = new DcRoleParam();
			dcRoleParam.setRoleId("1");
			dcRoleParam.setRoleName("风雨逍遥");
			dcRoleParam.setRoleLevel(1);
			dcRoleParam.setServerId("1");
			dcRoleParam.setServerName("服务器1");
			dcRoleParam.setRoleCreateTime("1456397360");
			JyslSDK.getInstance().enterGame(dcRoleParam);
		} else if (v == levelUpdate) {
			DcRoleParam dcRoleParam = new DcRoleParam();
			dcRoleParam.setRoleId("1");
			dcRoleParam.setRoleName("风雨逍遥");
			// Level up sends level 2 and a level time of 1456397361, one more than the create time
			// 1456397360.
			dcRoleParam.setRoleLevel(2);
			dcRoleParam.setServerId("1");
			dcRoleParam.setServerName("服务器1");
			dcRoleParam.setRoleCreateTime("1456397360");
			dcRoleParam.setRoleLevelTime("1456397361");
			JyslSDK.getInstance().roleUpLevel(dcRoleParam);
		} else if (v == ShowLogo){
			// The logo callback ignores its message and code.
			JyslSDK.getInstance().showLogo(this, "logopic", 3000, new IShowLogoCallBack() {
				@Override
				public void onFinished(String msg, int code) {
				}
			});
		} else if (v == gameInfo){
			// 打印当前游戏的GameId和GamePkg
			String GameId = JyslSDK.getInstance().getGameId();
			String GamePkg = JyslSDK.getInstance().getGamePkg();
			Log.i("9130demo", "GameId:"+GameId+ " GamePkg:"+GamePkg);
			Toast.makeText(this, "GameId:"+GameId+ " GamePkg:"+GamePkg, Toast.LENGTH_SHORT).show();
		}
    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JyslSDK.getInstance().onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		JyslSDK.getInstance().onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JyslSDK.getInstance().onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JyslSDK.getInstance().onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		JyslSDK.getInstance().onNewIntent(intent);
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
	protected void onRestart() {
		super.onRestart();
		JyslSDK.getInstance().onRestart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		JyslSDK.getInstance().onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		JyslSDK.getInstance().onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		// The exit flag is set to false before Back is handed to the SDK. super is not called, so
		// the SDK decides whether the activity closes.
		JyslSDK.getInstance().setIsCpExitGame(false);
		JyslSDK.getInstance().onBackPressed();
		
	}



	/**
	 * Posts to the UI thread because it is called from the SDK result callback. It uses the
	 * application context, so the toast does not hold this activity.
	 */
	private void showToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call creates the toast. Later calls reset its duration and text and
				// show it again.
				if(toast == null){
					toast = Toast.makeText(mContext,msg,Toast.LENGTH_SHORT);
				}else{
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setText(msg);
				}
				toast.show();
			}
		});
	}

	/**
	 * The SDK gets the application and the default loader and returns the one used. getResources
	 * below does the same.
	 */
	@Override
	public ClassLoader getClassLoader() {
		return JyslSDK.getInstance().
				getClassLoader(getApplication(), super.getClassLoader());

	}

	@Override
	public Resources getResources() {
		return JyslSDK.getInstance().
				getResources(getApplication(), super.getResources());
	}
}
