package com.seltevo.bingf.lmzh_cws;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.galtenor.yunmain.YunMainActivity;

import org.json.JSONObject;

/**
 * Stand-in for the full local game's main activity (an engine's activity that the downloaded
 * package brings). It shows a plain screen; its static helpers do what the app's callers need:
 * SendMessage reaches the running cloud game view, the version helpers read this package.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("local game " + getVersionName_static(this));
        setContentView(text);
    }

    public static void SendMessage(String msgName, JSONObject data) {
        YunMainActivity.SendMessage(msgName, data, YunMainActivity.sGameView);
    }

    public static int getPackageCode(Context ctx) {
        return YunMainActivity.getPackageCode(ctx);
    }

    public static String getVersionName_static(Context ctx) {
        return YunMainActivity.getVersionName_static(ctx);
    }
}
