/*
 * Takes a server address typed as dotted IPv4 with an optional ":port", checks it and network
 * connectivity, and opens VideoActivity or SharedCameraPreviewTestActivity with the host, port and
 * home package as intent extras. One click handler serves every button, and the three launch
 * buttons differ only in the orientation they pass. Each launch saves the address under
 * pref_last_remote_ip_addr, and onCreate puts it back into the field on the next start if it still
 * validates.
 */
package com.galtenor.yungame.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.yungame.R;
import com.galtenor.yungame.test.SharedCameraPreviewTestActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class MainActivity extends Activity implements View.OnClickListener {

    private Button submitButton;
    private Button submitPortButton;
    private Button submitLandscapeButton;
    private Button cameraTestButton;
    private Button settingsButton;
    private EditText remoteAddrInput;
    private TextView localAddrView;
    private SharedPreferences preferences;

    /**
     * Returns the first non-loopback IPv4 address found while walking every interface, and each of
     * its addresses, in enumeration order. An exception is only logged, and the placeholder text
     * is then returned, just as when no such address exists.
     */
    private String getLocalIpAddress() {
        String retVal = "no ip address";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
                        String ipv4 = inetAddress.getHostAddress().toString();
                        return ipv4;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address:", ex.toString());
        }

        return retVal;
    }

    /**
     * Splits "host:port" on ':'. The host is always stored; the port is stored as an int only when
     * present and numeric, otherwise it is silently left out (VideoActivity then uses its default).
     */
    private void putServerExtras(Intent intent, String addr) {
        String[] parts = addr.split(":");
        intent.putExtra("server_addr", parts[0]);
        if (parts.length > 1) {
            try {
                intent.putExtra("server_port", Integer.parseInt(parts[1]));
            } catch (Exception e) {
            }
        }
    }

    /**
     * The address is remembered only after the launch, and onClick passes only addresses that
     * passed isValidIpAddress. The fixed fallback package applies only while the key is absent, so
     * an empty string saved by SettingsActivity is passed on as empty.
     */
    private void startVideoActivity(String remoteAddr, int screenOrientation) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, VideoActivity.class);
        putServerExtras(intent, remoteAddr);
        intent.putExtra("home_package", preferences.getString("pref_home_package",
                "com.supercell.clashofclans.kunlun"));
        intent.putExtra("screen_orientation", screenOrientation);
        startActivity(intent);

        // Locks this activity, the same monitor that startSharedCameraTest's worker thread takes,
        // so the two writers of the last address do not interleave their edits.
        synchronized (this) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_last_remote_ip_addr", remoteAddr);
            editor.apply();
        }
    }

    private boolean isValidIpAddress(String addr) {
        if(TextUtils.isEmpty(addr)) {
            return false;
        }

        // an optional ":port" may follow the address
        String[] parts = addr.split(":", 2)[0].split("\\.");
        if (parts.length != 4) {
            return false;
        }

        for (int i = 0; i < parts.length; i++) {
            try
            {
                // An empty part, as in "1..2.3", or a part with non-digits throws, and that
                // rejects the address.
                int num = Integer.parseInt(parts[i]);
                if (num < 0 || num > 255) {
                    return false;
                }
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on a new background thread and adds two extras, session_token0 and session_token1. Each
     * comes from its own TokenUtil.getToken call with the index appended, so a token "abc" becomes
     * "abc-0" and "abc-1". Unlike startVideoActivity, the home package falls back to an empty
     * string and no orientation is sent.
     */
    private void startSharedCameraTest(final String remoteAddr) {
        new Thread(){
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SharedCameraPreviewTestActivity.class);
                putServerExtras(intent, remoteAddr);
                intent.putExtra("home_package", preferences.getString("pref_home_package",
                        ""));
                for(int idx = 0; idx < 2; idx ++) {
                    String sessionToken = com.galtenor.yungame.token.TokenUtil.getToken(MainActivity.this);
                    intent.putExtra("session_token" + idx, String.format("%s-%d",
                            sessionToken, idx));
                }
                startActivity(intent);

                // Inside the anonymous Thread, this refers to the thread, so MainActivity.this is
                // named to share the monitor used by startVideoActivity.
                synchronized (MainActivity.this) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_last_remote_ip_addr", remoteAddr);
                    editor.apply();
                }
            }
        }.start();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onClick(View v) {
        // Validation runs before the connectivity check. A malformed address is therefore cleared
        // even when offline, while a valid one stays in the field when only the network is
        // missing.
        switch (v.getId()) {
            case R.id.submit:
            case R.id.submit_port:
            case R.id.submit_landscape:
                String remoteAddr = remoteAddrInput.getText().toString();
                if (!isValidIpAddress(remoteAddr)) {
                    Toast.makeText(this, "not a valid ip address", Toast.LENGTH_SHORT).show();
                    remoteAddrInput.setText("");
                    return;
                }
                if (!isNetworkConnected()) {
                    Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Plain submit keeps sensor rotation, submit_port forces portrait, and
                // submit_landscape lets the sensor choose either landscape side.
                int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (v.getId() == R.id.submit_port) {
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (v.getId() == R.id.submit_landscape){
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                startVideoActivity(remoteAddr, screenOrientation);
                break;
            case R.id.start_shared_camera_test:
                remoteAddr = remoteAddrInput.getText().toString();
                if (!isValidIpAddress(remoteAddr)) {
                    Toast.makeText(this, "not a valid ip address", Toast.LENGTH_SHORT).show();
                    remoteAddrInput.setText("");
                    return;
                }
                if (!isNetworkConnected()) {
                    Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                    return;
                }
                startSharedCameraTest(remoteAddr);
                break;
            case R.id.settings:
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                Log.w("MainActivity", "unknown click event");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        submitPortButton = findViewById(R.id.submit_port);
        submitPortButton.setOnClickListener(this);
        submitLandscapeButton = findViewById(R.id.submit_landscape);
        submitLandscapeButton.setOnClickListener(this);

        cameraTestButton = findViewById(R.id.start_shared_camera_test);
        cameraTestButton.setOnClickListener(this);

        remoteAddrInput = findViewById(R.id.remote_addr);
        localAddrView = findViewById(R.id.local_addr);

        settingsButton = findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the last launched address only into an empty field, and only if it still
        // validates.
        if (TextUtils.isEmpty(remoteAddrInput.getText())) {
            String lastAddr = preferences.getString("pref_last_remote_ip_addr", "");
            if (isValidIpAddress(lastAddr)) {
                remoteAddrInput.setText(lastAddr);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume because the device address can change while another screen is
        // shown.
        localAddrView.setText("local ip:" + getLocalIpAddress());
    }
}
