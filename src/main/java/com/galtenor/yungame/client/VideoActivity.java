/*
 * Runs a full-screen client for a remote Android session. It opens a session to a server,
 * reporting the display size, density, sensors, cameras and supported codecs. The picture is then
 * drawn in one of two ways: the session renders onto the surface itself, or the activity decodes
 * the video locally, from raw frames or from stream URLs played by IjkMediaPlayer. Local touches,
 * keys, IME text, clipboard, sensors, location, microphone audio and camera frames go to the
 * session. Session callbacks drive decoders, encoders, notifications, the clipboard, activity
 * launches and document downloads. surfaceChanged starts the connection and destroyConnection2
 * tears it down, guarded by a sequence number; a main-thread Handler runs the periodic tasks
 * between onResume and onPause.
 */
package com.galtenor.yungame.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;
import com.galtenor.yungame.R;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.token.TokenUtil;
import com.galtenor.yungame.utils.InputPopupWindow;
import com.galtenor.yungame.utils.SystemUiHelper;
import com.galtenor.yungame.weiduan.beans.game.RemoteVideoDecoderOp;
import com.galtenor.yungame.weiduan.beans.game.RemoteVideoEncoderOp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Ties the connection's lifetime to the SurfaceView through the surface callbacks and receives
 * every remote operation through the session callback interface. It also listens to the input
 * popup window for keyboard height and rotation changes, and to the system clipboard.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback,
        Session.Callback, InputPopupWindow.KeyboardSizeListener, InputPopupWindow.RotationListener,
        ClipboardManager.OnPrimaryClipChangedListener
{
    private final static String LOG_TAG = VideoActivity.class.getSimpleName();
    /**
     * Notification channel used by newNotificationBuilder on API 26 and later for notifications
     * forwarded from remote packages.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "remote_app_notifications";

    static {
        // Runs in the static initializer, so the native player libraries are loaded before any
        // IjkMediaPlayer in this class is constructed.
        IjkMediaPlayer.loadLibrariesOnce(null);
    }

    private SharedPreferences mPrefs;
    private SurfaceView mSurface;
    private IjkMediaPlayer mPlayer = null;
    private IjkMediaPlayer mAudioPlayer = null;
    private AudioCodec mAudioDecoder = null;
    private TextView mStatus;
    private View mNavBarView;
    /**
     * Surface.ROTATION_* value from 0 to 3. Odd values mean a sideways display, so surfaceChanged
     * and onKeyboardHeightChanged treat width and height as swapped, and sendTouchEvent remaps the
     * touch axes.
     */
    private int mDisplayRotation;
    private int mDisplayDpi;
    private int mScreenOrientation; // -1:auto, SCREEN_ORIENTATION_*
    /**
     * Session display size in the remote's unrotated frame: surfaceChanged swaps the surface
     * dimensions when the rotation is odd. sendTouchEvent divides touch coordinates by these
     * values to normalize them.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private String mServerAddr;
    private int mServerPort;
    private String mSessionToken;
    private int mBaseBitrate;
    /**
     * True from the start of initConnection until destroyConnection2 finishes. It makes repeated
     * teardowns no-ops, and frame and error callbacks that arrive afterwards are ignored.
     */
    private boolean mHasSession = false;
    /**
     * Incremented once per initConnection. destroyConnection2 ignores any call whose seq differs,
     * so a teardown meant for an earlier session cannot end a newer one.
     */
    private int mSessionSeq = 0;
    private Session mSession = null;
    /**
     * Latest echo round-trip time reported through onEchoDelay, in milliseconds. updateStatsText
     * displays it.
     */
    private int mRttMs = 0;
    /**
     * Cumulative byte counters from the previous stats tick. updateStatsText subtracts them from
     * the current totals to get per-interval bitrates.
     */
    private long mLastRxBytes = 0;
    private long mLastRxUncompressedBytes = 0;
    private long mLastRxGlDataBytes0 = 0;
    private long mLastRxGlDataBytes1 = 0;
    private long mLastRxGlDataBytes2 = 0;
    private long mLastTxBytes = 0;
    private VideoDecoder2 mRawVideoDecoder = null;
    private HandlerThread mIoThread = null;
    private final Object mSessionLock = new Object();
    private AudioEncoder mAudioRecord;
    /**
     * Fraction of packets lost, as computed in onRxPktStatsUpdate. It is shown only after the
     * first such update sets mHasRxPktStatsUpdate.
     */
    private float mLossRate = 0;
    private int mRtt2 = 0;
    private boolean mHasRxPktStatsUpdate = false;
    private long mConnectTime = 0;
    private long mLastStatsTime = 0;
    private String mLastClipData = null;
    /**
     * Remote-side decoders keyed by the decoder id the session chooses. Every access synchronizes
     * on the map itself, because callbacks and destroyConnection2 both change it.
     */
    private final Map<Integer, RemoteDecoderBase> mRdf = new HashMap<>();
    /**
     * Frames that arrived for a decoder id before its decoder existed, kept in arrival order. The
     * next VideoFrame for that id drains the list into the decoder ahead of the new frame.
     */
    private final Map<Integer, List<VideoFrameData>> mPendingVideoFrames = new HashMap<>();
    /**
     * Bitrates the quality button cycles through, in bits per second. The index starts at 0, so
     * the first press selects 2,000,000.
     */
    private final int[] mBitrateOptions = {1000000, 2000000, 3000000};
    private int mBitrateIndex = 0;
    /**
     * Remote-side encoders keyed by encoder id. Lookups and changes synchronize on the map.
     */
    private final Map<Integer, RemoteVideoEncoder> mRve = new HashMap<>();
    private CameraProxy mCameraProxy;
    private boolean mShowConnectionStatus;
    /**
     * Read once in onCreate. When true, the session draws onto the surface itself; when false,
     * video is decoded locally by VideoDecoder2 or by the IjkMediaPlayer instances.
     */
    private boolean mRemoteRender = false;
    private String mHomePackage;
    private SensorManager mSensorManager;
    private List<Sensor> mSensors;
    /**
     * Sampling settings keyed by the 1-based sensor handle. This numbering matches indexOfSensor
     * and the SensorInfo ids sent in createSession2.
     */
    private HashMap<Integer, SensorConfig> mSensorConfigs = new HashMap<Integer, SensorConfig>();
    private LocationManager mLocationManager;
    /**
     * Taken from the pref_mock_location pref. When set, real location fixes only seed
     * mMockLocationDelegate, and the synthetic fixes it produces are what the session receives.
     */
    private boolean mMockLocation = false;
    private LocationMocker mMockLocationDelegate = null;
    /**
     * Document downloads in progress, keyed by the remote doc session id. Access is guarded by
     * synchronizing on this map.
     */
    private final HashMap<Integer, DocViewSession> mDocViewSessions = new HashMap<Integer, DocViewSession>();
    /**
     * Makes the docs directory be cleared only once per activity instance, when the first document
     * download starts.
     */
    private boolean mDocViewsDirCleared = false;
    /**
     * Doc session id whose viewer has been launched, or -1 for none. onResume or the next finished
     * download ends that session.
     */
    private int mPendingFinishDocViewSessionHandle = -1;
    private InputPopupWindow mDispatcher;
    private InputMethodManager mImm;
    private ImeInput mIme;
    /**
     * Last keyboard height sent, so unchanged heights are not resent. onImeShowOp resets it to 0
     * when hiding, so the next show always reports a height.
     */
    private int mLastKeyboardHeight;
    private ClipboardManager mClipboardManager;
    /**
     * Created with the looper of the thread that constructs the activity. All periodic runnables
     * and posted UI work run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Refreshes the status overlay every 500 ms. onResume posts it and onPause removes it.
     */
    private final Runnable mStatsUpdater = new Runnable() {
        @Override
        public void run() {
            updateStatsText();
            mHandler.postDelayed(mStatsUpdater, 500);
        }
    };
    /**
     * Sends one synthetic fix per second while mock mode is on and a delegate exists. Otherwise it
     * returns without rescheduling, so code that creates a delegate must post it again, as
     * onLocationUpdateOp and mLocationListener do.
     */
    private final Runnable mMockLocationR = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "mMockLocationR run");
            if (!mMockLocation || mMockLocationDelegate == null) {
                return;
            }
            Location loc = mMockLocationDelegate.nextLocation();
            sendLocationEvent(loc);
            mHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Once a second, reports to the session how many video frames have been produced locally. The
     * raw decoder's count is used in preference to the player's frame sequence; with neither
     * present nothing is sent, but the task still reschedules itself.
     */
    private final Runnable mQosR = new Runnable() {
        @Override
        public void run() {
            if (mSession != null) {
                if (mRawVideoDecoder != null) {
                    mSession.sendQosEvent(mRawVideoDecoder.getFrameCount(), 0, 0);
                } else if (mPlayer != null) {
                    mSession.sendQosEvent(mPlayer.getCurrentVideoFrameSeq(), 0, 0);
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private ProgressDialog mProgressDialog = null;
    /**
     * Scale for the download progress dialog. mDocProgress is a percentage of this maximum, and
     * reaching the maximum is the signal that closes the dialog.
     */
    private int mMaxProgress = 100;
    private int mDocProgress = 0;
    /**
     * Polls mDocProgress every 500 ms, showing and updating the dialog until the value reaches
     * mMaxProgress, then dismisses it and stops. Error paths set mDocProgress to mMaxProgress so
     * the dialog closes on the next tick.
     */
    private Runnable mProgressR = new Runnable() {
        @Override
        public void run() {
            if (mDocProgress >= mMaxProgress) {
                getProgressDialog().dismiss();
                return;
            }
            getProgressDialog().show();
            getProgressDialog().setProgress(mDocProgress);
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Maps the masked action to the one-letter code the session expects. 'd' and 'u' are for the
     * first and last pointer, 'e' and 'v' for additional pointers, 'm' for move and 'c' for
     * cancel. Any other action, such as hover, becomes the char 0.
     */
    private char toActionChar(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // first one trigger
                return 'd';
            case MotionEvent.ACTION_UP: // last one trigger
                return 'u';
            case MotionEvent.ACTION_CANCEL:
                return 'c';
            case MotionEvent.ACTION_MOVE:
                return 'm';
            case MotionEvent.ACTION_POINTER_DOWN: // none-first one trigger
                return 'e';
            case MotionEvent.ACTION_POINTER_UP:
                return 'v';
        }
        return 0;
    }

    /**
     * Returns the sensor's 1-based position in mSensors, compared by identity, which is the same
     * numbering given to SensorInfo.build. An unknown sensor or a missing list gives -1.
     */
    private int indexOfSensor(Sensor s) {
        if (mSensors != null) {
            for (int i=0; i<mSensors.size(); i++) {
                if (mSensors.get(i) == s) {
                    return i+1;
                }
            }
        }
        return -1;
    }

    /**
     * With remote rendering, the session display is updated in place, followed by a down/up pair
     * for key code 501. If mSession is null at that moment, mDisplayRotation stays unchanged. With
     * local decoding the activity is recreated, so onCreate reads the new rotation and the
     * connection is rebuilt at the new size.
     */
    @Override
    public void onRotationChanged(int rotation) {
        if (mDisplayRotation == rotation) {
            return;
        }
        if (mRemoteRender) {
            if (mSession != null) {
                mDisplayRotation = rotation;
                mSession.updateDisplay(mSurface.getHolder().getSurface(), mDisplayRotation, 0);
                sendKeyEvent(KeyEvent.ACTION_DOWN, 501);
                sendKeyEvent(KeyEvent.ACTION_UP, 501);
            }
        } else if (rotation != mDisplayRotation) {
            recreate();
        }
    }

    /**
     * Builds a file name that no active doc session uses. An empty name becomes
     * "remote-<seq>-<handle>". Each clash appends "-" and the retry count to the name that already
     * clashed: "a.pdf" taken gives "a.pdf-1", and if that is taken too the next pass gives
     * "a.pdf-1-2".
     */
    private String uniqueDocFileName(String fileName, int sessionSeq, int docHandle) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = "remote-" + Integer.toString(sessionSeq) + "-" + Integer.toString(docHandle);
        }
        String uniqueFileName = fileName;
        boolean fileConflict = true;
        int retryCount = 1;
        while (fileConflict) {
            boolean foundConflict = false;
            for (Map.Entry<Integer, DocViewSession> entry : mDocViewSessions.entrySet()) {
                DocViewSession session = entry.getValue();
                if (session.fileName.equals(uniqueFileName)) {
                    foundConflict = true;
                    uniqueFileName = uniqueFileName + "-" + retryCount;
                    break;
                }
            }
            if (foundConflict) {
                ++retryCount;
            } else {
                fileConflict = false;
            }
        }
        return uniqueFileName;
    }

    /**
     * Reports the keyboard height to the session as IME subop 0, together with mDisplayHeight. The
     * nav bar height is subtracted only in an even rotation with the nav bar visible. Example:
     * height 900 with a 120 px nav bar sends 780; a height of 120 or less sends 0.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        int navBarHeight = (mDisplayRotation % 2 == 1 || mNavBarView.getVisibility() != View.VISIBLE) ?
                0 : mNavBarView.getHeight();
        Log.v(LOG_TAG, "onKeyboardHeightChanged: orientation " + orientation
                + ", height " + height + ", navBarHeight " + navBarHeight + ", lastHeight " + mLastKeyboardHeight);
        if (height != mLastKeyboardHeight) {
            mLastKeyboardHeight = height;
            int[] codePoints = new int[] {
                    height > navBarHeight ? (height - navBarHeight) : 0,
                    mDisplayHeight
            };
            sendImeEvent(0, codePoints);
        }
    }

    /**
     * Tears down the current connection in a fixed order: camera, remote decoders, microphone,
     * sensor and location listeners, players, audio decoder, raw video decoder and IO thread, then
     * the session itself. Everything that sends through the session stops before the session is
     * destroyed. A stale seq or a missing session makes the call a no-op, and needToast ends in a
     * dialog that finishes the activity.
     */
    private void destroyConnection2(int seq, boolean needToast) {
        if (seq != mSessionSeq) {
            Log.w(LOG_TAG, "call destroyConnection with seq=" + seq +
                    " not match with current mSeq=" + mSessionSeq);
            return;
        }
        if (!mHasSession) {
            Log.i(LOG_TAG, "no active session, ignore destroyConnection");
            return;
        }
        Log.i(LOG_TAG, "start destroyConnection(showMessage=" + needToast + ")");
        if (mCameraProxy != null) {
            mCameraProxy.destroy();
            mCameraProxy = null;
        }
        // Decoders are destroyed while holding the map lock, so a Control op on another thread
        // cannot register a new decoder halfway through the teardown.
        synchronized (mRdf) {
            if (!mRdf.isEmpty()) {
                Iterator<Map.Entry<Integer, RemoteDecoderBase>> iter = mRdf.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, RemoteDecoderBase> entry = iter.next();
                    RemoteVideoDecoder it = (RemoteVideoDecoder) entry.getValue();
                    if(it == null) {
                        Log.w(LOG_TAG, "null RemoteVideoDecoder for handle " + entry.getKey());
                        continue;
                    }
                    it.destroy();
                }
            }
            mRdf.clear();
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop(false);
            mAudioRecord = null;
        }
        mSensorManager.unregisterListener(mSensorListener);
        mLocationManager.removeUpdates(mLocationListener);
        releasePlayer(mPlayer);
        mPlayer = null;
        releasePlayer(mAudioPlayer);
        mAudioPlayer = null;
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        // Cleared before the raw decoder is released, so onVideoFrame drops frames that arrive
        // during teardown instead of queuing them to a decoder being destroyed.
        mHasSession = false;
        releaseRawVideoDecoder(mRawVideoDecoder);
        mRawVideoDecoder = null;
        synchronized (mSessionLock) {
            if (mIoThread != null) {
                mIoThread.quit();
            }
            mIoThread = null;
        }
        if (mSession != null) {
            // When the pref is set, the remote container's state timeout is set to 1 just before
            // the session is destroyed.
            if (mPrefs.getBoolean("pref_destroy_docker_immediately", false)) {
                mSession.updateDockerStateTimeout(1);
            }
            mSession.destroy();
            mSession = null;
        }
        if (needToast) {
            showNetworkError();
        }
        Log.i(LOG_TAG, "end destroyConnection");
    }

    private void releaseRawVideoDecoder(VideoDecoder2 decoder) {
        if (decoder == null) {
            return;
        }
        decoder.destroy();
    }

    /**
     * Creates the directory if it is missing, then deletes each direct entry. A non-empty
     * subdirectory fails to delete and is only logged, and nothing is recursed into.
     */
    private void clearDirectory(String dirPath) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        Log.w(LOG_TAG, "failed to delete file:" + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity. A network teardown
     * therefore always ends this screen.
     */
    private void showNetworkError() {
        new AlertDialog.Builder(this)
        .setTitle("Network error")
        .setMessage("Problems in remote connection, please re-connect")
        .setCancelable(false)
        .setPositiveButton("OK",
               new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Teardown with no dialog, used when a new connection replaces the old one or the activity is
     * going away.
     */
    private void destroyConnectionSilently(int seq) {
        destroyConnection2(seq, false);
    }

    /**
     * Starts a session for the given unrotated size. An existing session is kept only in
     * remote-render mode with an unchanged size; in local-decoding mode every call, even with the
     * same size, tears down and reconnects. If creation fails, the new sequence number is torn
     * down with the error dialog.
     */
    private void initConnection(int width, int height) {
        Log.d(LOG_TAG, "initConnection");
        if (mHasSession) {
            if (mDisplayWidth == width && mDisplayHeight == height && mRemoteRender) {
                Log.i(LOG_TAG, "connection has been init before, no properties changed, return");
                return;
            } else {
                Log.i(LOG_TAG, "connection has been init before, destroy it");
                destroyConnectionSilently(mSessionSeq);
            }
        }

        mDisplayWidth = width;
        mDisplayHeight = height;
        // Set before createSession2 so that the failure path below gets past the mHasSession check
        // in destroyConnection2.
        mHasSession = true;
        ++mSessionSeq;
        mConnectTime = System.currentTimeMillis();
        createSession2();
        if (mSession == null) {
            Log.w(LOG_TAG, "failed to create session to " + mServerAddr + ":" + mServerPort);
            destroyConnection2(mSessionSeq, true);
            return;
        }
        // The camera proxy is created only after the session exists, because it sends frames
        // through that session.
        mCameraProxy = new CameraProxy(this, mSession, mRemoteRender);
        mCameraProxy.setMessageListener(mCameraCB);
    }

    /**
     * Sends every pointer as coordinates normalized to 0..1 in the remote's unrotated frame.
     * Example at ROTATION_90 with mDisplayWidth 1080 and mDisplayHeight 1920: a touch at x=1900,
     * y=80 becomes x=(1080-80)/1080≈0.93 and y=1900/1920≈0.99.
     */
    private void sendTouchEvent(MotionEvent event) {
        if (mSession == null) {
            return;
        }

        char action = toActionChar(event);
        int actionIndex = 0;
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
                actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // Only POINTER_DOWN and POINTER_UP carry a pointer index in the action bits. For every
            // other action the index sent is 0.
            actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                    MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }

        final int n = event.getPointerCount();
        int[] pointerIds = new int[n];
        float[] x = new float[n];
        float[] y = new float[n];
        for (int i=0; i<event.getPointerCount(); i++) {
            pointerIds[i] = event.getPointerId(i);
            switch (mDisplayRotation) {
                case Surface.ROTATION_0:
                    x[i] = event.getX(i)/mDisplayWidth;
                    y[i] = event.getY(i)/mDisplayHeight;
                    break;
                case Surface.ROTATION_90: // left edge of screen is bottom
                    x[i] = (mDisplayWidth-event.getY(i))/mDisplayWidth;
                    y[i] = event.getX(i)/mDisplayHeight;
                    break;
                case Surface.ROTATION_180: // all right down edge
                    x[i] = event.getX(i)/mDisplayWidth;
                    y[i] = (mDisplayHeight-event.getY(i))/mDisplayHeight;
                    break;
                case Surface.ROTATION_270: // right edge of screen is top
                    x[i] = event.getY(i)/mDisplayWidth;
                    y[i] = (mDisplayHeight-event.getX(i))/mDisplayHeight;
                    break;
                // An unexpected rotation value leaves the pointer at 0,0.
                default:
                    break;
            }
        }
        // Milliseconds since the gesture's first down, truncated to int.
        int timeDelta = (int) (event.getEventTime()-event.getDownTime());
        mSession.sendMotionEvent(action, actionIndex, pointerIds, x, y, timeDelta);
    }

    /**
     * Builds the SessionParams from prefs, the intent fields, the device's sensors, cameras and
     * codecs, and creates the session through the controller singleton. mSession stays null if
     * creation fails, and initConnection checks for that. Each camera is opened briefly here to
     * read its parameters.
     */
    private void createSession2() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean forceDisableDataCache = prefs.getBoolean("pref_force_disable_data_cache", false);
        boolean remoteIme = prefs.getBoolean("pref_remote_ime", true);
        boolean remoteNetProxy = prefs.getBoolean("pref_remote_net_proxy", false);
        boolean transportTypeUdp = prefs.getBoolean("pref_transport_type_udp", true);
        // 1 means UDP and 0 otherwise. The KCP stream options below apply only when this is
        // non-zero.
        int transportType = transportTypeUdp ? 1 : 0;
        boolean forceDisableGlCache = prefs.getBoolean("pref_force_disable_gl_buffer_data_cache", false);
        boolean enableUiAutomation = prefs.getBoolean("pref_enable_ui_automation", false);
        boolean videoEncCbrMode = prefs.getBoolean("pref_video_cbr_mode", true);
        boolean videoStreamKcpNackMode = prefs.getBoolean("pref_video_stream_kcp_nack_mode", true);
        boolean videoStreamKcpRsFec = prefs.getBoolean("pref_video_stream_kcp_rs_fec", true);
        boolean videoStreamKcpPaceSendMode = prefs.getBoolean("pref_video_stream_kcp_pace_send_mode", false);
        boolean videoStreamKcpJitterBuffer = prefs.getBoolean("pref_video_stream_kcp_enable_jitter_buffer", true);
        boolean kcpPacketLossBasedQos = prefs.getBoolean("pref_enable_kcp_packet_loss_based_qos", false);
        boolean lowDelayMode = prefs.getBoolean("pref_enable_low_delay_mode", false);
        // A base bitrate of 0 (the default) is raised to 1,000,000 below. Example: 0 gives bitrate
        // 1,000,000 and maxBitrate 2,000,000; 3,000,000 gives maxBitrate 6,000,000.
        mBaseBitrate = prefs.getInt("pref_bitrate", 0);
        String optionalGlExtensions = "";
        // Space-separated extension tokens, each followed by a space. With neither pref set the
        // string stays empty.
        if (forceDisableDataCache) {
            optionalGlExtensions += "ANDROID_EMU_rgr_force_disable_data_cache ";
        }
        if (forceDisableGlCache) {
            optionalGlExtensions += "ANDROID_EMU_rgr_force_disable_gl_buffer_data_cache ";
        }

        SessionParams params = new SessionParams();
        params.serverAddr = mServerAddr;
        params.serverPort = mServerPort;
        params.token = mSessionToken;
        params.displayWidth = mDisplayWidth;
        params.displayHeight = mDisplayHeight;
        params.displayDpi = mDisplayDpi;
        params.homePackage = mHomePackage;
        params.optionalGlExtensions = optionalGlExtensions;
        params.glDataCacheDir = getDir("GLCache", MODE_PRIVATE).getAbsolutePath();
        // 1024*256 = 262,144 bytes.
        params.glDcoThreshold = 1024*256;
        params.remoteStorageDir = null;
        // Two fixed DNS server addresses, joined with ';'.
        params.remoteDnsServers = TextUtils.join(";", new String[] {"114.114.114.114", "8.8.8.8"});
        params.transportType = transportType;
        params.fpsBasedQosParams = new SessionParams.FpsBasedQosParams(300, 1000);
        params.setRemoteRender(mRemoteRender);
        params.setRemoteIme(remoteIme);
        params.setRemoteNetProxy(remoteNetProxy);
        params.setEnableUiAutomation(enableUiAutomation);
        if (transportType != 0) {
            params.setEnableVideoStreamKcpNackMode(videoStreamKcpNackMode);
            params.setEnableVideoStreamKcpRsFec(videoStreamKcpRsFec);
            params.setEnableVideoStreamKcpPaceSendMode(videoStreamKcpPaceSendMode);
            // The jitter buffer is enabled only for local decoding. The max-delay setting at the
            // end of this method follows the same condition.
            if (!mRemoteRender) {
                params.setEnableVideoStreamKcpJitterBuffer(videoStreamKcpJitterBuffer);
            }
            // Packet-loss based QoS is passed on only when NACK mode is on.
            if (videoStreamKcpNackMode) {
                params.setEnableKcpPacketLossBasedQos(kcpPacketLossBasedQos);
            }
        }
        params.setEnableLowDelayMode(lowDelayMode);

        if (!mRemoteRender) {
            params.initVideoStreamEncCfg = new SessionParams.VideoStreamEncCfg();
            // Bitrate mode 2 when the CBR pref is set, 1 otherwise. cycleBitrate uses the same
            // mapping.
            params.initVideoStreamEncCfg.bitrateMode = videoEncCbrMode ? 2 : 1;
            params.initVideoStreamEncCfg.bitrate = Math.max(mBaseBitrate, 1000000);
            params.initVideoStreamEncCfg.maxBitrate = params.initVideoStreamEncCfg.bitrate * 2;
            params.initVideoStreamEncCfg.fps = prefs.getInt("pref_video_fps", 30);
            params.initVideoStreamEncCfg.iframeInterval = prefs.getInt("pref_video_i_frame", 3000);
            // iframeInterval comes from pref_video_i_frame (default 3000) and idrInterval is
            // always 0. cycleBitrate repeats these values.
            params.initVideoStreamEncCfg.idrInterval =  0;
        }

        // Sensor ids are i+1, so they match the handles in mSensorConfigs and the values
        // indexOfSensor returns.
        if (mSensors != null && !mSensors.isEmpty()) {
            params.sensors = new ArrayList<>();
            for (int i=0; i<mSensors.size(); i++) {
                Sensor si = mSensors.get(i);
                SessionParams.SensorInfo psi = SessionParams.SensorInfo.build(si, i+1);
                params.sensors.add(psi);
            }
        } else {
            params.sensors = Collections.emptyList();
        }
        // get camera info
        if (Camera.getNumberOfCameras() > 0) {
            params.cameras = new ArrayList<>();
            for (int i=0; i<Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cai = null;
                Camera camera = null;
                Camera.Parameters parameters = null;
                try {
                    cai = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cai);
                    camera = Camera.open(i);
                    parameters = camera.getParameters();
                } catch (Exception e) {
                    // Camera.open() would throw RuntimeException if Camera not exist
                    Log.w(LOG_TAG, "failed to get camera info for camera " + i);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    continue;
                }
                if (camera != null) {
                    camera.release();
                }
                SessionParams.CameraInfo pci = SessionParams.CameraInfo.build(i, cai.facing, cai.orientation,
                        parameters.flatten());
                params.cameras.add(pci);
            }
        }
        // get audio info
        List<String> aMimes = new ArrayList<>();
        // Audio formats advertised in this order: Opus, AAC-ELD, AAC-LC.
        aMimes.add(MediaFormat.MIMETYPE_AUDIO_OPUS);
        aMimes.add("audio/aac-eld");
        aMimes.add("audio/aac-lc");
        params.supportedAudioMimes = aMimes;
        // get video info
        List<String> vMimes = new ArrayList<>();
        // HEVC is advertised, ahead of AVC, only when hasHevcHardwareDecoder finds a matching
        // decoder. AVC is always listed.
        if (hasHevcHardwareDecoder()) {
            vMimes.add(MediaFormat.MIMETYPE_VIDEO_HEVC);
        }
        vMimes.add(MediaFormat.MIMETYPE_VIDEO_AVC);
        params.supportedVideoMimes = vMimes;

        // The session's callbacks are delivered to this activity through the Session.Callback
        // methods below.
        mSession = ZMCAPlayerController.getInstance().createSession(params, this);
        // The jitter buffer max delay is applied after creation, under the same conditions that
        // enabled the buffer. It defaults to 30 ms.
        if (mSession != null && transportType != 0 &&
                !mRemoteRender && videoStreamKcpJitterBuffer) {
            mSession.setVideoStreamKcpJitterBufferDelayMs(0,
                    prefs.getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", 30));
        }
    }

    /**
     * Walks the index-based MediaCodecList API, skipping null entries and encoders. It returns
     * true only for an HEVC decoder whose lowercase name contains a fixed vendor substring; other
     * HEVC decoders do not count.
     */
    private static boolean hasHevcHardwareDecoder() {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info == null) {
                continue;
            }

            if (info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            if (types != null) {
                for (int j = 0; j < types.length; j++) {
                    if (types[j] == null) {
                        continue;
                    }
                    if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        String name = info.getName();
                        if (name != null && name.toLowerCase().contains("qcom")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * In local-decoding mode, an existing player is attached to the newly created surface. Remote
     * rendering attaches the surface later, in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surface created");
        if (!mRemoteRender) {
            if (mPlayer != null) {
                mPlayer.setDisplay(mSurface.getHolder());
            }
        }
    }

    /**
     * Swaps width and height for odd rotations before connecting: a 1920x1080 surface at
     * ROTATION_90 connects as 1080x1920. In remote-render mode the session then gets the surface
     * and rotation on every change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(LOG_TAG, String.format("surface changed, %dx%d ==> %dx%d",
                mDisplayWidth, mDisplayHeight, width, height));
        if (mDisplayRotation % 2 == 1) {
            initConnection(height, width);
        } else {
            initConnection(width, height);
        }
        if (mRemoteRender && mSession != null) {
            mSession.updateDisplay(holder.getSurface(), mDisplayRotation, 0);
        }
    }

    /**
     * Local decoding cannot continue without a surface, so the player, decoder and whole
     * connection are dropped. Remote rendering keeps the session and only detaches its display by
     * passing null.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surface destroyed");
        releasePlayer(mPlayer);
        mPlayer = null;
        releaseRawVideoDecoder(mRawVideoDecoder);
        mRawVideoDecoder = null;
        if (mRemoteRender && mSession != null) {
            mSession.updateDisplay(null, 0, 0);
        }
        if (!mRemoteRender) {
            if (mSession != null) {
                destroyConnectionSilently(mSessionSeq);
            }
        }
    }

    @Override
    public Object onEchoDelay(int rttMs) {
        mRttMs = rttMs;
        return null;
    }

    /**
     * Raw frames are queued to the decoder created by onDisplayConfigChanged. Frames that arrive
     * before that, or after teardown begins, are dropped.
     */
    @Override
    public Object onVideoFrame(byte[] data, boolean configFrame, boolean keyFrame) {
        if (!mHasSession) {
            return null;
        }
        if (mRawVideoDecoder != null) {
            mRawVideoDecoder.queueFrame(data, configFrame, keyFrame);
        } else {
            Log.w(LOG_TAG, "receive raw video frame while no mRawVideoDecoder exist");
        }

        return null;
    }

    /**
     * Encoded audio goes to the decoder created by onAudioOutputConfigChanged. Without one, the
     * frame is logged and dropped.
     */
    @Override
    public Object onAudioFrame(byte[] data, boolean isEndOfFrame) {
        if (mAudioDecoder != null) {
            mAudioDecoder.enqueueFrame(data, isEndOfFrame);
        } else {
            Log.w(LOG_TAG, "no mAudioDecoder, drop audio frame data");
        }
        return null;
    }

    /**
     * Starts a URL-based player for each stream whose URL is non-empty. Either stream can be
     * present without the other.
     */
    @Override
    public Object onVideoAudioUrl(String videoUrl, String audioUrl) {
        Log.d(LOG_TAG, "sessionConnected: videoSource=" + videoUrl +
            ", audioSource=" + audioUrl);
        if (!TextUtils.isEmpty(videoUrl)) {
            startVideoPlayer(videoUrl);
        }
        if (!TextUtils.isEmpty(audioUrl)) {
            startAudioPlayer(audioUrl);
        }
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, int texId) {
        Log.d(LOG_TAG, "sessionFrame: " + width + "x" + height + ", texture " + texId);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, byte[] pngData) {
        Log.d(LOG_TAG, "sessionFrame: " + width + "x" + height + ", frame.length " + pngData.length);
        return null;
    }

    /**
     * A remote decoder is created by the first Control message for its id, not by Create. That
     * message is UTF-8 text of ';'-separated key=value pairs:
     * "width=1280;height=720;mime=video/avc;isSyncMode=1" creates a VideoDecoder, while a missing
     * or zero isSyncMode creates a RemoteVideoDecoder. Later Control messages for the id go to
     * handleControlMessage.
     */
    @Override
    public Object onRemoteVideoDecoderOp(int op, int decoderId, int flags, long pts, byte[] data) {
        switch (RemoteVideoDecoderOp.fromCode(op)) {
            case Create:
                // do nothing
                break;
            case Destroy: {
                synchronized (mRdf) {
                    if (mRdf.containsKey(decoderId)) {
                        RemoteDecoderBase decoder = mRdf.get(decoderId);
                        if (decoder != null) {
                            decoder.destroy();
                        }
                        mRdf.remove(decoderId);
                    } else {
                        Log.w(LOG_TAG, "try to destroy remote video decoder " + decoderId + " that not exist");
                    }
                }
                break;
            }
            case Control: {
                RemoteDecoderBase decoder;
                synchronized (mRdf) {
                    decoder = mRdf.get(decoderId);
                    if (decoder == null) {
                        // treat as start control message
                        Point dimen = new Point(0, 0);
                        String controlMsg = new String(data, StandardCharsets.UTF_8);
                        parseSizeParams(controlMsg, dimen);
                        String mime = parseMimeParam(controlMsg);
                        boolean isSyncMode = isSyncMode(controlMsg);
                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime)) {
                            Log.e(LOG_TAG, "invalid control message:" + controlMsg +
                                    ", decoder " + decoderId + " destroyed ?");
                            // This break leaves the switch, so the invalid message registers
                            // nothing.
                            break;
                        } else {
                            Log.i(LOG_TAG, "create remote video decoder " + decoderId +
                                    ", dimen " + dimen.x + "x" + dimen.y + ", mime " + mime + ", isSyncMode=" + isSyncMode);
                            if (isSyncMode) {
                                decoder = new VideoDecoder(mSession, decoderId, dimen.x, dimen.y, mime);
                            } else {
                                decoder = new RemoteVideoDecoder(mSession, decoderId, dimen.x, dimen.y, mime);
                            }
                            mRdf.put(decoderId, decoder);
                        }
                    } else {
                        String controlMsg = new String(data, StandardCharsets.UTF_8);
                        decoder.handleControlMessage(controlMsg);
                    }
                }
                break;
            }
            // The lookup is done under the map lock, but the blit runs outside it, so a long blit
            // does not block other ops.
            case Decode: {
                RemoteDecoderBase decoder;
                synchronized (mRdf) {
                    decoder = mRdf.get(decoderId);
                }
                if (decoder != null) {
                    decoder.blitToTexture(flags);
                } else {
                    Log.w(LOG_TAG, "try to decode with non-exist remote video decoder " + decoderId);
                }
                break;
            }
            // Flags bit 0 marks a key frame and bit 1 the end of a frame, so flags=3 is both.
            // Frames buffered before the decoder existed are queued first, keeping the original
            // order.
            case VideoFrame: {
                RemoteDecoderBase decoder;
                synchronized (mRdf) {
                    decoder = mRdf.get(decoderId);
                }
                if (decoder != null) {
                    List<VideoFrameData> pendingFrames;
                    synchronized (mPendingVideoFrames) {
                        pendingFrames = mPendingVideoFrames.get(decoderId);
                        if (pendingFrames != null) {
                            mPendingVideoFrames.remove(decoderId);
                        }
                    }
                    if (pendingFrames != null && pendingFrames.size() > 0) {
                        Iterator<VideoFrameData> itVff = pendingFrames.iterator();
                        VideoFrameData vff;
                        while (itVff.hasNext()) {
                            vff = itVff.next();
                            decoder.queueFrame(vff.data, vff.isKeyFrame, vff.isEndOfFrame, vff.timestamp);
                        }
                    }
                    final boolean isKeyFrame = (flags & 0x1) != 0;
                    final boolean isEndOfFrame = (flags & 0x2) != 0;
                    decoder.queueFrame(data, isKeyFrame, isEndOfFrame, pts);
                } else {
                    Log.w(LOG_TAG, "try to queue video frame data with non-exist remote video decoder " + decoderId);
                    synchronized (mPendingVideoFrames) {
                        List<VideoFrameData> pendingFrames = mPendingVideoFrames.get(decoderId);
                        if (pendingFrames == null) {
                            pendingFrames = new ArrayList<VideoFrameData>();
                            mPendingVideoFrames.put(decoderId, pendingFrames);
                        }
                        final VideoFrameData vff = new VideoFrameData(data, (flags & 0x1) != 0,
                                (flags & 0x2) != 0, pts);
                        pendingFrames.add(vff);
                    }
                }
                break;
            }
            // Any op not matched by the cases above throws IllegalArgumentException back to the
            // caller.
            default:
                throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp " + op);
        }
        return null;
    }

    /**
     * Encoders follow the same lazy creation as decoders: the first Control message carries width,
     * height and mime. Unlike decoders, an invalid creation message throws instead of being
     * logged.
     */
    @Override
    public Object onRemoteVideoEncoderOp(int subOp, int encoderId, int flags, long pts, long dts, byte[] data) {
        switch (RemoteVideoEncoderOp.fromCode(subOp)) {
            case Create:
                // do nothing
                break;
            case Destroy: {
                RemoteVideoEncoder encoder;
                synchronized (mRve) {
                    encoder = mRve.remove(encoderId);
                    if (encoder != null) {
                        encoder.destroy();
                    } else {
                        Log.w(LOG_TAG, "try to destroy remote video encoder " + encoderId + " that not exist");
                    }
                }
                break;
            }
            case Control: {
                RemoteVideoEncoder encoder;
                synchronized (mRve) {
                    encoder = mRve.get(encoderId);
                    if (encoder == null) {
                        // start control message
                        Point dimen = new Point(0, 0);
                        String controlMsg = new String(data, StandardCharsets.UTF_8);
                        parseSizeParams(controlMsg, dimen);
                        String mime = parseMimeParam(controlMsg);
                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + controlMsg);
                        }
                        Log.i(LOG_TAG, "create remote video encoder " + encoderId +
                                ", dimen " + dimen.x + "x" + dimen.y + ", mime " + mime);
                        encoder = new RemoteVideoEncoder(mSession, encoderId, dimen.x, dimen.y, mime);
                        mRve.put(encoderId, encoder);
                        // Leaves the switch, so the creation message is not also passed to
                        // handleControlMessage below.
                        break;
                    }
                }
                // Later control messages are handled outside the map lock.
                String controlMsg = new String(data, StandardCharsets.UTF_8);
                encoder.handleControlMessage(controlMsg);
                break;
            }
            case Encode: {
                RemoteVideoEncoder encoder;
                synchronized (mRve) {
                    encoder = mRve.get(encoderId);
                }
                if (encoder != null) {
                    // Encoding runs synchronously on the calling thread with the given flags and
                    // timestamps.
                    encoder.blitFromTextureSync(flags, pts, dts);
                } else {
                    Log.w(LOG_TAG, "try to encode with non-exist remote video encoder " + encoderId);
                }
                break;
            }
            // Any sub-op not matched above throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp " + subOp);
            }
        }
        return null;
    }

    /**
     * The first isSyncMode pair decides the result: "isSyncMode=2" gives true, while
     * "isSyncMode=x" or no such pair gives false. Pairs that do not split into exactly two parts
     * are skipped.
     */
    private boolean isSyncMode(String sizeParam) {
        if (TextUtils.isEmpty(sizeParam)) {
            return false;
        }
        String[] paramKVs = sizeParam.split(";");
        int syncMode = 0;
        if (paramKVs != null) {
            for (String oneParam : paramKVs) {
                String[] keyValue = oneParam.split("=");
                if (keyValue != null && keyValue.length == 2) {
                    if ("isSyncMode".equals(keyValue[0])) {
                        try {
                            syncMode = Integer.parseInt(keyValue[1]);
                        } catch (NumberFormatException nfe) {
                            // ignore exception
                        }
                        break;
                    }
                }
            }
        }
        return syncMode != 0;
    }

    /**
     * Only width and height pairs change dimen, and a key that is missing leaves its field
     * untouched. Non-numeric or negative values become 0, and a later duplicate overrides an
     * earlier one. Example: "width=-5;height=720" gives (0, 720), which the callers reject.
     */
    private void parseSizeParams(String sizeParam, Point dimen) {
        if (TextUtils.isEmpty(sizeParam)) {
            return;
        }
        String[] paramKVs = sizeParam.split(";");
        if (paramKVs != null) {
            for (String oneParam : paramKVs) {
                String[] keyValue = oneParam.split("=");
                if (keyValue != null && keyValue.length == 2) {
                    if ("width".equals(keyValue[0])) {
                        int width = 0;
                        try {
                            width = Integer.parseInt(keyValue[1]);
                        } catch (NumberFormatException nfe) {
                            // ignore exception
                        }
                        if (width < 0) {
                            width = 0;
                        }
                        dimen.x = width;
                    } else if ("height".equals(keyValue[0])) {
                        int height = 0;
                        try {
                            height = Integer.parseInt(keyValue[1]);
                        } catch (NumberFormatException nfe) {
                            // ignore exception
                        }
                        if (height < 0) {
                            height = 0;
                        }
                        dimen.y = height;
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first mime pair, or "" when there is none. A pair such as
     * "mime=a=b" splits into three parts and is skipped.
     */
    private String parseMimeParam(String remoteVideoDecoderControlMsg) {
        if (TextUtils.isEmpty(remoteVideoDecoderControlMsg)) {
            return "";
        }
        String[] paramKVs = remoteVideoDecoderControlMsg.split(";");
        String mime = "";
        if (paramKVs != null) {
            for (String oneParam : paramKVs) {
                String[] keyValue = oneParam.split("=");
                if (keyValue != null && keyValue.length == 2 && "mime".equals(keyValue[0])) {
                    mime = keyValue[1];
                    break;
                }
            }
        }
        return mime;
    }

    /**
     * Forwards only the first clip item: its text, or otherwise its URI string unless that URI
     * uses the content scheme. A value equal to mLastClipData is not sent, so text just written by
     * onSimpleClipDataOp is not echoed back to the session.
     */
    @Override
    public void onPrimaryClipChanged() {
        Log.d(LOG_TAG, "clipboard content changed");
        ClipData clipData = mClipboardManager.getPrimaryClip();
        if (clipData == null) {
            return;
        }
        ClipData.Item clipItem = clipData.getItemAt(0);
        if (clipItem == null) {
            return;
        }

        String simpleClipData = null;

        if (clipItem.getText() != null) {
            simpleClipData = clipItem.getText().toString();
        } else if (clipItem.getUri() != null) {
            // Ignore uri text copied from inner app
            if (!ContentResolver.SCHEME_CONTENT.equals(clipItem.getUri().getScheme())) {
                simpleClipData = clipItem.getUri().toString();
            }
        }
        if (mSession == null) {
            return;
        }
        if (!TextUtils.isEmpty(simpleClipData) && !simpleClipData.equals(mLastClipData)) {
            mSession.sendSimpleClipDataEvent(simpleClipData);
        }
    }

    /**
     * mLastClipData is recorded before the clip is set, so the change callback that follows is
     * recognized as the remote's own text.
     */
    @Override
    public Object onSimpleClipDataOp(String simpleClipData) {
        if (mClipboardManager == null) {
            Log.w(LOG_TAG, "no ClipboardManager exist");
            return null;
        }
        if (TextUtils.isEmpty(simpleClipData)) {
            Log.w(LOG_TAG, "empty simpleClipData");
            return null;
        }
        mLastClipData = simpleClipData;
        ClipData clipData = ClipData.newPlainText(null, simpleClipData);
        mClipboardManager.setPrimaryClip(clipData);
        return null;
    }

    /**
     * Stores lost/rx as a fraction: rx 200 with 5 lost gives 0.025, which updateStatsText shows as
     * "Lost:2%".
     */
    @Override
    public Object onRxPktStatsUpdate(int rx, int lost, int fecCorrected, int rtt) {
        mLossRate = ((float) lost) / rx;
        mRtt2 = rtt;
        mHasRxPktStatsUpdate = true;
        return null;
    }

    /**
     * No activity is launched here. After one second, the session gets RESULT_FIRST_USER with the
     * parsed intent, or a plain ACTION_MAIN intent when parsing fails, provided a session still
     * exists then.
     */
    @Override
    public Object onStartActivityForResult(int requestSeq, int flag, String intentUri, String args) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(intentUri, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "onStartActivityForResult: requestSeq=" + requestSeq + ", intent=" + intent);
        final Intent targetIntent;
        if (intent != null) {
            targetIntent = intent;
        } else {
            targetIntent = new Intent(Intent.ACTION_MAIN);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    mSession.sendOnActivityResult(requestSeq, Activity.RESULT_FIRST_USER, targetIntent.toUri(0), null);
                }
            }
        }, 1000);
        return null;
    }

    /**
     * The IME is shown or hidden from a runnable posted to mHandler. A non-zero editorType is used
     * as the input type with suggestions turned off; zero means multi-line text. Hiding resets
     * mLastKeyboardHeight so the next show reports its height again.
     */
    @Override
    public Object onImeShowOp(final int on, final int editorType, final int imeOptions, final int curTextLength) {
        Log.d(LOG_TAG, "onImeShowOp: show " + on + ", type 0x" + Integer.toHexString(editorType)
                + ", flags 0x" + Integer.toHexString(imeOptions) + ", curTextLen " + curTextLength);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (on != 0) {
                    mIme.setVisibility(View.VISIBLE);
                    if (editorType != 0) {
                        mIme.setInputType(editorType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    } else {
                        mIme.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    int defaultOptions = imeOptions;
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // IMEs couldn't display in fullscreen mode
                        defaultOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                    }
                    mIme.setImeOptions(defaultOptions);
                    mImm.showSoftInput(mIme, 0);
                } else {
                    mLastKeyboardHeight = 0;
                    mImm.hideSoftInputFromWindow(mIme.getWindowToken(), 0);
                    mIme.setVisibility(View.INVISIBLE);
                }
            }
        };
        mHandler.post(r);
        return null;
    }

    @Override
    public Object onRemoteCameraPreviewOp(int subOp, int arg1, int arg2, long timestamp, byte[] data) {
        if (mCameraProxy == null) {
            Log.w(LOG_TAG, "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        // Blit carries an optional UTF-8 string of camera ids. Any code other than 1 maps to none
        // and is rejected below.
        RemoteCameraPreviewSubOp procOp = RemoteCameraPreviewSubOp.fromCode(subOp);
        switch (procOp) {
            case Blit:
                String cameraIds = null;
                if (data != null) {
                    cameraIds = new String(data, StandardCharsets.UTF_8);
                }
                mCameraProxy.blitRemotePreviewToTexture(arg1, cameraIds);
                break;
            default:
                throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + subOp);
        }
        return null;
    }

    @Override
    public Object onUploadFileAckOp(int sessionId, int handle, long offset, int flags, String msg) {
        Log.d(LOG_TAG, "onUploadFileAckOp: sessionId " + sessionId + ", handle " + handle
                + ", offset " + offset + ", flags " + Integer.toHexString(flags)
                + ", msg " + msg);
        return null;
    }

    /**
     * Posts a teardown with the error dialog. mSessionSeq is read when the runnable runs, so it
     * targets whatever session is current at that moment.
     */
    @Override
    public Object onNetworkError(String url) {
        Log.d(LOG_TAG, "session network connection error:" + url + ", destroy session");
        if (!mHasSession) {
            return null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                destroyConnection2(mSessionSeq, true);
            }
        });
        return null;
    }

    @Override
    public Object onAppMessageReport(String pkg, String msgTitle, String msgContent) {
        Log.d(LOG_TAG, "onAppMessageReport: pkg=" + pkg + ", msgTitle=" + msgTitle +
                ", msgContent=" + msgContent);
        return null;
    }

    /**
     * Handles only AVC and HEVC, and only in local raw-decoding mode; with remote rendering or a
     * URL player it throws. The remote rotation is clamped to 0..3 and added to the local one mod
     * 4: local 1 plus remote 3 gives 0. A new VideoDecoder2 replaces any existing one on each
     * call.
     */
    @Override
    public Object onDisplayConfigChanged(int width, int height, String mime, int rotation) {
        Log.d(LOG_TAG, "onDisplayConfigChanged: width=" + width + ", height=" + height +
            ", mime=" + mime + ", rotation=" + rotation);
        if (TextUtils.equals("video/avc", mime) || TextUtils.equals("video/hevc", mime)) {
            if (mRemoteRender || mPlayer != null) {
                throw new IllegalStateException("invalid video mine while mRemoteRender=" +
                        mRemoteRender + ", mPlayer=" + mPlayer);
            }
            if (rotation < Surface.ROTATION_90 || rotation > Surface.ROTATION_270) {
                rotation = 0;
            }
            if (mRawVideoDecoder != null) {
                mRawVideoDecoder.destroy();
                mRawVideoDecoder = null;
            }
            mRawVideoDecoder = new VideoDecoder2(mSurface.getHolder().getSurface(), mFatalErrorHandler);
            final int finalDisplayRotation = (mDisplayRotation + rotation) % 4;
            Log.d(LOG_TAG, "onDisplayConfigChanged: finalDisplayRotation=" + finalDisplayRotation);
            mRawVideoDecoder.onConfigChanged(finalDisplayRotation, width, height, mime);
        }
        return null;
    }

    /**
     * While a URL audio player is active, only AAC-LC is accepted and nothing else changes.
     * Otherwise the decoder is rebuilt only when the mime differs from the current decoder's.
     */
    @Override
    public Object onAudioOutputConfigChanged(String mime) {
        if (mAudioPlayer != null) {
            if ("audio/aac-lc".equals(mime)) {
                return null;
            } else {
                throw new IllegalStateException("audio over rtmp only supports audio/aac-lc");
            }
        }
        if (mAudioDecoder == null || !mAudioDecoder.getMimeType().equals(mime)) {
            if (mAudioDecoder != null) {
                Log.i(LOG_TAG, "recreate audio decoder as mime changed from " + mAudioDecoder.getMimeType() + " to " + mime);
            } else {
                Log.i(LOG_TAG, "create audio decoder with mime " + mime);
            }
            startAudioDecoder(mime);
        }
        return null;
    }

    /**
     * Starts or stops microphone capture. A repeated enable or disable only logs, so at most one
     * AudioEncoder exists.
     */
    @Override
    public Object onAudioRecordOp(boolean enable) {
        if (enable) {
            if (mAudioRecord == null) {
                Log.i(LOG_TAG, "start audio record");
                mAudioRecord = new AudioEncoder(this, createAudioRecord(), mAudioFrameListener);
                mAudioRecord.start();
            } else {
                Log.w(LOG_TAG, "enable audio record while already enabled");
            }
        } else {
            if (mAudioRecord != null) {
                mAudioRecord.stop(false);
                mAudioRecord = null;
            } else {
                Log.w(LOG_TAG, "disable audio record while already disabled");
            }
        }
        return null;
    }

    @Override
    public Object onNotifyActivityLifecycle(int code, String msg) {
        Log.d(LOG_TAG, "onNotifyActivityLifecycle: msgType " + code + ", msg " + msg);
        return null;
    }

    /**
     * Each entry is a JSON string with a required "key" and optional "title", "text" and "tick".
     * Entries that fail to parse or have an empty key are skipped. opCode 1 cancels by key; any
     * other code posts, replacing any earlier notification with the same key. A missing title
     * becomes "docker app: <pkg>" and a missing text falls back to the ticker.
     */
    @Override
    public Object onPackageNotificationOp(String pkg, int count, int opCode, String[] notifications) {
        Log.i(LOG_TAG, "notification update pkg=" + pkg + ", count=" + count + ", opCode=" + opCode
                + ", notifications=" + Arrays.toString(notifications));
        if (count == 0) {
            Log.e(LOG_TAG, "Invalid notification count: " + count);
            return null;
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < count; i++) {
            String key;
            String title;
            String text;
            String ticker;
            try {
                JSONObject notification = new JSONObject(notifications[i]);
                key = notification.getString("key");
                title = notification.optString("title", null);
                text = notification.optString("text", null);
                ticker = notification.optString("tick", null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Parse notification " + notifications[i] + " failed !", e);
                continue;
            }
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (title == null) {
                title = "docker app: " + pkg;
            }
            if (text == null) {
                text = ticker;
            }
            if (opCode == 1) {
                // Key as tag plus a fixed id identifies each remote notification, so cancel and
                // notify hit the same entry.
                notificationManager.cancel(key, 0x123456);
            } else {
                Notification.Builder builder = newNotificationBuilder(notificationManager)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(false);
                // no sound for notifications arriving right after connecting
                if (System.currentTimeMillis() - mConnectTime > 5000) {
                    // Sound is added only once more than 5000 ms have passed since mConnectTime.
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
                notificationManager.notify(key, 0x123456, builder.build());
            }
        }
        return null;
    }

    /**
     * Before API 26 the builder has no channel. From API 26 the channel is created on each call
     * and the builder is bound to it.
     */
    private Notification.Builder newNotificationBuilder(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(this);
        }
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Cloud app notifications", NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
    }

    @Override
    public Object onSessionConnected(int result, String msg) {
        Log.d(LOG_TAG, "onSessionConnected: flags " + Integer.toHexString(result) +
            ", msg=" + msg);
        return null;
    }

    /**
     * Camera status messages from the remote are passed to the camera proxy for that device id.
     */
    @Override
    public Object onCameraOp(int deviceId, int subOp, String statusJson) {
        mCameraProxy.handleRemoteMessage(deviceId, subOp, statusJson);
        return null;
    }

    /**
     * stop drops the mock delegate, cancels its ticker and removes real updates. Otherwise, in
     * mock mode the delegate is seeded from the last fused fix, or from fixed default coordinates
     * when none is known. Real updates are requested in both modes, at the given minimum interval
     * with 0 minimum distance, on the main looper.
     */
    @Override
    public Object onLocationUpdateOp(boolean stop, long mintimeMs) {
        if (stop) {
            Log.i(LOG_TAG, "disable location listener");
            if (mMockLocation) {
                mMockLocationDelegate = null;
                mHandler.removeCallbacks(mMockLocationR);
            }
            mLocationManager.removeUpdates(mLocationListener);
        } else {
            Log.i(LOG_TAG, "request location update, interval=" + mintimeMs + "ms");
            if (mMockLocation && mMockLocationDelegate == null) {
                Location location = null;
                try {
                    location = mLocationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                } catch (SecurityException se) {
                    Log.w(LOG_TAG, "failed to requestLocationUpdates:" + se.toString());
                }
                Log.i(LOG_TAG, "last location=" + (location == null ? "null" : location.toString()));
                if (location == null) {
                    // fixed default location when none is known
                    location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(31.239688873291015625);
                    location.setLongitude(121.49756622314453125);
                }
                mMockLocationDelegate = new LocationMocker(location);
                mHandler.removeCallbacks(mMockLocationR);
                mHandler.post(mMockLocationR);
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER,
                        mintimeMs, 0.0f, mLocationListener, Looper.getMainLooper());
            } catch (SecurityException se) {
                Log.w(LOG_TAG, "failed to requestLocationUpdates:" + se.toString());
            }
        }
        return null;
    }

    /**
     * subOp 1 turns the sensor with handle arg1 on or off (arg2) using its stored settings; subOp
     * 2 stores new settings. Handles must be 1..size. Batch values arrive in nanoseconds and are
     * stored in microseconds: 20,000,000 ns becomes 20,000 µs. Other sub-ops are ignored.
     */
    @Override
    public Object onSensorOp(int subOp, int arg1, int arg2, int arg3) {
        switch (subOp) {
            case 1: { // activate
                int handle = arg1;
                int enable = arg2;
                Log.i(LOG_TAG, "activateSensor(handle=" + handle + ", enabled=" + enable + ")");
                SensorConfig sc = mSensorConfigs.get(handle);
                if (handle > 0 && handle <= mSensors.size() && sc != null) {
                    Sensor s = mSensors.get(handle-1);
                    if (enable != 0) {
                        mSensorManager.registerListener(mSensorListener, s,
                                sc.samplingPeriodUs, sc.maxReportLatencyUs);
                    } else {
                        mSensorManager.unregisterListener(mSensorListener, s);
                    }
                } else {
                    Log.w(LOG_TAG, "invalid sensor handle:" + handle);
                }
                break;
            }
            case 2: { // batch
                int handle = arg1;
                int si1 = arg2;
                long si2 = arg3;
                Log.i(LOG_TAG, "batchSensor(handle=" + handle + ", sampling_period_ns=" +
                        si1 + ", max_report_latency_ns=" + si2);
                SensorConfig sc = mSensorConfigs.get(handle);
                if (handle > 0 && handle <= mSensors.size() && sc != null) {
                    sc.samplingPeriodUs = si1 / 1000;
                    sc.maxReportLatencyUs = (int) (si2 / 1000);
                } else {
                    Log.w(LOG_TAG, "invalid sensor handle:" + handle);
                }
                break;
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public Object onAudioDeviceRoute(int newAudioDeviceId) {
        Log.d(LOG_TAG, "onAudioDeviceRoute: devices " + Integer.toHexString(newAudioDeviceId));
        return null;
    }

    /**
     * Builds an intent for one of three cases: insert or insert-or-edit with JSON contact args,
     * view or sendto with an sms or smsto URI and selected string extras, or any other non-empty
     * action with a non-empty URI. Anything else launches nothing. A missing handler is logged.
     */
    @Override
    public Object onStartActivityUri(String action, String uri, String mime, String args) {
        Log.i(LOG_TAG, "onStartActivityUri(action=" + action + ", uri=" + uri + ", type=" +
                mime + ", extraArgs=" + args + ")");
        Intent intent = null;
        String scheme = null;
        if (!TextUtils.isEmpty(uri)) {
            Uri uObj = Uri.parse(uri);
            scheme = uObj.getScheme();
        }

        if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            intent = new Intent(action);
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mime)) {
                intent.setDataAndType(Uri.parse(uri), mime);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(mime)) {
                intent.setType(mime);
            }

            // "phone" and "name" are copied as strings, and each element of "data" becomes one
            // ContentValues row.
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(args)) {
                JSONObject jsonArgs = null;
                try {
                    jsonArgs = new JSONObject(args);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "failed to create JSONObject from string:" + args + " :" + e.toString());
                }
                if (jsonArgs != null) {
                    try {
                        if (jsonArgs.has("phone")) {
                            String phoneNumber = jsonArgs.getString("phone");
                            bundle.putString("phone", phoneNumber);
                        }
                        if (jsonArgs.has("name")) {
                            String name = jsonArgs.getString("name");
                            bundle.putString("name", name);
                        }
                        if (jsonArgs.has("data")) {
                            JSONArray datas = jsonArgs.getJSONArray("data");
                            if (datas != null) {
                                ArrayList<ContentValues> list = new ArrayList<ContentValues>();
                                for (int i=0; i<datas.length(); i++) {
                                    JSONObject data = datas.getJSONObject(i);
                                    ContentValues cValue = new ContentValues();
                                    // Up to four known columns are read from the element's
                                    // "mValues" object. An element without that object still adds
                                    // an empty ContentValues, keeping list positions aligned with
                                    // the JSON array.
                                    if (data != null && data.has("mValues")) {
                                        JSONObject tempValue = data.getJSONObject("mValues");
                                        if (tempValue.has(ContactsContract.Data.DATA1)) {
                                            cValue.put(ContactsContract.Data.DATA1, tempValue.getString(ContactsContract.Data.DATA1));
                                        }
                                        if (tempValue.has(ContactsContract.Data.DATA2)) {
                                            cValue.put(ContactsContract.Data.DATA2, tempValue.getInt(ContactsContract.Data.DATA2));
                                        }
                                        if (tempValue.has(ContactsContract.Data.MIMETYPE)) {
                                            cValue.put(ContactsContract.Data.MIMETYPE, tempValue.getString(ContactsContract.Data.MIMETYPE));
                                        }
                                        if (tempValue.has(ContactsContract.Data.DATA4)) {
                                            cValue.put(ContactsContract.Data.DATA4, tempValue.getString(ContactsContract.Data.DATA4));
                                        }
                                    }
                                    list.add(cValue);
                                }
                                bundle.putParcelableArrayList("data", list);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "failed to parse JSON args:" + e.toString());
                    }
                }
            }
            intent.putExtras(bundle);
        } else if ((Intent.ACTION_VIEW.equals(action) ||
                Intent.ACTION_SENDTO.equals(action)) &&
                ("sms".equals(scheme) || "smsto".equals(scheme))) {
            intent = new Intent(action);
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mime)) {
                intent.setDataAndType(Uri.parse(uri), mime);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(mime)) {
                intent.setType(mime);
            }

            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(args)) {
                JSONObject jsonArgs = null;
                try {
                    jsonArgs = new JSONObject(args);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "failed to create JSONObject from string:" + args + " :" + e.toString());
                }
                if (jsonArgs != null) {
                    // Only these four keys are copied, each as a string extra. A key that fails to
                    // read is logged and the others are still tried.
                    String[] keys = new String[] { "address", "sms_body", Intent.EXTRA_TEXT, Intent.EXTRA_EMAIL };
                    for (int i=0; i<keys.length; i++) {
                        String key = keys[i];
                        try {
                            if (jsonArgs.has(key)) {
                                String keyValue = jsonArgs.getString(key);
                                bundle.putString(key, keyValue);
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "failed to parse JSON args:" + e.toString());
                        }
                    }
                }
            }
            intent.putExtras(bundle);
        } else if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(uri)) {
            intent = new Intent(action);
            intent.setData(Uri.parse(uri));
        }

        if (intent != null) {
            // The new-task flag is set on every intent launched here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(LOG_TAG, "failed to start remote activity request:" + e.toString());
            }
        }
        return null;
    }

    /**
     * Validates a new download and opens its output file. Every rejection answers the session with
     * an error end event: duplicate id, empty mime, size outside 1..52,428,800 bytes (50 MiB), or
     * a file that cannot be created inside the docs directory. On success, progress resets to 0
     * and the progress poller restarts.
     */
    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int sessionId, int handle, String name,
                                                      long size, String mime) {
        Session session = mSession;
        if (session == null) {
            Log.w(LOG_TAG, "no session exist");
            return null;
        }
        synchronized (mDocViewSessions) {
            // Leftover files from earlier runs are cleared once, when the first doc session
            // starts.
            if (!mDocViewsDirCleared) {
                try {
                    clearDirectory(getDocsDir());
                } catch (IOException eio) {
                    Log.w(LOG_TAG, "failed to delete temp files in /docs/ sub dirs:" + eio.toString());
                }
                mDocViewsDirCleared = true;
            }
            if (mDocViewSessions.containsKey(sessionId)) {
                Log.w(LOG_TAG, "viewSession " + sessionId + " has already exist");
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                return null;
            }
            if (TextUtils.isEmpty(mime)) {
                Log.w(LOG_TAG, "invalid mime");
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                return null;
            }
            if (size <= 0 || size > 50*1024*1024) {
                Log.w(LOG_TAG, "invalid doc size:" + size);
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                return null;
            }
            String fileName = uniqueDocFileName(name, sessionId, handle);
            FileOutputStream fos = null;
            try {
                // getDocsDir ends with '/', so simple concatenation forms the path. The
                // canonical-path check then rejects names such as "../x" that resolve outside the
                // directory.
                File file = new File(getDocsDir() + fileName);
                if (!isInsideDir(file, getDocsDir())) {
                    throw new IOException("doc file path outside docs dir");
                }
                file.createNewFile();
                fos = new FileOutputStream(file);
            } catch (IOException e) {
                Log.w(LOG_TAG, "failed to create temp doc file " + fileName + ":" + e.toString());
            }
            if (fos == null) {
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                return null;
            }
            DocViewSession docSession = new DocViewSession(handle, fileName, size, mime, fos);
            mDocViewSessions.put(sessionId, docSession);
            mDocProgress = 0;
            mHandler.removeCallbacks(mProgressR);
            mHandler.post(mProgressR);
        }
        return null;
    }

    /**
     * Directory under the app's private files dir where downloaded docs are stored, with a
     * trailing slash.
     */
    private String getDocsDir() {
        return getFilesDir() + "/docs/";
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so a sibling such as
     * ".../docs2/a" does not count as inside ".../docs".
     */
    private static boolean isInsideDir(File file, String dirPath) throws IOException {
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Chunks must arrive in order: the handle must match and offset must equal the bytes written
     * so far; otherwise the session is ended with an error. Progress is the written share of the
     * total: 2,500,000 of 10,000,000 bytes gives 25. On EOF, any earlier pending session is
     * finished quietly, this one becomes pending and its viewer is opened, with the stream left
     * open until finishDocSession.
     */
    @Override
    public Object onRemoteDocData(int sessionId, int handle, long offset,
                                  boolean isEof, byte[] data) {
        Session session = mSession;
        if (session == null) {
            Log.w(LOG_TAG, "no session exist");
            return null;
        }
        synchronized (mDocViewSessions) {
            if (!mDocViewSessions.containsKey(sessionId)) {
                Log.w(LOG_TAG, "no doc view session " + sessionId + " exist");
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                return null;
            }
            DocViewSession docSession = mDocViewSessions.get(sessionId);
            if (docSession.handle != handle || docSession.writtenOffset != offset) {
                Log.w(LOG_TAG, "invalid state in doc view session " + sessionId +
                    ", doc.mHandle=" + docSession.handle + ", doc.mOffset=" + docSession.writtenOffset +
                    ", handle=" + handle + ", offset=" + offset);
                session.sendRemoteDocViewSessionEndEvent(sessionId, true);
                showToast("error in receive doc file");
                mDocProgress = mMaxProgress;
                return null;
            }

            boolean errInWrite = false;
            try {
                docSession.stream.write(data);
            } catch (IOException e) {
                Log.w(LOG_TAG, "failed to write data to temp doc file:" + e.toString());
                errInWrite = true;
            }
            if (errInWrite) {
                mDocProgress = mMaxProgress;
                finishDocSession(session, sessionId, true, "error in save doc file", true);
                return null;
            }
            docSession.writtenOffset += data.length;
            mDocProgress = (int) (((float) docSession.writtenOffset / docSession.totalSize) * mMaxProgress);
            if (isEof) {
                if (mPendingFinishDocViewSessionHandle != -1) {
                    finishDocSession(session, mPendingFinishDocViewSessionHandle, false,
                            "new doc view session started", false);
                }
                mPendingFinishDocViewSessionHandle = sessionId;
                mDocProgress = mMaxProgress;
                openDocView(sessionId, docSession);
            }
        }
        return null;
    }

    /**
     * Launches a viewer for the file through DocProvider with read permission, from a runnable
     * posted to mHandler. If no app can open it, the session is ended with an error, but only if
     * it is still the pending one.
     */
    private void openDocView(final int sessionId, DocViewSession doc) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(DocProvider.getUri(getPackageName(), doc.fileName), doc.mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(LOG_TAG, "no viewer for doc " + intent.getData() + ":" + e.toString());
                    synchronized (mDocViewSessions) {
                        if (mPendingFinishDocViewSessionHandle == sessionId) {
                            finishDocSession(mSession, sessionId, true, "no app to open the doc", true);
                            mPendingFinishDocViewSessionHandle = -1;
                        }
                    }
                }
            }
        });
    }

    /**
     * Created on first use and reused for later downloads, with a determinate horizontal bar
     * scaled to mMaxProgress.
     */
    private ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Downloading remote doc files");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(mMaxProgress);
        }
        return mProgressDialog;
    }

    /**
     * Closes and removes the doc session, tells the remote it ended (isError marks a failure), and
     * optionally shows the reason as a toast. Every caller in this class holds the
     * mDocViewSessions lock, which closeDocView relies on.
     */
    private void finishDocSession(Session s, int sessionId, boolean isError, String reason,
                                  boolean needToast) {
        Log.i(LOG_TAG, "finishDocSessionLocked(docSessionId=" + sessionId + ", canceled=" +
                isError + ", reason=" + reason + ")");
        closeDocView(sessionId);
        if (s != null) {
            s.sendRemoteDocViewSessionEndEvent(sessionId, isError);
        }
        if (!TextUtils.isEmpty(reason) && needToast) {
            showToast(reason);
        }
    }

    /**
     * Posts to mHandler, so it can be called from any thread.
     */
    private void showToast(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes every open download stream, ignoring close errors, and empties the map under its
     * lock.
     */
    private void closeAllDocViews() {
        synchronized (mDocViewSessions) {
            for (Map.Entry<Integer, DocViewSession> entry : mDocViewSessions.entrySet()) {
                DocViewSession dvs = entry.getValue();
                if (dvs == null || dvs.stream == null) {
                    continue;
                }
                try {
                    dvs.stream.close();
                } catch (IOException e) {
                }
            }
            mDocViewSessions.clear();
        }
    }

    /**
     * Does no locking of its own, so the caller must hold the mDocViewSessions lock. An unknown id
     * is ignored.
     */
    private void closeDocView(int sessionId) {
        if (!mDocViewSessions.containsKey(sessionId)) {
            return;
        }
        DocViewSession dvs = mDocViewSessions.get(sessionId);
        if (dvs != null && dvs.stream != null) {
            try {
                dvs.stream.close();
            } catch (IOException e) {
            }
        }
        mDocViewSessions.remove(sessionId);
    }

    @Override
    public Object onUploadFileSessionEndOp(int sessionId, int flags, String msg) {
        Log.d(LOG_TAG, "onUploadFileSessionEndOp: sessionId " + sessionId + ", flags "
                + Integer.toHexString(flags) + ", msg " + msg);
        return null;
    }

    /**
     * Storage media file ops are not handled; the result is always -1 as a Long.
     */
    @Override
    public Object onRemoteStorageMediaFileOp(String storageMediaFile, int op, byte[] DOBB, int flag0, long flag1) {
        return -1L;
    }

    /**
     * Sampling period and maximum report latency in microseconds for one sensor handle. Both start
     * at 0, are set by the batch sub-op, and are used when the sensor is activated.
     */
    static class SensorConfig {
        int samplingPeriodUs;
        int maxReportLatencyUs;

        public SensorConfig(Sensor sensor, boolean enable,
                            int samplingPeriodUs, int maxReportLatencyUs) {
            this.samplingPeriodUs = samplingPeriodUs;
            this.maxReportLatencyUs = maxReportLatencyUs;
        }
    }

    /**
     * Each sensor reading is logged and forwarded through sendSensorEvent; accuracy changes are
     * only logged.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(LOG_TAG, "onSensorChanged:" + event.toString() + ", sensor:" + event.sensor.toString());
            sendSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(LOG_TAG, "onAccuracyChanged to " + accuracy + " on sensor:" + sensor.toString());
        }
    };

    /**
     * In mock mode, the first real fix seeds the delegate and starts the synthetic ticker; later
     * real fixes are ignored while a delegate exists. Without mock mode every fix is forwarded.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(LOG_TAG, "onLocationChanged:" + location.toString());
            if (mMockLocation) {
                if (mMockLocationDelegate == null) {
                    mMockLocationDelegate = new LocationMocker(location);
                    mHandler.removeCallbacks(mMockLocationR);
                    mHandler.post(mMockLocationR);
                }
            } else {
                sendLocationEvent(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the reading with its 1-based handle, type, accuracy, timestamp and values. Nothing is
     * sent without a session.
     */
    private void sendSensorEvent(SensorEvent event) {
        if (mSession == null) {
            return;
        }
        mSession.sendSensorEvent(indexOfSensor(event.sensor), event.sensor.getType(),
                event.accuracy, event.timestamp, event.values);
    }

    /**
     * Sends the provider, coordinates, accuracy, wall-clock time and elapsed-realtime nanos of the
     * fix. Nothing is sent without a session.
     */
    private void sendLocationEvent(Location location) {
        if (mSession == null) {
            return;
        }
        mSession.sendLocationEvent(location.getProvider(), location.getLatitude(),
                location.getLongitude(), location.getAccuracy(),
                location.getTime(), location.getElapsedRealtimeNanos());
    }

    /**
     * Reads the display rotation and density, binds the views and the surface callback, and takes
     * server address, port (default 12345), home package, token and orientation from the intent.
     * An empty token falls back to TokenUtil. It also numbers the sensors from 1 and registers the
     * clipboard and connectivity listeners; the connection itself waits for surfaceChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemUiHelper.enableImmersiveMode(this);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        mDisplayRotation = display.getRotation();
        mDisplayDpi = outMetrics.densityDpi;
        Log.d(LOG_TAG, "displayRotation=" + mDisplayRotation +
                ", displayWidth=" + outMetrics.widthPixels +
                ", displayHeight=" + outMetrics.heightPixels +
                ", displayDensityDpi=" + mDisplayDpi);
        setContentView(R.layout.activity_video);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        mSurface.getHolder().addCallback(this);
        mStatus = (TextView) findViewById(R.id.status);
        mIme = (ImeInput) findViewById(R.id.ime_input);
        mIme.setVisibility(View.INVISIBLE);
        mNavBarView = (View) findViewById(R.id.nav_bar);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The surface has not been laid out yet at this point; surfaceChanged supplies the real
        // size.
        mDisplayWidth = mSurface.getWidth();
        mDisplayHeight = mSurface.getHeight();
        mServerAddr = getIntent().getStringExtra("server_addr");
        mServerPort = getIntent().getIntExtra("server_port", 12345);
        mHomePackage = getIntent().getStringExtra("home_package");
        mSessionToken = getIntent().getStringExtra("session_token");
        if (TextUtils.isEmpty(mSessionToken)) {
            mSessionToken = TokenUtil.getToken(this);
        }
        mScreenOrientation = getIntent().getIntExtra("screen_orientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setRequestedOrientation(mScreenOrientation);
        mSurface.setOnTouchListener(mOnTouchListener);

        findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_home).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_video_quality).setOnClickListener(mOnClickListener);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        if (mSensors != null) {
            for (int i=0; i<mSensors.size(); i++) {
                mSensorConfigs.put(i+1, new SensorConfig(mSensors.get(i), false, 0, 0));
            }
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mMockLocation = mPrefs.getBoolean("pref_mock_location", false);
        Log.i(LOG_TAG, "mMockLocation=" + mMockLocation);
        mShowConnectionStatus = mPrefs.getBoolean("pref_show_connection_status", true);
        mStatus.setVisibility(mShowConnectionStatus ? View.VISIBLE : View.INVISIBLE);
        mRemoteRender = mPrefs.getBoolean("pref_remote_render", false);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mDispatcher = new InputPopupWindow(this);
        // Showing the popup is posted to the container view, so it runs after that view has been
        // attached to the window.
        findViewById(R.id.container).post(new Runnable() {
            @Override
            public void run() {
                mDispatcher.show();
            }
        });
        mIme.setFilters(new InputFilter[] { mImeHandler });
        mIme.setKeyActionListener(mImeHandler);
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (mClipboardManager != null) {
            mClipboardManager.addPrimaryClipChangedListener(this);
        }
        // Unregistered in onDestroy.
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private ImeInputHandler mImeHandler = new ImeInputHandler();

    private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();

    /**
     * Routes local IME activity to the session instead of the local field. Typed text is sent as
     * code points with subop 3, a delete key press as subop 1 with the value 500, and editor
     * actions 0..254 as subop 2.
     */
    private class ImeInputHandler implements InputFilter, ImeInput.KeyActionListener {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // An empty source, as in a deletion, produces no IME event.
            if (source.length() <= 0) {
                return "";
            }
            CharSequence seq = source.subSequence(start, end);
            int[] codePoints = new int[0];
            // Iterates by code point, so a surrogate pair counts as one value: "é😀" is sent as two
            // code points, not three chars.
            for (int i = 0; i < seq.length(); ) {
                int cp = Character.codePointAt(seq, i);
                i += Character.charCount(cp);
                codePoints = appendCodePoint(codePoints, cp);
            }
            Log.v(LOG_TAG, "ImeListener: filter: text\"" + seq + "\", len "
                    + (end - start) + ", codePoints " + Arrays.toString(codePoints));
            sendImeEvent(3, codePoints);
            // Returning "" discards the text, so the local field never holds what was typed and
            // only the remote sees it.
            return "";
        }

        int[] appendCodePoint(int[] a, int b) {
            a = Arrays.copyOf(a, a.length + 1);
            a[a.length - 1] = b;
            return a;
        }

        @Override
        public boolean onKeyEvent(int keyCode, KeyEvent event) {
            // Only the key-down of a delete is sent, so one press produces exactly one event.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.v(LOG_TAG, "ImeListener: keyCode " + keyCode + ", event " + event);
                sendImeEvent(1, new int[]{ 500 });
            }
            // Returns false, so local handling of the key still proceeds.
            return false;
        }

        @Override
        public boolean onEditorAction(int action) {
            if (action >= 0 && action < 0xff) {
                Log.v(LOG_TAG, "ImeListener: editorAction " + action);
                sendImeEvent(2, new int[]{action & 0xff});
            }
            return false;
        }
    }

    /**
     * Sends a wakeup key pair, starts the periodic tasks and attaches the popup listeners.
     * Returning here with a pending doc viewer means that viewer has been left, so its doc session
     * is finished quietly. On first launch the session does not exist yet, so the wakeup keys are
     * dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_WAKEUP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_WAKEUP);
        mHandler.post(mStatsUpdater);
        mHandler.post(mMockLocationR);
        mHandler.post(mQosR);
        mDispatcher.setSizeListener(this);
        mDispatcher.setRotationListener(this);
        if (mPendingFinishDocViewSessionHandle != -1) {
            synchronized (mDocViewSessions) {
                finishDocSession(mSession, mPendingFinishDocViewSessionHandle, false,
                        "doc view activity finished", false);
                mPendingFinishDocViewSessionHandle = -1;
            }
        }
    }

    /**
     * Reverses onResume: detaches the listeners, stops the periodic tasks and sends a sleep key
     * pair. While a doc viewer is pending, the surface buffer is pinned to the current display
     * size.
     */
    @Override
    public void onPause() {
        super.onPause();
        mDispatcher.setSizeListener(null);
        mDispatcher.setRotationListener(null);
        mHandler.removeCallbacks(mStatsUpdater);
        mHandler.removeCallbacks(mMockLocationR);
        mHandler.removeCallbacks(mQosR);
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLEEP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLEEP);
        if (mPendingFinishDocViewSessionHandle != -1) {
            mSurface.getHolder().setFixedSize(mDisplayWidth, mDisplayHeight);
        }
    }

    /**
     * Stops the progress poller and dialog, tears down the connection without a dialog, releases
     * the popup, removes the clipboard listener, closes any open downloads and unregisters the
     * connectivity receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mProgressR);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        destroyConnectionSilently(mSessionSeq);
        mDispatcher.release();
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(this);
        }
        closeAllDocViews();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Forwards a copy of every touch, made with MotionEvent.obtain, and always consumes the event,
     * so the surface gets no local touch handling.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.i(LOG_TAG, "touch event:" + event.toString());
            final MotionEvent evt = MotionEvent.obtain(event);
            sendTouchEvent(evt);
            return true;
        }
    };

    /**
     * Back and home send a down/up key pair; the quality button cycles the stream bitrate.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int keyCode = KeyEvent.KEYCODE_BACK;
            switch (view.getId()) {
                case R.id.btn_back:
                    keyCode = KeyEvent.KEYCODE_BACK;
                    sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    sendKeyEvent(KeyEvent.ACTION_UP, keyCode);
                    break;
                case R.id.btn_home:
                    keyCode = KeyEvent.KEYCODE_HOME;
                    sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    sendKeyEvent(KeyEvent.ACTION_UP, keyCode);
                    break;
                case R.id.btn_video_quality:
                    cycleBitrate();
                    break;
                default:
                    Log.w(LOG_TAG, "unknown click");
                    break;
            }
        }
    };

    /**
     * Moves to the next entry of mBitrateOptions, wrapping at the end, and sends a full encoder
     * config. Starting from index 0, the first press gives bitrate 2,000,000 with maxBitrate
     * 4,000,000, and the third press wraps back to 1,000,000. mBaseBitrate is not changed.
     */
    private void cycleBitrate() {
        if (mSession == null) {
            return;
        }
        mBitrateIndex++;
        if (mBitrateIndex >= mBitrateOptions.length) {
            mBitrateIndex = 0;
        }
        boolean videoEncCbrMode = mPrefs.getBoolean("pref_video_cbr_mode", true);
        SessionParams.VideoStreamEncCfg encCfg = new SessionParams.VideoStreamEncCfg();
        encCfg.bitrateMode = videoEncCbrMode ? 2 : 1;
        encCfg.bitrate = mBitrateOptions[mBitrateIndex];
        encCfg.maxBitrate = encCfg.bitrate * 2;
        encCfg.fps = mPrefs.getInt("pref_video_fps", 30);
        encCfg.iframeInterval = mPrefs.getInt("pref_video_i_frame", 3000);
        encCfg.idrInterval =  0;
        mSession.updateVideoStreamEncCfg(encCfg);
        Toast.makeText(VideoActivity.this, "Video bitrate switch to: " + encCfg.bitrate,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the status text. Remote-render rates come from deltas of cumulative counters: kbps =
     * delta bytes * 8 / elapsed seconds / 1024, so 256,000 bytes over 500 ms gives 4000. "Comp"
     * and the per-kind percentages are shares of the uncompressed rate. The first call after start
     * only records the baseline values.
     */
    private void updateStatsText() {
        String msg = mPlayer != null ? "Frame rx:" + mPlayer.getCurrentVideoFrameSeq() : "Frame rx:0";
        long rxBytes = 0;
        long rxUncompressedBytes = 0;
        long rxGlDataBytes0 = 0;
        long rxGlDataBytes1 = 0;
        long rxGlDataBytes2 = 0;
        long txBytes = 0;
        long curTime = System.currentTimeMillis();
        // The counters are read only in remote-render mode; otherwise they stay 0 and only the raw
        // decoder's own bitrate is shown.
        if (mRemoteRender) {
            rxBytes = mSession == null ? 0 : mSession.getGlRenderTotalRxBytes();
            rxUncompressedBytes = mSession == null ? 0 : mSession.getGlRenderTotalRxUncompressedBytes();
            rxGlDataBytes0 = mSession == null ? 0 : mSession.getGlRenderTotalRxGlDataBytes(0);
            rxGlDataBytes1 = mSession == null ? 0 : mSession.getGlRenderTotalRxGlDataBytes(1);
            rxGlDataBytes2 = mSession == null ? 0 : mSession.getGlRenderTotalRxGlDataBytes(2);
            txBytes = mSession == null ? 0 : mSession.getGlRenderTotalTxUncompressedBytes();
        }
        if (mLastStatsTime != 0) {
            msg += "  Rtt:" + mRttMs + "ms";
            if (mRemoteRender) {
                float rxBitrate = (int) (((rxBytes - mLastRxBytes) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                msg += "  Bitrate:" + (int) rxBitrate + "kbps";
                float ratect = (int) (((rxUncompressedBytes - mLastRxUncompressedBytes) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                msg += "  Comp:" + (int) (rxBitrate / ratect * 100) + "%";
                rxBitrate = (int) (((rxGlDataBytes0 - mLastRxGlDataBytes0) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                int rxBitrate1 = (int) (((rxGlDataBytes1 - mLastRxGlDataBytes1) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                int rxBitrate2 = (int) (((rxGlDataBytes2 - mLastRxGlDataBytes2) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                int txBitrate = (int) (((txBytes - mLastTxBytes) * 8) /
                        ((curTime - mLastStatsTime) / 1000f) / 1024);
                msg += "  Tx:" + txBitrate + "kbps";
                msg += '\n';
                msg += "Texture:" + (int) rxBitrate + "kbps (" + (int) (rxBitrate / ratect * 100) + "%)";
                msg += "  Buffer:" + (int) rxBitrate1 + "kbps (" + (int) (rxBitrate1 / ratect * 100) + "%)";
                msg += "  Vertex:" + (int) rxBitrate2 + "kbps (" + (int) (rxBitrate2 / ratect * 100) + "%)";
            } else {
                if (mRawVideoDecoder != null) {
                    msg += "  Bitrate:" + mRawVideoDecoder.getBitrate() / 1000 + "kbps";
                }
            }
        }
        if (mHasRxPktStatsUpdate) {
            msg += "  Lost:" + (int) (mLossRate * 100) + "%";
            msg += "  Rtt2:" + mRtt2 + "ms";
        }
        mLastStatsTime = curTime;
        mStatus.setText(msg);
        mLastRxBytes = rxBytes;
        mLastRxUncompressedBytes = rxUncompressedBytes;
        mLastRxGlDataBytes0 = rxGlDataBytes0;
        mLastRxGlDataBytes1 = rxGlDataBytes1;
        mLastRxGlDataBytes2 = rxGlDataBytes2;
        mLastTxBytes = txBytes;
    }

    /**
     * Any running decoder is replaced. Opus is decoded at 48000 Hz and every other mime at 44100
     * Hz, always with 2 channels; the third argument is channels*6, which is 12.
     */
    private void startAudioDecoder(String mime) {
        final int sampleRate = 44100;
        final int channels = 2;
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        if (TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_OPUS)) {
            mAudioDecoder = new OpusAudioDecoder(this, mime,
                    48000, channels * 6, channels);
        } else {
            mAudioDecoder = new AudioDecoder(this, mime, sampleRate, channels * 6, channels);
        }
        mAudioDecoder.start();
    }

    /**
     * Replaces any existing video player with one configured for minimal buffering and probing.
     * The display is set before the data source. If the URL is rejected, mPlayer stays null;
     * otherwise start is called right after prepareAsync.
     */
    private void startVideoPlayer(String playUrl) {
        if (mPlayer != null) {
            Log.i(LOG_TAG, "destroy old player");
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = new IjkMediaPlayer();
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024*1024);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0L);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32L);

        mPlayer.setDisplay(mSurface.getHolder());
        try {
            mPlayer.setDataSource(playUrl);
        } catch (IOException e) {
            Log.w(LOG_TAG, "failed to set data source:" + e.toString());
            mPlayer = null;
            return;
        }
        mPlayer.prepareAsync();
        mPlayer.start();
    }

    /**
     * Same low-buffering setup as the video player, minus the video-only options, and played on
     * STREAM_MUSIC. A rejected URL leaves mAudioPlayer null.
     */
    private void startAudioPlayer(String playUrl) {
        if (mAudioPlayer != null) {
            Log.i(LOG_TAG, "destroy old audio player");
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        mAudioPlayer = new IjkMediaPlayer();
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0L);
        mAudioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32L);

        try {
            mAudioPlayer.setDataSource(playUrl);
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.w(LOG_TAG, "failed to set data source:" + e.toString());
            mAudioPlayer = null;
            return;
        }
        mAudioPlayer.prepareAsync();
        mAudioPlayer.start();
    }

    /**
     * Stop and release are tried separately, each swallowing exceptions, so a failed stop still
     * lets release run. A null player is ignored.
     */
    private void releasePlayer(IjkMediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            // ignore exception
        }
        try {
            player.release();
        } catch (Exception e) {
            // ignore exception
        }
    }

    /**
     * Does nothing without a session, so IME events before connecting or after teardown are
     * dropped.
     */
    private void sendImeEvent(int subOp, int[] parameters) {
        if (mSession == null) {
            return;
        }
        mSession.sendImeEvent(subOp, parameters);
    }

    /**
     * Does nothing without a session; lifecycle keys sent before the first connection are
     * therefore lost.
     */
    private void sendKeyEvent(int action, int keyCode) {
        if (mSession == null) {
            return;
        }
        mSession.sendKeyEvent(action, keyCode);
    }

    /**
     * Captures 44.1 kHz mono 16-bit PCM from the default source, with a buffer five times the
     * platform minimum.
     */
    private AudioRecord createAudioRecord() {
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encodingFormat);
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                channelConfig, encodingFormat, minBufSize*5);
        return ar;
    }

    /**
     * Encoded microphone frames are dropped once recording has been disabled. The codec-config
     * flag is sent as a boolean so the remote can tell config data from audio.
     */
    private AudioEncoder.AudioFrameListener mAudioFrameListener = new AudioEncoder.AudioFrameListener() {
        @Override
        public void onAudioFrame(byte[] data, int flags) {
            if (mAudioRecord == null) {
                Log.w(LOG_TAG, "audio recording disabled, ignore");
                return;
            }
            if (mSession != null) {
                mSession.sendAudioRecordFrame((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, data);
            }
        }
    };

    /**
     * Forwards camera preview frames, JPEG pictures and autofocus results to the session when one
     * exists, and returns true in every case.
     */
    private CameraProxy.MessageListener mCameraCB = new CameraProxy.MessageListener() {
        @Override
        public boolean onPreviewFrame(int deviceId, boolean isEndOfFrame, boolean isKeyFrame, byte[] frame) {
            if (mSession != null) {
                mSession.sendCameraPreviewFrame(deviceId, isEndOfFrame, isKeyFrame, frame);
            }
            return true;
        }

        @Override
        public boolean onPictureTaken2(int deviceId, byte[] jpegData) {
            if (mSession != null) {
                mSession.sendCameraJpegFrame(deviceId, jpegData);
            }
            return true;
        }

        @Override
        public boolean onAutoFocusResult(int deviceId, int retCode, int retUserCode, int userCode2) {
            if (mSession != null) {
                mSession.sendCameraCallbackMsg(deviceId, retCode, retUserCode, userCode2);
            }
            return true;
        }
    };

    /**
     * Only code 1 (Blit) is recognized. Every other code maps to none, which
     * onRemoteCameraPreviewOp rejects.
     */
    enum RemoteCameraPreviewSubOp {
        Blit(1),
        none(0);
        final int code;
        RemoteCameraPreviewSubOp(int code) {
            this.code = code;
        }

        static RemoteCameraPreviewSubOp fromCode(int code) {
            switch (code) {
                case 1:
                    return Blit;
                default:
                    return none;
            }
        }
    }

    /**
     * A frame held while its decoder does not yet exist; the data array is stored by reference.
     */
    static class VideoFrameData {
        public boolean isKeyFrame;
        public boolean isEndOfFrame;
        public byte[] data;
        public long timestamp;
        public VideoFrameData(final byte[] data, final boolean isKeyFrame, final boolean isEndOfFrame,
                              final long timestamp) {
            this.isKeyFrame = isKeyFrame;
            this.isEndOfFrame = isEndOfFrame;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Decoder errors end the connection with no dialog, using a runnable posted to mHandler.
     * Errors after teardown are ignored.
     */
    private VideoDecoder2.ErrorListener mFatalErrorHandler =
            new VideoDecoder2.ErrorListener() {
        @Override
        public void onError(Exception e) {
            Log.e(LOG_TAG, "VideoDecoder.FatalErrorHandler.onError()" + ", mHasSession=" + mHasSession, e);
            if (!mHasSession) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    destroyConnectionSilently(mSessionSeq);
                }
            });
        }
    };

    /**
     * Tells the session about each network change. The sticky broadcast delivered on registration
     * is skipped, so only real changes are reported.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                networkInfo.getType();
            }
            if (isInitialStickyBroadcast()) {
                return;
            }
            if (mSession != null) {
                mSession.noteNetworkChanged();
            }
        }
    }

    /**
     * State of one document download. writtenOffset grows by each chunk written and must equal the
     * offset of the next chunk; totalSize is the announced size used for progress.
     */
    static class DocViewSession {
        public long writtenOffset = 0;
        public int handle;
        public long totalSize;
        public String fileName;
        public String mime;
        public OutputStream stream;
        public DocViewSession(int handle, String fileName, long size, String mime, OutputStream stream) {
            this.handle = handle;
            this.fileName = fileName;
            this.totalSize = size;
            this.mime = mime;
            this.stream = stream;
        }
    }
}
