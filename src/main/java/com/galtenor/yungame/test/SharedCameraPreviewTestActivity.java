/*
 * A test screen that runs two remote sessions side by side, each drawn into its own SurfaceView,
 * with camera preview shared between them. Surface callbacks drive each session's life: the first
 * surfaceChanged for a slot creates its RemoteSessionController, later ones rebind the display,
 * and surfaceDestroyed only detaches video; onDestroy stops every session. The arrays
 * surfaceViews, sessions and muted are indexed by slot 0 or 1, and touches and button clicks go to
 * the session in the matching slot. Shared-preview camera errors reported through CameraProxy
 * become toasts, and camera-conflict toasts are throttled per session.
 */
package com.galtenor.yungame.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.R;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.token.TokenUtil;
import com.galtenor.yungame.utils.CustomScrollView;

import java.util.HashMap;
import java.util.Map;

public class SharedCameraPreviewTestActivity extends Activity
        implements SurfaceHolder.Callback, RemoteSessionController.SessionListener {
    private static final String TAG = "SharedCameraPreviewTestActivity";

    private SharedPreferences preferences;
    private boolean remoteRender = false;
    private int previewWidth;
    private int previewHeight;

    /**
     * Slot i of surfaceViews, sessions and muted all describe the same session; each array has
     * length 2, matching the two surfaces in the layout.
     */
    private SurfaceView[] surfaceViews;
    private RemoteSessionController[] sessions;
    private boolean[] muted;

    private boolean showConnectionStatus;
    private TextView statusView;

    private ImeInput imeInput;

    private boolean scrollEnabled = true;
    private CustomScrollView scrollView;
    private Button scrollToggle;

    private boolean highResolution = true;
    private Button zoomToggle;

    private String sessionToken;

    /**
     * Last camera-conflict toast time in milliseconds per session index, including -1 for an
     * unmatched session; the error callback locks this map and posts its toasts through
     * runOnUiThread, so it does not rely on running on the UI thread.
     */
    private final Map<Integer, Long> lastToastTimes = new HashMap<Integer, Long>();

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Registered before any view exists and cleared in onDestroy, so the proxy's callback
        // stops referring to this activity once it is gone.
        CameraProxy.getInstance(this).setSharedCallback(new CameraProxy.SharedPreviewCallback() {
            @Override
            public void onSharedPreviewError(final ZMCAPlayerController.Session session, int code,
                                             String reason, final Bundle extra) {
                Log.e(TAG, "shared preview camera error code=" + code + ", reason=" + reason);
                switch (code) {
                    // camera_id falls back to -1 when the extra lacks it; the message is built
                    // here and the toast is posted to the UI thread.
                    case 0: {
                        // can not start preview
                        final String message = "camera " + extra.getInt("camera_id", -1)
                                + " start preview failed in shared preview mode";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SharedCameraPreviewTestActivity.this,
                                        message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    case 1:
                        // camera disabled in shared preview mode was used in session X, we found
                        // there are at least two camera user for a camera, perhaps we can notify
                        // user to switch a camera.
                        int cameraId = extra.getInt("camera_id", -1);
                        // Is -1 when no slot holds this session, in which case all such errors
                        // share one throttle entry.
                        int sessionIndex = findSessionIndex(session);
                        boolean shouldToast = true;
                        // check if we need to show toast again, we will toast a hint if there the
                        // interval bigger than 3s.
                        synchronized (lastToastTimes) {
                            long now = System.currentTimeMillis();
                            if (!lastToastTimes.containsKey(sessionIndex)) {
                                lastToastTimes.put(sessionIndex, now);
                            } else {
                                Long last = lastToastTimes.get(sessionIndex);
                                if (last != null && now - last < 3000L) {
                                    shouldToast = false;
                                } else {
                                    lastToastTimes.put(sessionIndex, now);
                                }
                            }
                        }
                        if (!shouldToast) {
                            break;
                        }
                        final String message = "camera " + cameraId + " disabled in shared preview "
                                + "mode was used in session " + sessionIndex + ", please try to "
                                + "switch camera in this session";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SharedCameraPreviewTestActivity.this,
                                        message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;

                    default:
                        break;
                }
            }
        });
        setContentView(R.layout.activity_shared_camera_preview_test);
        surfaceViews = new SurfaceView[2];
        sessions = new RemoteSessionController[2];
        muted = new boolean[2];
        muted[0] = false;
        muted[1] = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int dpi = getResources().getDisplayMetrics().densityDpi;
        String initServerAddr = getIntent().getStringExtra("server_addr");
        int initServerPort = getIntent().getIntExtra("server_port", 12345);
        String initHomePackage = getIntent().getStringExtra("home_package");
        sessionToken = getIntent().getStringExtra("session_token");
        // Falls back to TokenUtil when the intent carries no token or an empty one.
        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = TokenUtil.getToken(this);
        }
        showConnectionStatus = preferences.getBoolean("pref_show_connection_status", true);
        remoteRender = preferences.getBoolean("pref_remote_render", false);
        // Thrown after the layout is set but before initViews, so no surface callbacks or
        // listeners are registered in remote-render mode.
        if (remoteRender) {
            throw new IllegalStateException("shared camera preview not supported in remote render " +
                    "mode");
        }
        initViews();
    }

    /**
     * Identity search over both slots; returns -1 when the holder belongs to neither current
     * surface.
     */
    private int findSurfaceIndex(SurfaceHolder holder) {
        for (int i = 0; i < surfaceViews.length; ++i) {
            if (surfaceViews[i].getHolder() == holder) {
                return i;
            }
        }
        return -1;
    }

    private int findSessionIndex(ZMCAPlayerController.Session session) {
        for (int i = 0; i < sessions.length; ++i) {
            // sessions[i] is null until its surface first reports a size, so such a slot is
            // skipped.
            if (sessions[i] != null && session == sessions[i].getSession()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null both when the view is not one of the surfaces and when its slot's session has
     * not been created yet.
     */
    private RemoteSessionController findSessionForView(View view) {
        for (int i = 0; i < surfaceViews.length; ++i) {
            if (surfaceViews[i] == view) {
                return sessions[i];
            }
        }
        return null;
    }

    /**
     * Runs from onCreate and again after each zoom switch; every call looks the views up in the
     * current layout and registers callbacks and listeners on them again, so it must follow
     * setContentView.
     */
    private void initViews() {
        surfaceViews[0] = (SurfaceView) findViewById(R.id.surface);
        surfaceViews[0].getHolder().addCallback(this);
        statusView = (TextView) findViewById(R.id.status);
        imeInput = (ImeInput) findViewById(R.id.ime_input);
        imeInput.setVisibility(View.INVISIBLE);
        View navBar = findViewById(R.id.nav_bar);
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
        scrollToggle = (Button) findViewById(R.id.scroll_toggle);
        scrollToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == scrollToggle) {
                    scrollEnabled = !scrollEnabled;
                    updateScrollToggle();
                }
            }
        });
        updateScrollToggle();

        zoomToggle = (Button) findViewById(R.id.zoom_toggle);
        // The label names the other mode: with highResolution true it reads "switch to 540".
        zoomToggle.setText("switch to " + (highResolution ? "540" : "720"));
        zoomToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == zoomToggle) {
                    highResolution = !highResolution;
                    // The sessions array survives this layout swap, so when the new surfaces
                    // report surfaceChanged they find the existing session in their slot and
                    // rebind it instead of creating another.
                    setContentView(highResolution ? R.layout.activity_shared_camera_preview_test
                            : R.layout.activity_shared_camera_preview_test_540p);
                    initViews();
                }
            }
        });

        surfaceViews[1] = (SurfaceView) findViewById(R.id.surface2);
        surfaceViews[1].getHolder().addCallback(this);

        // Read when initViews runs, before layout has sized the view; these values appear only in
        // the surfaceChanged log.
        previewWidth = surfaceViews[0].getWidth();
        previewHeight = surfaceViews[0].getHeight();

        surfaceViews[0].setOnTouchListener(touchListener);
        surfaceViews[1].setOnTouchListener(touchListener);

        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.btn_home).setOnClickListener(clickListener);
        findViewById(R.id.btn_mute).setOnClickListener(clickListener);
        findViewById(R.id.btn_back2).setOnClickListener(clickListener);
        findViewById(R.id.btn_home2).setOnClickListener(clickListener);
        findViewById(R.id.btn_mute2).setOnClickListener(clickListener);
        statusView.setVisibility(showConnectionStatus ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; its only button finishes the
     * activity.
     */
    private void showNetworkErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Network error")
                .setMessage("Problems in remote connection, please re-connect")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedCameraPreviewTestActivity.this.finish();
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    private void updateScrollToggle() {
        scrollToggle.setText(scrollEnabled ? "scroll enabled" : "scroll disabled");
        scrollView.setEnableScroll(scrollEnabled);
    }

    private final Handler handler = new Handler();
    /**
     * Reposts itself every 500 ms; started in onResume and removed in onPause, so it runs only
     * while the activity is resumed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
            handler.postDelayed(tick, 500);
        }
    };

    private void onTick() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CameraProxy.getInstance(this).setSharedCallback(null);
        // release all sessions
        if (sessions == null) {
            return;
        }
        for (int i = 0; i < sessions.length; ++i) {
            if (sessions[i] != null) {
                sessions[i].stop();
                // Clearing the slot makes later lookups treat it as having no session.
                sessions[i] = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    public void onSessionClosed(int errorCode, String errorMessage) {
        showNetworkErrorDialog();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, String.format("surface changed, %dx%d ==> %dx%d",
                previewWidth, previewHeight, width, height));
        int index = findSurfaceIndex(holder);
        // Throws when the holder matches neither current surface.
        if (index < 0 || index >= sessions.length) {
            throw new IllegalStateException("invalid session index:" + index);
        }
        // An existing session, after its surface was recreated or resized, only gets the new
        // surface and has video turned back on.
        if (sessions[index] != null) {
            // session exist
            sessions[index].updateDisplay(width, height, holder.getSurface(), null);
            sessions[index].setVideoStreamEnabled(true);
        } else {
            Bundle options = new Bundle();
            // Server address, port (default 12345) and home package are shared by both slots, but
            // each slot reads its own token extra, session_token0 or session_token1, rather than
            // the sessionToken field.
            options.putString("server_addr", getIntent().getStringExtra("server_addr"));
            options.putInt("server_port", getIntent().getIntExtra("server_port", 12345));
            options.putString("home_package", getIntent().getStringExtra("home_package"));
            options.putString("session_token",
                    getIntent().getStringExtra("session_token" + index));
            options.putBoolean("enable_video_output", true);
            options.putBoolean("enable_audio_output", true);
            // Carries the inverse of muted[index] for this slot at creation time.
            options.putBoolean("disable_audio_encode_on_start", !muted[index]);
            options.putBoolean("enable_shared_camera_preview", true);
            options.putBoolean("enable_monkey_test", false);
            // The slot index is handed to the session, and this activity is its SessionListener,
            // so a close of either session reaches onSessionClosed.
            sessions[index] = new RemoteSessionController(index, this, width, height,
                    holder.getSurface(), options, this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surface destroyed");
        int index = findSurfaceIndex(holder);
        if (index < 0 || index >= sessions.length) {
            throw new IllegalStateException("invalid session index:" + index);
        }
        // The session keeps running with no display and no video stream, so a later surfaceChanged
        // for this slot can reattach it.
        if (sessions[index] != null) {
            sessions[index].updateDisplay(0, 0, null, null);
            sessions[index].setVideoStreamEnabled(false);
        } else {
            Log.w(TAG, "no session exist for index:" + index);
        }
    }
    
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.i(TAG, "touch event:" + event.toString());
            // A copy is sent because the framework may recycle the original event once onTouch
            // returns.
            MotionEvent e = MotionEvent.obtain(event);
            RemoteSessionController session = findSessionForView(v);
            // Touching a surface before its first surfaceChanged throws, because that slot has no
            // session yet.
            if (session == null) {
                throw new IllegalStateException("no RemoteSession exist for touched SurfaceView");
            }
            session.sendMotionEvent(e);
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons whose ids end in 2 act on slot 1 and the others on slot 0; each key button
            // sends a DOWN then an UP. All branches dereference sessions[i] directly, so the
            // slot's session must already exist.
            int id = v.getId();
            if (id == R.id.btn_back) {
                sessions[0].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                sessions[0].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            } else if (id == R.id.btn_home) {
                sessions[0].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                sessions[0].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.btn_mute) {
                // muted is flipped first and the new value is what setAudioEncodeEnabled receives.
                muted[0] = !muted[0];
                sessions[0].setAudioEncodeEnabled(muted[0]);
            } else if (id == R.id.btn_back2) {
                sessions[1].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                sessions[1].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            } else if (id == R.id.btn_home2) {
                sessions[1].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                sessions[1].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.btn_mute2) {
                muted[1] = !muted[1];
                sessions[1].setAudioEncodeEnabled(muted[1]);
            } else {
                Log.w(TAG, "unknown click");
            }
        }
    };
}
