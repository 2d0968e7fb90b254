/*
 * Edits the app's default shared preferences for the streaming client. Each switch writes its
 * boolean key the moment it is toggled, while the text fields are written together only when the
 * save button runs saveSettings. onCreate binds every view and registers this activity as the
 * switch and button listener, and onResume then calls loadSettings to fill the widgets from stored
 * values or defaults. The H.265 switch is the only control kept in PrefsStore rather than in the
 * shared preferences. Values stored here are read elsewhere, for example pref_home_package by
 * MainActivity when it launches the stream.
 */
package com.galtenor.yungame.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.galtenor.yungame.R;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Shown checked only when pref_home_package holds one fixed package name; toggling it writes
     * that name or an empty string.
     */
    private Switch homePackageSwitch;
    private Switch mockLocationSwitch;
    private Switch fixedTokenSwitch;
    private Switch showConnectionStatusSwitch;
    private Switch remoteRenderSwitch;
    private Switch remoteImeSwitch;
    private Switch remoteNetProxySwitch;
    private Switch transportUdpSwitch;
    private Switch destroyDockerSwitch;
    private Switch uiAutomationSwitch;
    private Switch cbrModeSwitch;
    private Switch audioOpusSwitch;
    private Switch autoModeSwitch;
    private Switch newUserModeSwitch;
    private Switch h265Switch;
    private Switch debugRoomSwitch;
    private Switch kcpNackModeSwitch;
    private Switch kcpRsFecSwitch;
    private Switch kcpPaceSendSwitch;
    private Switch kcpJitterBufferSwitch;
    private Switch packetLossQosSwitch;
    private Switch lowDelayModeSwitch;
    private Switch forceDisableDataCacheSwitch;
    private Switch forceDisableGlBufferCacheSwitch;
    private Switch useInnerNetworkSwitch;
    private Switch fixIpPortSwitch;
    private Switch landscapeEncodingSwitch;
    private Switch encoding1080pSwitch;
    /**
     * Mandatory on save; the text must parse to a whole number from 0 to 200.
     */
    private EditText kcpJitterBufferDelayInput;
    /**
     * Mandatory on save; the value must be 0, 90, 180 or 270.
     */
    private EditText cameraRotationInput;
    private Button saveButton;
    private EditText customRtmpAddrInput;
    private EditText bitrateInput;
    private EditText iFrameInput;
    private EditText packageNameInput;
    private EditText yunPackageNameInput;
    private EditText fpsInput;
    private EditText debugIpInput;
    private EditText serverIpInput;
    private EditText serverPortInput;
    private EditText chidInput;
    private EditText cloudIdInput;
    private EditText oldUserNumberInput;
    private EditText releaseTimeInput;
    private EditText uuidInput;
    /**
     * The same default SharedPreferences store that MainActivity uses; it is assigned in onCreate
     * before any widget or listener is bound.
     */
    private SharedPreferences preferences;

    /**
     * Validates the text fields and puts them into one editor that is applied only at the very
     * end. Any early return or thrown exception therefore discards every value put so far in this
     * call. Camera orientation is checked first. Each optional field is then put only when
     * non-empty, so a blank field leaves its stored value unchanged. The jitter-buffer delay is
     * checked last and is mandatory. Integer.parseInt on bitrate, I-frame, fps, port, chid, cloud,
     * old-user-number or release-time text throws NumberFormatException out of this method, and
     * onClick catches it.
     */
    private void saveSettings() {
        String strCameraRotation = cameraRotationInput.getText().toString();
        if (TextUtils.isEmpty(strCameraRotation)) {
            Toast.makeText(this, "input camera orientation", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // -1 marks unparsable text, so "abc" falls into the same rejection as an out-of-range
            // value such as 45.
            int cameraOrientation = -1;
            try {
                cameraOrientation = Integer.parseInt(strCameraRotation);
            } catch (NumberFormatException nfe) {

            }
            if (cameraOrientation != 0 && cameraOrientation != 90 && cameraOrientation != 180 && cameraOrientation != 270) {
                Toast.makeText(this, "camera orientation must be 0/90/180/270", Toast.LENGTH_SHORT).show();
                cameraRotationInput.setText("");
                return;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pref_camera_orientation", cameraOrientation);
            // A blank field keeps the previously stored address instead of clearing it.
            if (!TextUtils.isEmpty(customRtmpAddrInput.getText())) {
                editor.putString("pref_custom_rtmp_server_addr", customRtmpAddrInput.getText().toString());
            }
            String strTemp = bitrateInput.getText().toString();
            if (!strTemp.isEmpty()) {
                // The value is stored as a plain int. Text such as "3e6", or a number beyond the
                // int range, throws before anything is applied.
                editor.putInt("pref_bitrate", Integer.parseInt(strTemp));
            }
            strTemp = iFrameInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putInt("pref_video_i_frame", Integer.parseInt(strTemp));
            }
            strTemp = packageNameInput.getText().toString();
            // Package names are stored exactly as typed, with no format check.
            if (!strTemp.isEmpty()) {
                editor.putString("pref_package_name", strTemp);
            }
            strTemp = yunPackageNameInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putString("pref_yun_package_name", strTemp);
            }
            strTemp = fpsInput.getText().toString();
            if (!strTemp.isEmpty()) {
                // Clamps to 20..60 and writes the clamped value back into the field. For example,
                // 15 is saved as 20 and 75 as 60; the value is still saved, and the toast only
                // warns.
                int fps = Integer.parseInt(strTemp);
                if (fps < 20) {
                    fps = 20;
                    fpsInput.setText(String.valueOf(fps));
                    Toast.makeText(this, "fps 不得小于20", Toast.LENGTH_SHORT).show();
                } else if (fps > 60) {
                    fps = 60;
                    fpsInput.setText(String.valueOf(fps));
                    Toast.makeText(this, "fps 不得大于60", Toast.LENGTH_SHORT).show();
                }
                editor.putInt("pref_video_fps", fps);
            }
            strTemp = serverIpInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putString("pref_server_ip", strTemp);
            }
            strTemp = serverPortInput.getText().toString();
            if (!strTemp.isEmpty()) {
                // Only parseability is enforced here; the port number has no range check.
                editor.putInt("pref_server_port", Integer.parseInt(strTemp));
            }
            strTemp = chidInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putInt("pref_chid", Integer.parseInt(strTemp));
            }
            strTemp = cloudIdInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putInt("pref_cloud", Integer.parseInt(strTemp));
            }
            strTemp = oldUserNumberInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putInt("pref_old_user_number", Integer.parseInt(strTemp));
            }
            strTemp = releaseTimeInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putInt("pref_release_time", Integer.parseInt(strTemp));
            }
            strTemp = debugIpInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putString("pref_debug_ip", strTemp);
            }
            strTemp = uuidInput.getText().toString();
            if (!strTemp.isEmpty()) {
                editor.putString("pref_uuid", strTemp);
            }

            // Checked after all the other puts, so a missing or bad delay throws away the
            // orientation and every field above, even though they passed their own checks.
            String kcpJitterBufferDelay = kcpJitterBufferDelayInput.getText().toString();
            if (TextUtils.isEmpty(kcpJitterBufferDelay)) {
                Toast.makeText(this, "input video stream kcp jitter buffer max delay in ms", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // -1 marks unparsable text, so it fails the 0..200 range test below.
                int delayMs = -1;
                try {
                    delayMs = Integer.parseInt(kcpJitterBufferDelay);
                } catch (NumberFormatException nfe) {

                }
                // Example: "250" is rejected and the field is cleared, while "0" and "200" are
                // both accepted.
                if (delayMs < 0 || delayMs > 200) {
                    Toast.makeText(this, "video stream kcp jitter buffer max delay must between 0-200 ms", Toast.LENGTH_SHORT).show();
                    kcpJitterBufferDelayInput.setText("");
                    return;
                }
                editor.putInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", delayMs);
            }

            // Reached only when every check has passed; apply writes the editor in the background.
            editor.apply();
        }
        // Shown only on the full success path, because every failure returns or throws before this
        // line.
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the stored values into every widget and supplies a default for each key never
     * written. onCreate has already attached the listener, so a setChecked that changes a switch's
     * state also runs onCheckedChanged. That writes the same value straight back, so opening the
     * screen can store switch defaults for keys that were absent.
     */
    private void loadSettings() {
        // The switch is checked only when the stored string equals one fixed package name. Any
        // other value, including a different non-empty package, leaves it unchecked.
        String homePackage = preferences.getString("pref_home_package", "");
        homePackageSwitch.setChecked(homePackage.equals("com.tencent.mm"));
        // Boolean defaults sit inline at each read. Several of them, such as connection status,
        // remote IME, UDP transport and the KCP options, start enabled on a fresh install.
        mockLocationSwitch.setChecked(preferences.getBoolean("pref_mock_location",
                false));
        fixedTokenSwitch.setChecked(preferences.getBoolean("pref_fixed_token",
                false));
        showConnectionStatusSwitch.setChecked(preferences.getBoolean("pref_show_connection_status",
                true));
        cameraRotationInput.setText(Integer.toString(preferences.getInt("pref_camera_orientation",
                0)));
        remoteRenderSwitch.setChecked(preferences.getBoolean("pref_remote_render",
                false));
        remoteImeSwitch.setChecked(preferences.getBoolean("pref_remote_ime",
                true));
        remoteNetProxySwitch.setChecked(preferences.getBoolean("pref_remote_net_proxy",
                false));
        transportUdpSwitch.setChecked(preferences.getBoolean("pref_transport_type_udp",
                true));
        destroyDockerSwitch.setChecked(preferences.getBoolean("pref_destroy_docker_immediately",
                false));
        uiAutomationSwitch.setChecked(preferences.getBoolean("pref_enable_ui_automation",
                false));
        cbrModeSwitch.setChecked(preferences.getBoolean("pref_video_cbr_mode",
                true));
        // Text defaults such as this address, and the numeric defaults below, are only shown. They
        // reach preferences only if the user presses save.
        customRtmpAddrInput.setText(preferences.getString("pref_custom_rtmp_server_addr",
                "rtmp://10.0.0.95:1935/mystream/1"));
        forceDisableDataCacheSwitch.setChecked(preferences.getBoolean("pref_force_disable_data_cache",
                false));
        forceDisableGlBufferCacheSwitch.setChecked(preferences.getBoolean("pref_force_disable_gl_buffer_data_cache",
                false));
        bitrateInput.setText(String.valueOf(preferences.getInt("pref_bitrate",
                3000000)));
        // Both package-name fields fall back to this app's own package name.
        packageNameInput.setText(preferences.getString("pref_package_name",
                getPackageName()));
        yunPackageNameInput.setText(preferences.getString("pref_yun_package_name",
                getPackageName()));
        iFrameInput.setText(String.valueOf(preferences.getInt("pref_video_i_frame",
                3000)));
        useInnerNetworkSwitch.setChecked(preferences.getBoolean("pref_use_inner_network",
                false));
        fpsInput.setText(String.valueOf(preferences.getInt("pref_video_fps",
                30)));
        fixIpPortSwitch.setChecked(preferences.getBoolean("pref_fix_ip_port",
                false));
        serverIpInput.setText(preferences.getString("pref_server_ip",
                "10.0.0.61"));
        // Server IP and port are shown as text fields, independent of the fix-ip-port switch
        // stored just above.
        serverPortInput.setText(String.valueOf(preferences.getInt("pref_server_port",
                20485)));
        // 主渠道号
        chidInput.setText(String.valueOf(preferences.getInt("pref_chid",
                SdkUtils.getMainChIdPref(getApplicationContext()))));
        // 默认云服务器ID
        cloudIdInput.setText(String.valueOf(preferences.getInt("pref_cloud",
                SdkUtils.getLbCloudIdPref(getApplicationContext()))));
        // 是否使用audioopus
        audioOpusSwitch.setChecked(preferences.getBoolean("pref_audio_opus_mode",
                true));
        newUserModeSwitch.setChecked(preferences.getBoolean("pref_new_user_mode",
                false));

        autoModeSwitch.setChecked(preferences.getBoolean("pref_auto_test_mode",
                false));

        debugRoomSwitch.setChecked(preferences.getBoolean("pref_debug_room",
                false));

        // H.265 is stored through PrefsStore as an int, 1 or 0, and not in the default preferences.
        // Default 1 means the switch starts enabled.
        int enableH265 = PrefsStore.getInt(getApplicationContext(), "hardware_support_h265", 1);
        h265Switch.setChecked(enableH265 == 1);

        // Defaults are 1000 for the old-user number and 3600 * 2 = 7200 for the release time.
        oldUserNumberInput.setText(String.valueOf(preferences.getInt("pref_old_user_number",
                1000)));
        releaseTimeInput.setText(String.valueOf(preferences.getInt("pref_release_time",
                3600 * 2)));

        debugIpInput.setText(preferences.getString("pref_debug_ip", ""));
        uuidInput.setText(preferences.getString("pref_uuid", ""));

        kcpNackModeSwitch.setChecked(preferences.getBoolean("pref_video_stream_kcp_nack_mode",
                true));
        kcpRsFecSwitch.setChecked(preferences.getBoolean("pref_video_stream_kcp_rs_fec",
                true));
        kcpPaceSendSwitch.setChecked(preferences.getBoolean("pref_video_stream_kcp_pace_send_mode",
                false));
        kcpJitterBufferSwitch.setChecked(preferences.getBoolean("pref_video_stream_kcp_enable_jitter_buffer",
                true));
        // The default delay of 30 lies inside the 0..200 range that saveSettings enforces.
        kcpJitterBufferDelayInput.setText(Integer.toString(preferences.getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms",
                30)));
        packetLossQosSwitch.setChecked(preferences.getBoolean("pref_enable_kcp_packet_loss_based_qos",
                true));
        lowDelayModeSwitch.setChecked(preferences.getBoolean("pref_enable_low_delay_mode",
                true));
        landscapeEncodingSwitch.setChecked(preferences.getBoolean("pref_enable_landscape_encoding",
                true));
        encoding1080pSwitch.setChecked(preferences.getBoolean("pref_enable_1080p_encoding",
                false));
    }

    /**
     * The text inputs get no listener because only saveSettings reads them. Every switch gets this
     * activity as its checked-change listener, and the save button gets it as its click listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Fetched before any widget is bound, because both listeners and loadSettings use it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        homePackageSwitch = findViewById(R.id.home_package_mm_switch);
        homePackageSwitch.setOnCheckedChangeListener(this);
        mockLocationSwitch = findViewById(R.id.mock_location_switch);
        mockLocationSwitch.setOnCheckedChangeListener(this);
        fixedTokenSwitch = findViewById(R.id.fixed_token_switch);
        fixedTokenSwitch.setOnCheckedChangeListener(this);
        showConnectionStatusSwitch = findViewById(R.id.show_connection_status_switch);
        showConnectionStatusSwitch.setOnCheckedChangeListener(this);
        cameraRotationInput = findViewById(R.id.camera_rotation);
        saveButton = findViewById(R.id.settings_save);
        saveButton.setOnClickListener(this);
        remoteRenderSwitch = findViewById(R.id.remote_render_switch);
        remoteRenderSwitch.setOnCheckedChangeListener(this);
        remoteImeSwitch = findViewById(R.id.remote_ime_switch);
        remoteImeSwitch.setOnCheckedChangeListener(this);
        remoteNetProxySwitch = findViewById(R.id.remote_net_proxy_switch);
        remoteNetProxySwitch.setOnCheckedChangeListener(this);
        transportUdpSwitch = findViewById(R.id.transport_udp_switch);
        transportUdpSwitch.setOnCheckedChangeListener(this);
        destroyDockerSwitch = findViewById(R.id.destroy_docker_immediately_switch);
        destroyDockerSwitch.setOnCheckedChangeListener(this);
        uiAutomationSwitch = findViewById(R.id.enable_ui_automation_switch);
        uiAutomationSwitch.setOnCheckedChangeListener(this);
        cbrModeSwitch = findViewById(R.id.video_cbr_mode_switch);
        cbrModeSwitch.setOnCheckedChangeListener(this);
        audioOpusSwitch = findViewById(R.id.audio_opus_mode_switch);
        audioOpusSwitch.setOnCheckedChangeListener(this);
        autoModeSwitch = findViewById(R.id.auto_mode_switch);
        autoModeSwitch.setOnCheckedChangeListener(this);
        newUserModeSwitch = findViewById(R.id.new_user_mode_switch);
        newUserModeSwitch.setOnCheckedChangeListener(this);
        debugRoomSwitch = findViewById(R.id.switch_debug_room);
        debugRoomSwitch.setOnCheckedChangeListener(this);

        h265Switch = findViewById(R.id.switch_enable_h265);
        h265Switch.setOnCheckedChangeListener(this);

        debugIpInput = findViewById(R.id.input_debug_ip);
        kcpNackModeSwitch = findViewById(R.id.video_stream_kcp_nack_mode_switch);
        kcpNackModeSwitch.setOnCheckedChangeListener(this);
        kcpRsFecSwitch = findViewById(R.id.video_stream_kcp_rs_fec_switch);
        kcpRsFecSwitch.setOnCheckedChangeListener(this);
        kcpPaceSendSwitch = findViewById(R.id.video_stream_kcp_pace_send_mode_switch);
        kcpPaceSendSwitch.setOnCheckedChangeListener(this);
        kcpJitterBufferSwitch = findViewById(R.id.video_stream_kcp_enable_jitter_buffer_switch);
        kcpJitterBufferSwitch.setOnCheckedChangeListener(this);
        kcpJitterBufferDelayInput = findViewById(R.id.video_stream_kcp_jitter_buffer_max_delay_ms);
        packetLossQosSwitch = findViewById(R.id.enable_kcp_packet_loss_based_qos_switch);
        packetLossQosSwitch.setOnCheckedChangeListener(this);
        lowDelayModeSwitch = findViewById(R.id.enable_low_delay_mode_switch);
        lowDelayModeSwitch.setOnCheckedChangeListener(this);
        customRtmpAddrInput = findViewById(R.id.custom_rtmp_server_addr);
        forceDisableDataCacheSwitch = findViewById(R.id.force_disable_data_cache_switch);
        forceDisableDataCacheSwitch.setOnCheckedChangeListener(this);
        forceDisableGlBufferCacheSwitch = findViewById(R.id.force_disable_gl_buffer_data_cache_switch);
        forceDisableGlBufferCacheSwitch.setOnCheckedChangeListener(this);
        useInnerNetworkSwitch = findViewById(R.id.use_inner_network_switch);
        useInnerNetworkSwitch.setOnCheckedChangeListener(this);
        bitrateInput = findViewById(R.id.input_bitrate);
        iFrameInput = findViewById(R.id.input_video_iframe);

        packageNameInput = findViewById(R.id.input_package_name);
        yunPackageNameInput = findViewById(R.id.input_yun_package_name);

        fpsInput = findViewById(R.id.input_video_fps);
        fixIpPortSwitch = findViewById(R.id.fixed_ip_and_port);
        fixIpPortSwitch.setOnCheckedChangeListener(this);
        serverIpInput = findViewById(R.id.input_server_ip);
        serverPortInput = findViewById(R.id.input_server_port);
        chidInput = findViewById(R.id.input_chid);
        cloudIdInput = findViewById(R.id.input_cloud_id);
        oldUserNumberInput = findViewById(R.id.input_old_user_number);
        releaseTimeInput = findViewById(R.id.input_yun_game_release_time);
        uuidInput = findViewById(R.id.input_uuid);
        landscapeEncodingSwitch = findViewById(R.id.enable_landscape_encoding);
        landscapeEncodingSwitch.setOnCheckedChangeListener(this);

        encoding1080pSwitch = findViewById(R.id.enable_1080p_encoding);
        encoding1080pSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the widgets match the stored values each time the screen
        // returns. Any unsaved text edits are overwritten.
        loadSettings();
    }

    /**
     * Matches the toggled view by identity and writes its key through a fresh editor. The final
     * else returns for any other view, which also keeps editor definitely assigned before the
     * shared apply call.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        SharedPreferences.Editor editor;

        if (view == homePackageSwitch) {
            // Turning the switch off stores an empty string rather than removing the key.
            // MainActivity's getString then returns that empty string instead of its own fallback
            // package.
            String homePackage = isChecked ? "com.tencent.mm" : "";
            editor = preferences.edit();
            editor.putString("pref_home_package", homePackage);
        } else if (view == mockLocationSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_mock_location", isChecked);
        } else if (view == fixedTokenSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_fixed_token", isChecked);
        } else if (view == showConnectionStatusSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_show_connection_status", isChecked);
        } else if (view == remoteRenderSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_remote_render", isChecked);
        } else if (view == remoteImeSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_remote_ime", isChecked);
        } else if (view == remoteNetProxySwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_remote_net_proxy", isChecked);
        } else if (view == transportUdpSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_transport_type_udp", isChecked);
        } else if (view == destroyDockerSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_destroy_docker_immediately", isChecked);
        } else if (view == uiAutomationSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_enable_ui_automation", isChecked);
        } else if (view == cbrModeSwitch){
            editor = preferences.edit();
            editor.putBoolean("pref_video_cbr_mode", isChecked);
        } else if (view == forceDisableDataCacheSwitch){
            editor = preferences.edit();
            editor.putBoolean("pref_force_disable_data_cache", isChecked);
        } else if (view == forceDisableGlBufferCacheSwitch){
            editor = preferences.edit();
            editor.putBoolean("pref_force_disable_gl_buffer_data_cache", isChecked);
        } else if (view == useInnerNetworkSwitch){
            editor = preferences.edit();
            editor.putBoolean("pref_use_inner_network", isChecked);
        } else if (view == fixIpPortSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_fix_ip_port", isChecked);
        } else if (view == audioOpusSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_audio_opus_mode", isChecked);
        } else if (view == autoModeSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_auto_test_mode", isChecked);
        } else if (view == newUserModeSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_new_user_mode", isChecked);
        } else if (view == debugRoomSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_debug_room", isChecked);
        } else if (view == h265Switch) {
            // H.265 is written to PrefsStore as 1 or 0 and returns early, because this branch
            // creates no editor to apply.
            PrefsStore.put(getApplicationContext(), "hardware_support_h265", isChecked ? 1 : 0);
            return;
        } else if (view == kcpNackModeSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_video_stream_kcp_nack_mode", isChecked);
        } else if (view == kcpRsFecSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_video_stream_kcp_rs_fec", isChecked);
        } else if (view == kcpPaceSendSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_video_stream_kcp_pace_send_mode", isChecked);
        } else if (view == kcpJitterBufferSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_video_stream_kcp_enable_jitter_buffer", isChecked);
        } else if (view == packetLossQosSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_enable_kcp_packet_loss_based_qos", isChecked);
        } else if (view == lowDelayModeSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_enable_low_delay_mode", isChecked);
        } else if (view == forceDisableDataCacheSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_force_disable_data_cache", isChecked);
        } else if (view == forceDisableGlBufferCacheSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_force_disable_gl_buffer_data_cache", isChecked);
        } else if (view == landscapeEncodingSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_enable_landscape_encoding", isChecked);
        } else if (view == encoding1080pSwitch) {
            editor = preferences.edit();
            editor.putBoolean("pref_enable_1080p_encoding", isChecked);
        } else {
            return;
        }

        editor.apply();
    }

    @Override
    public void onClick(View v) {
        // Only the save button is handled. A NumberFormatException from any parseInt inside
        // saveSettings becomes a toast, and since apply had not yet run, nothing from that attempt
        // is stored.
        switch (v.getId()) {
            case R.id.settings_save:
                try {
                    saveSettings();
                } catch (NumberFormatException nfe) {
                    Toast.makeText(this, "invalid number", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
