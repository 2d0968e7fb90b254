/*
 * Runs the client side of one remote session: it opens the session, plays the media the remote
 * side sends, and sends local input, sensor, location, camera and microphone data back. The
 * constructor reads the options Bundle and default preferences and gives each device sensor a
 * handle. initConnection then calls createSession3, which builds SessionParams and registers this
 * object as the session's callback. The session callbacks send incoming media to IjkMediaPlayer
 * instances, a raw decoder, an audio decoder or per-handle remote codecs. A Handler runs the
 * stats, mock-location and QoS loops, and connected plus connectionSeq decide whether
 * destroyConnection3 tears anything down.
 */
package com.galtenor.yungame.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;
import com.galtenor.yungame.R;
import com.galtenor.yungame.token.TokenUtil;
import com.galtenor.yungame.client.AudioCodec;
import com.galtenor.yungame.client.AudioDecoder;
import com.galtenor.yungame.client.AudioEncoder;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.client.LocationMocker;
import com.galtenor.yungame.client.OpusAudioDecoder;
import com.galtenor.yungame.client.RemoteDecoderBase;
import com.galtenor.yungame.client.RemoteVideoDecoder;
import com.galtenor.yungame.client.RemoteVideoEncoder;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.client.VideoDecoder2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 远程会话的客户端实体：负责视频/音频输出、输入事件、传感器、定位、相机和通知的转发
 */
@SuppressWarnings({"NonAtomicOperationOnVolatileField", "FieldCanBeLocal", "unused", "CanBeFinal", "StaticInitializerReferencesSubClass"})
public class RemoteSessionController implements ZMCAPlayerController.Session.Callback {
    // Every log line uses this tag, and getLogName appends the session id to it for the stats log.
    private static final String LOG_TAG = "a";

    // Maps the subop code of a remote camera preview message to an operation. Only code 1 maps to
    // Blit; every other code gives none, and onRemoteCameraPreviewOp throws on none. The
    // constructor does not store its argument, so the mapping lives only in fromCode.
    enum RemoteCameraPreviewOp {
        Blit(1),
        none(0),
        ;
        RemoteCameraPreviewOp(int code) {
        }
        static RemoteCameraPreviewOp fromCode(int code) {
            switch (code) {
                case 1: return RemoteCameraPreviewOp.Blit;
                default: return none;
            }
        }
    }

    // Maps the subop code of a remote video decoder message to an operation, with codes 1 to 5 in
    // declaration order. Any other code gives none, and onRemoteVideoDecoderOp then throws
    // IllegalArgumentException. As in the other enums, only fromCode holds the numeric mapping.
    enum RemoteVideoDecoderOp {
        Create(1),
        Destroy(2),
        Control(3),
        Decode(4),
        VideoFrame(5),
        none(0),
        ;
        RemoteVideoDecoderOp(int code) {
        }
        static RemoteVideoDecoderOp fromCode(int code) {
            switch (code) {
                case 1: return RemoteVideoDecoderOp.Create;
                case 2: return RemoteVideoDecoderOp.Destroy;
                case 3: return RemoteVideoDecoderOp.Control;
                case 4: return RemoteVideoDecoderOp.Decode;
                case 5: return RemoteVideoDecoderOp.VideoFrame;
                default: return none;
            }
        }
    }

    // Maps the subop code of a remote video encoder message to an operation, with codes 1 to 4. An
    // unknown code gives none, and onRemoteVideoEncoderOp rejects it by throwing.
    enum RemoteVideoEncoderOp {
        Create(1),
        Destroy(2),
        Control(3),
        Encode(4),
        none(0),
        ;
        RemoteVideoEncoderOp(int code) {
        }
        static RemoteVideoEncoderOp fromCode(int code) {
            switch (code) {
                case 1: return RemoteVideoEncoderOp.Create;
                case 2: return RemoteVideoEncoderOp.Destroy;
                case 3: return RemoteVideoEncoderOp.Control;
                case 4: return RemoteVideoEncoderOp.Encode;
                default: return none;
            }
        }
    }

    // Holds one frame that arrived for a decoder handle before that decoder was created. The
    // frames are replayed in arrival order ahead of the next frame once the handle gets a decoder.
    // The payload array is kept by reference, not copied.
    static class PendingVideoFrame {
        /**
         * keyFrame comes from bit 0 and endOfPacket from bit 1 of the message's arg2, so arg2 = 3
         * sets both.
         */
        public boolean keyFrame;
        public boolean endOfPacket;
        public long timestampUs;
        public byte[] data;

        public PendingVideoFrame(byte[] data, boolean keyFrame, boolean endOfPacket, long timestampUs) {
            this.keyFrame = keyFrame;
            this.endOfPacket = endOfPacket;
            this.timestampUs = timestampUs;
            this.data = data;
        }
    }

    // host app data
    private int sessionId;
    private Context context;
    private int displayWidth;
    private int displayHeight;
    private Surface surface;
    private Bundle options;
    private SessionListener sessionListener;
    private int displayDpi;
    // serverAddr comes from the server_addr option and may be null when that key is absent.
    // serverPort defaults to 12345.
    private String serverAddr;
    private int serverPort;
    private String homePackage;
    private String logName;
    // The preferences instance the constructor and initConnection read. createSession3 and
    // updateDisplay fetch the default preferences again on their own.
    private SharedPreferences prefs;

    // Set once, under the lock on this, by the first onNetworkError while connected, so later
    // errors post no further close notice. Nothing in this class clears it again.
    private boolean networkErrorReported = false;
    // The video player started by onVideoAudioUrl. qosRunnable reads its current frame sequence,
    // and onDisplayConfigChanged refuses a raw decoder while it exists.
    private IjkMediaPlayer player = null;
    // When set, audio arrives over the stream URL, and onAudioOutputConfigChanged then accepts
    // only aac-lc instead of building a decoder.
    private IjkMediaPlayer audioPlayer = null;
    // Created by onDisplayConfigChanged for avc or hevc output and fed by onVideoFrame.
    // updateDisplay and every new display config destroy it first.
    private VideoDecoder2 rawVideoDecoder = null;
    // Decodes the frames from onAudioFrame. It is rebuilt only when onAudioOutputConfigChanged
    // reports a different mime.
    private AudioCodec audioDecoder = null;
    // These three flags are read once from the options in the constructor and default to false
    // when there are no options.
    private boolean enableAudioOutput = false;
    private boolean enableVideoOutput = false;
    private boolean enableSharedCameraPreview = false;
    private SensorManager sensorManager;
    // The list order defines the sensor handles: index i is handle i + 1. indexOfSensor,
    // createSession3's SensorInfo list, sensorSubscriptions and onSensorOp all rely on that same
    // numbering.
    private List<Sensor> sensors;
    private LocationManager locationManager;
    // The base location for mock updates. While it is non-null, mockLocationRunnable keeps
    // rescheduling itself and locationListener ignores real fixes.
    private LocationMocker mockLocationSnapshot = null;
    // Read from pref_remote_render. It chooses between remote render, where the session draws into
    // the surface, and local decoding with a video stream encoder config.
    private boolean remoteRender = false;
    // True from initConnection until destroyConnection3. onVideoFrame and onNetworkError check it
    // so they drop work that arrives after teardown.
    private boolean connected = false;
    // initConnection increments it, and destroyConnection3 acts only when the caller's seq equals
    // it.
    private int connectionSeq = 0; // 用来保证对destroyConnection和initConnection的顺序操作
    private String sessionToken;
    private ZMCAPlayerController.Session session = null;
    // Set by initConnection. onPackageNotificationOp plays the default sound only for
    // notifications that arrive more than 5000 ms after it.
    private long connectTime = 0;
    private boolean mockLocationEnabled;
    // Zero means reportStats has no earlier sample yet, so that run only records a baseline.
    private long lastStatsTime = 0;
    // The last value from onEchoDelay, which reportStats logs as Rtt.
    private int echoDelay = 0;
    private long lastRxBytes = 0;
    private boolean unusedFlag = false;

    // Keyed by the decoder handle in arg1. Both onRemoteVideoDecoderOp and destroyConnection3 lock
    // on the map itself, so teardown cannot overlap a decoder operation.
    private Map<Integer, RemoteDecoderBase> remoteVideoDecoders = new HashMap<>();
    // Frames waiting for a decoder that does not exist yet, keyed by the same handle. They use
    // their own lock, which is always taken inside the decoders lock.
    private Map<Integer, List<PendingVideoFrame>> pendingVideoFrames = new HashMap<>();

    // Remote encoders keyed by handle, guarded by locking on the map just like the decoders.
    private Map<Integer, RemoteVideoEncoder> remoteVideoEncoders = new HashMap<>();

    // The start bitrate in bits per second. The video_stream_start_bitrate option or an
    // updateDisplay bundle can replace it, and maxBitrate is set to twice this value.
    private int videoBitrate = 2000000;

    // The constructor forces this to false when there is no surface. createSession3 sends it as
    // the initial video stream encode state.
    private boolean videoStreamEnabled = true;
    // Sent inverted as disable-audio-encode-on-start. setAudioEncodeEnabled sends a change to the
    // live session.
    private boolean audioEncodeEnabled = true;
    // Non-null only while the remote side has recording turned on through onAudioRecordOp, and
    // audioRecordCallback drops frames when it is null.
    private AudioEncoder audioRecorder;
    // Set by initConnection: a shared singleton in shared-preview mode, otherwise a proxy owned by
    // this connection.
    private CameraProxy cameraProxy;

    /**
     * 传感器订阅
     */
    static class SensorSubscription {
        /**
         * The periods are in microseconds. They start at zero and are set by the batch opcode of
         * onSensorOp; the sensor and active flag passed to the constructor are not kept.
         */
        int samplingPeriodUs;
        int maxLatencyUs;
        public SensorSubscription(Sensor sensor, boolean activeSubscription, int samplingPeriodUs, int maxLatencyUs) {
            this.samplingPeriodUs = samplingPeriodUs;
            this.maxLatencyUs = maxLatencyUs;
        }
    }
    // Filled by the constructor with one entry per handle, 1 to n. onSensorOp rejects handles that
    // have no entry.
    private HashMap<Integer, SensorSubscription> sensorSubscriptions = new HashMap<>();

    // Bound to the looper of the thread that constructs this object. The three periodic runnables
    // and the network-error close notice all run there.
    private final Handler handler = new Handler();
    // Logs stats every 500 ms and reschedules itself every time, until stopTimers removes it.
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            reportStats();
            handler.postDelayed(this, 500);
        }
    };
    // Sends the next mock location every 1000 ms, but only while mock mode is on and a base
    // snapshot exists. Otherwise it runs once and does not reschedule, so the posts in startTimers
    // and in the location paths are what restart it.
    private final Runnable mockLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "mMockLocationR run");
            if (mockLocationEnabled && mockLocationSnapshot != null) {
                Location location = mockLocationSnapshot.nextLocation();
                sendLocationEvent(location);
                handler.postDelayed(this, 1000 /*ms*/);
            }
        }
    };
    // Every 1000 ms it reports the video player's current frame sequence. It reschedules even when
    // there is no session or player yet, so the reports start once both exist.
    private final Runnable qosRunnable = new Runnable() {
        @Override
        public void run() {
            if (session != null && player != null) {
                session.sendQosEvent(player.getCurrentVideoFrameSeq(), 0, 0);
            }
            handler.postDelayed(this, 1000);
        }
    };

    // Encodes the masked action as one character for sendMotionEvent. Any other action, such as
    // hover or scroll, gives char 0, which is still sent.
    private char motionActionCode(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: return 'd';
            case MotionEvent.ACTION_POINTER_DOWN: return 'e';
            case MotionEvent.ACTION_UP: return 'u';
            case MotionEvent.ACTION_POINTER_UP: return 'v';
            case MotionEvent.ACTION_MOVE: return 'm';
            case MotionEvent.ACTION_CANCEL: return 'c';
        }
        return 0;
    }

    // Returns the 1-based handle by comparing object identity against the enumerated list, for
    // example 3 for the third sensor. It returns -1 for a sensor that is not in that list.
    private int indexOfSensor(Sensor sensor) {
        if (sensors != null) {
            for (int i = 0; i < sensors.size(); i++) {
                Sensor t = sensors.get(i);
                if (t == sensor) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    // A single listener shared by every sensor. onSensorOp registers it per sensor, and each
    // reading is logged and sent to the session.
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(LOG_TAG, "onAccuracyChanged to " + accuracy + " on sensor:" + sensor.toString());
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(LOG_TAG, "onSensorChanged:" + event.toString() + ", sensor:" + event.sensor.toString());
            sendSensorEvent(event);
        }
    };

    // Without mock mode, each real fix is sent as is. With mock mode, only the first fix after the
    // snapshot is cleared seeds a LocationMocker and restarts the mock loop; later fixes are
    // ignored until a disable request clears the snapshot.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(LOG_TAG, "onLocationChanged:" + location.toString());
            if (mockLocationEnabled) {
                if (mockLocationSnapshot == null) {
                    mockLocationSnapshot = new LocationMocker(location);
                    handler.removeCallbacks(mockLocationRunnable);
                    handler.post(mockLocationRunnable);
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

    // Control payloads are semicolon-separated key=value pairs. For
    // "width=1280;height=720;mime=video/avc" this returns "video/avc". A pair with a second '='
    // splits into more than two parts and is skipped, and a missing key returns "", which callers
    // reject.
    private String parseMime(String mime) {
        if (TextUtils.isEmpty(mime)) return "";
        String[] values = mime.split(";");
        if (values != null) {
            for (String value : values) {
                String[] keyPair = value.split("=");
                if (keyPair != null && keyPair.length == 2) {
                    if ("mime".equals(keyPair[0])) {
                        return keyPair[1];
                    }
                }
            }
        }
        return "";

    }

    // Writes only the keys it finds into the Point, so callers start it at (0,0) and then reject
    // non-positive sizes. A non-numeric or negative value becomes 0: "width=-5;height=720" gives
    // (0,720).
    private void parseDimensions(String dimensionSpec, Point dimensions) {
        if (TextUtils.isEmpty(dimensionSpec)) return;
        String[] values = dimensionSpec.split(";");
        if (values != null) {
            for (String value : values) {
                String[] keyPair = value.split("=");
                if (keyPair != null && keyPair.length == 2) {
                    if ("width".equals(keyPair[0])) {
                        int width;
                        try {
                            width = Integer.parseInt(keyPair[1]);
                        } catch (NumberFormatException ignored) {
                            width = 0;
                        }
                        if (width < 0) {
                            width = 0;
                        }
                        dimensions.x = width;
                        continue;
                    }
                    if ("height".equals(keyPair[0])) {
                        int height;
                        try {
                            height = Integer.parseInt(keyPair[1]);
                        } catch (NumberFormatException ignored) {
                            height = 0;
                        }
                        if (height < 0) {
                            height = 0;
                        }
                        dimensions.y = height;
                    }
                }
            }
        }
    }

    // Stops at the first isSyncMode pair. Any non-zero integer means true, so "isSyncMode=1" is
    // true, while "isSyncMode=abc" and a missing key are false.
    private boolean parseSyncMode(String syncMode) {
        if (TextUtils.isEmpty(syncMode)) return false;
        String[] values = syncMode.split(";");
        int isSync = 0;
        if (values != null) {
            for (String value : values) {
                String[] keyPair = value.split("=");
                if (keyPair != null && keyPair.length == 2) {
                    if ("isSyncMode".equals(keyPair[0])) {
                        try {
                            isSync = Integer.parseInt(keyPair[1]);
                        } catch (NumberFormatException ignored) {
                            isSync = 0;
                        }
                        break;
                    }
                }
            }
        }
        return isSync != 0;
    }

    // Tears down without calling onSessionClosed. This is the only caller of destroyConnection3 in
    // the class.
    private void destroyConnectionSilently(int seq) {
        destroyConnection3(seq, false);
    }

    // stop and release sit in separate try blocks, so a failing stop still lets release run. A
    // null player is ignored.
    private void releasePlayer(IjkMediaPlayer player) {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    private void releaseRawVideoDecoder(VideoDecoder2 decoder) {
        if (decoder == null) return;
        decoder.destroy();
    }

    // Releases everything tied to the current connection. The camera, codecs, recorder, players
    // and decoders all go before the session, because several of them were built with the session.
    // The session is destroyed last, and the listener is told only when notify is true.
    private void destroyConnection3(int seq, boolean notify) {
        // A stale seq is ignored, so a teardown meant for an earlier connection cannot destroy one
        // that initConnection started later.
        if (seq != connectionSeq) {
            Log.w(LOG_TAG, "call destroyConnection with seq="+seq+" not match with current mSeq="+ connectionSeq);
            return;
        }

        // This guard makes repeated destroy or stop calls harmless once the connection is gone.
        if (!connected) {
            Log.i(LOG_TAG, "no active session, ignore destroyConnection");
            return;
        }

        Log.i(LOG_TAG, "start destroyConnection(showMessage="+notify+")");

        // destroy camera proxy
        if (enableSharedCameraPreview) {
            // In shared mode the proxy is the singleton, so only this session is detached from it.
            if (cameraProxy != null) {
                cameraProxy.destroySession(session);
                cameraProxy = null;
            }
        } else {
            // Otherwise the proxy belongs to this connection and is destroyed completely.
            if (cameraProxy != null) {
                cameraProxy.destroy();
                cameraProxy = null;
            }
        }

        // destroy remote video decoder
        synchronized (remoteVideoDecoders) {
            // Null map values are logged and skipped, and the map is cleared while the lock is
            // still held. Pending frames are kept in their own map.
            if (!remoteVideoDecoders.isEmpty()) {
                for (Map.Entry<Integer, RemoteDecoderBase> entry : remoteVideoDecoders.entrySet()) {
                    RemoteDecoderBase decoder = entry.getValue();
                    if (decoder == null) {
                        Log.w(LOG_TAG, "null RemoteVideoDecoder for handle " + entry.getKey());
                        continue;
                    }
                    decoder.destroy();
                }
            }
            remoteVideoDecoders.clear();
        }

        // destroy remote video encoder
        synchronized (remoteVideoEncoders) {
            // The same lock onRemoteVideoEncoderOp takes, so no encode runs on an encoder while it
            // is destroyed.
            for (RemoteVideoEncoder encoder : remoteVideoEncoders.values()) {
                if (encoder != null) {
                    encoder.destroy();
                }
            }
            remoteVideoEncoders.clear();
        }

        // destroy audio recorder
        if (audioRecorder != null) {
            // Stopped with the same false argument that onAudioRecordOp uses. Clearing the field
            // makes any late callback frames get dropped.
            audioRecorder.stop(false);
            audioRecorder = null;
        }

        // destroy sensor resources
        sensorManager.unregisterListener(sensorListener);

        // destroy location listener
        locationManager.removeUpdates(locationListener);

        // destroy ijkplayer instances
        releasePlayer(player);
        // The video and audio players are released and then cleared, so qosRunnable and the next
        // onVideoAudioUrl see no old instance.
        player = null;
        releasePlayer(audioPlayer);
        audioPlayer = null;
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }

        // Cleared before the session is destroyed, so onVideoFrame drops frames from here on and
        // onNetworkError ignores errors.
        connected = false;
        releaseRawVideoDecoder(rawVideoDecoder);
        rawVideoDecoder = null;
        if (session != null) {
            session.destroy();
            session = null;
        }

        // destroyConnectionSilently always passes false. The listener still hears of network
        // errors through onNetworkError.
        if (notify) {
            notifySessionClosed();
        }
        Log.i(LOG_TAG, "end destroyConnection");
    }

    // 创建连接
    private void initConnection(int width, int height) {
        // If already connected with the same size, this returns at once. A different size tears
        // the old connection down silently and rebuilds it. A new connection increments
        // connectionSeq, creates the session, then sets up the camera proxy.
        Log.d(LOG_TAG, "initConnection");
        if (connected) {
            if (this.displayWidth != width || this.displayHeight != height) {
                Log.i(LOG_TAG, "connection has been init before, destroy it");
                destroyConnectionSilently(connectionSeq);
            } else {
                Log.i(LOG_TAG, "connection has been init before, no properties changed, return");
                return;
            }
        }

        this.displayWidth = width;
        this.displayHeight = height;
        // connected and the new seq are set before the session exists, so a teardown issued with
        // the previous seq is ignored. An exception after this point still leaves connected true.
        connected = true; ++connectionSeq;
        connectTime = System.currentTimeMillis();

        createSession3();

        if (enableSharedCameraPreview) {
            if (remoteRender) {
                throw new RuntimeException("shared camera preview not supported in remote render mode");
            }
            // Shared mode uses the application-context singleton, which reads its RTMP address
            // from a preference and reports back through cameraCallback.
            cameraProxy = CameraProxy.getInstance(context.getApplicationContext());
            cameraProxy.parseRtmpUrl(prefs.getString("pref_custom_rtmp_server_addr", "rtmp://10.0.0.95:1935/mystream/1"));
            cameraProxy.setSessionListener(session, cameraCallback);
        } else {
            // Without shared preview, each connection gets its own proxy, bound to this session
            // and render mode.
            cameraProxy = new CameraProxy(context, session, remoteRender);
            cameraProxy.setMessageListener(cameraCallback);
        }
    }

    // Stops any existing decoder first. audio/opus uses OpusAudioDecoder at 48000 Hz, and any
    // other mime uses AudioDecoder at 44100 Hz, both stereo 16-bit PCM. The new decoder starts
    // right away so onAudioFrame can queue to it.
    private void createAudioDecoder(String mime) {
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }
        audioDecoder = TextUtils.equals(mime, "audio/opus") ?
                new OpusAudioDecoder(context, mime, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
                : new AudioDecoder(context, mime, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioDecoder.start();
    }

    // Replaces any running video player. The options turn off packet buffering, set the high-water
    // marks to zero, drop late frames and shrink stream probing, so playback starts on the first
    // packets.
    private void startVideoPlayer(String url) {
        if (null != player) {
            Log.i(LOG_TAG, "destroy old player");
            player.stop();
            player.release();
            player = null;
        }

        player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);

        // The surface is attached before the source is set. With a null surface the player has
        // nowhere to draw.
        player.setSurface(surface);
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            Log.w(LOG_TAG, "failed to set data source:"+e.toString());
            player = null;
            return;
        }
        // start follows prepareAsync at once, without waiting for a prepared callback.
        player.prepareAsync();
        player.start();
    }

    // Like startVideoPlayer but without the video-only options, and it plays on the music stream.
    // A failed source clears audioPlayer, so onAudioOutputConfigChanged falls back to the decoder
    // path.
    private void startAudioPlayer(String url) {
        if (null != audioPlayer) {
            Log.i(LOG_TAG, "destroy old audio player");
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        audioPlayer = new IjkMediaPlayer();
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);

        try {
            audioPlayer.setDataSource(url);
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.w(LOG_TAG, "failed to set data source:"+e.toString());
            audioPlayer = null;
            return;
        }
        audioPlayer.prepareAsync();
        audioPlayer.start();
    }

    // Events are dropped while there is no session. The handle comes from indexOfSensor, so it
    // matches the SensorInfo numbering sent at session creation.
    private void sendSensorEvent(SensorEvent event) {
        if (session == null) return;
        session.sendSensorEvent(
                indexOfSensor(event.sensor), event.sensor.getType(), event.accuracy,
                event.timestamp, event.values);
    }

    // Sends the provider, position, accuracy and both timestamps of the fix, or nothing while
    // there is no session.
    private void sendLocationEvent(Location location) {
        if (session == null) return;
        session.sendLocationEvent(location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime(), location.getElapsedRealtimeNanos());
    }

    // Builds SessionParams from fields and preferences, then creates the session through the
    // controller singleton with this object as the callback. The initial video stream encode state
    // is sent right after. initConnection calls it after the display size is set, because both the
    // params and the encoder config read that size.
    private void createSession3() {
        // Each extension name ends in a space, so appending them builds a space-separated list;
        // with both flags on, the string holds both names, each followed by a space.
        final String ANDROID_EMU_rgr_force_disable_data_cache = "ANDROID_EMU_rgr_force_disable_data_cache ";
        final String ANDROID_EMU_rgr_enable_remote_test_mode = "ANDROID_EMU_rgr_enable_remote_test_mode ";

        int keyFrameRate = 3000;
        int idrIFrameRate = 0;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final boolean forceDisableDataCache = prefs.getBoolean("pref_force_disable_data_cache", false);
        final boolean remoteIme = prefs.getBoolean("pref_remote_ime", true);
        prefs.getBoolean("pref_remote_net_proxy", true);
        // 1 when the UDP preference is on, which is the default, otherwise 0. A non-zero value
        // also turns on KCP NACK mode below.
        final int transportType = prefs.getBoolean("pref_transport_type_udp", true) ? 1 : 0;
        final boolean videoCBRMode = prefs.getBoolean("pref_video_cbr_mode", false);
        String optionalGlExtensions = ""; // optional GL extensions
        if (forceDisableDataCache) {
            optionalGlExtensions += ANDROID_EMU_rgr_force_disable_data_cache;
        }
        if (surface == null) {
            // 没有本地surface时启用远程测试模式
            optionalGlExtensions += ANDROID_EMU_rgr_enable_remote_test_mode;
        }

        SessionParams createParams = new SessionParams();
        createParams.serverAddr = serverAddr;
        createParams.serverPort = serverPort;
        createParams.token = sessionToken;
        createParams.displayWidth = displayWidth;
        createParams.displayHeight = displayHeight;
        createParams.displayDpi = displayDpi;
        createParams.homePackage = homePackage;
        // optional GL extensions
        createParams.optionalGlExtensions = optionalGlExtensions;
        // GL shader cache path
        createParams.glDataCacheDir = context.getDir("GLCache" + sessionId, Context.MODE_PRIVATE).getAbsolutePath();
        // 256 * 1024 = 262144. The GL cache directory above is named after sessionId, so sessions
        // with different ids use separate private directories.
        createParams.glDcoThreshold = 256 /*KiB*/ * 1024;
        // 无远程存储
        createParams.remoteStorageDir = null;
        // The DNS servers are sent as one string joined with ';'.
        createParams.remoteDnsServers = TextUtils.join(";", new String[] { "114.114.114.114", "8.8.8.8" });
        createParams.transportType = transportType;
        createParams.setRemoteRender(remoteRender);
        // 远程IME
        createParams.setRemoteIme(remoteIme);
        // 关闭远程网络代理
        createParams.setRemoteNetProxy(false);
        // NACK mode is requested only for the UDP transport.
        if (transportType != 0) {
            createParams.setEnableVideoStreamKcpNackMode(true);
        }

        // The stream encoder config is sent only when frames are decoded locally. Mode 2 or 1
        // follows the CBR preference, and maxBitrate is twice the bitrate: 2000000 becomes
        // 4000000. fps comes from pref_video_fps and defaults to 30.
        if (!remoteRender) {
            final int bitrateMode = videoCBRMode ? /*VIDEO_STREAM_ENCODING_BITRATE_MODE_CBR*/2 : /*VIDEO_STREAM_ENCODING_BITRATE_MODE_VBR*/1;
            SessionParams.VideoStreamEncCfg encCfg = new SessionParams.VideoStreamEncCfg();
            encCfg.bitrateMode = bitrateMode;
            encCfg.bitrate = videoBitrate;
            encCfg.maxBitrate = videoBitrate * 2;
            encCfg.iframeInterval = keyFrameRate;
            encCfg.idrInterval = idrIFrameRate;
            encCfg.fps = prefs.getInt("pref_video_fps", 30);
            encCfg.videoWidth = displayWidth;
            encCfg.videoHeight = displayHeight;
            createParams.initVideoStreamEncCfg = encCfg;
        }

        // sensors
        if (sensors != null && !sensors.isEmpty()) {
            // SensorInfo gets handle i + 1, the same numbering indexOfSensor and
            // sensorSubscriptions use.
            createParams.sensors = new ArrayList<>();
            for (int i = 0; i < sensors.size(); ++i) {
                Sensor sensor = sensors.get(i);
                SessionParams.SensorInfo sensorInfo = SessionParams.SensorInfo.build(sensor, i + 1);
                createParams.sensors.add(sensorInfo);
            }
        } else {
            createParams.sensors = Collections.emptyList();
        }

        // cameras
        List<Integer> sharedCameraIds = new ArrayList<>();
        // Each camera is described by id, facing, orientation and its flattened parameter string.
        // With no cameras, the cameras field is not set here.
        final int cameraCount = CameraProxy.getCameraCount();
        if (cameraCount > 0) {
            createParams.cameras = new ArrayList<>();
            for (int i = 0; i < cameraCount; ++i) {
                Camera.CameraInfo cameraInfo = CameraProxy.getCameraInfo(i);
                Camera.Parameters cameraParameters = CameraProxy.getCameraParameters(i);

                CameraProxy.getInstance(context).setSharedCameraIdMap(null);
                // In shared-preview mode, every camera that does not face the front is collected
                // as shared.
                if (enableSharedCameraPreview && cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    sharedCameraIds.add(i);
                }
                SessionParams.CameraInfo cameraInfo1 = SessionParams.CameraInfo.build(
                        i, cameraInfo.facing, cameraInfo.orientation, cameraParameters.flatten());
                createParams.cameras.add(cameraInfo1);
            }
            // Sends the shared ids to the singleton as an int array, or null when no camera
            // qualified.
            if (enableSharedCameraPreview) {
                int[] sharedIds = null;
                if (sharedCameraIds.size() > 0) {
                    sharedIds = new int[sharedCameraIds.size()];
                    for (int i = 0; i < sharedCameraIds.size(); ++i) {
                        sharedIds[i] = sharedCameraIds.get(i);
                    }
                }
                CameraProxy.getInstance(context).disableCamerasInSharedPreview(sharedIds);
            }
        }
        // The shared-preview flag is set even when there are no cameras.
        createParams.setCameraSharedPreview(enableSharedCameraPreview);

        // The client offers only these two AAC mimes for the audio it sends.
        List<String> supportedAudioMimes = new ArrayList<>();
        supportedAudioMimes.add("audio/aac-eld");
        supportedAudioMimes.add("audio/aac-lc");
        createParams.supportedAudioMimes = supportedAudioMimes;
        // Inverted because the params field stores the disabled state.
        createParams.setDisableAudioEncodeOnStart(!audioEncodeEnabled);

        // From here the session calls back into this object's on* methods.
        session = ZMCAPlayerController.getInstance().createSession(createParams, this);

        // 按当前设置开启或关闭视频流编码
        session.sendVideoStreamEncOp(videoStreamEnabled);
    }

    // The reason is always empty. Nothing happens without a listener.
    private void notifySessionClosed() {
        if (sessionListener != null) {
            sessionListener.onSessionClosed(sessionId, "");
        }
    }

    // Built once and then cached, as LOG_TAG followed by the session id.
    private String getLogName() {
        if (logName == null) {
            logName = LOG_TAG + sessionId;
        }
        return logName;
    }
    // Logs the round-trip time, plus the received bitrate in remote render mode. The bitrate is
    // bytes delta * 8 / seconds / 1024: 128000 bytes in 500 ms gives 1024000 / 0.5 / 1024 = 2000
    // kbps. The first run only stores the baseline and logs an empty line.
    private void reportStats() {
        final long currentTime = System.currentTimeMillis();
        final long rxBytes = session!= null && remoteRender ? session.getGlRenderTotalRxBytes() : 0;
        String msg = "";
        if (lastStatsTime != 0) {
            msg += "Rtt:" + echoDelay + "ms";
            // only report bitrate in remote render mode
            if (remoteRender) {
                msg += "  Bitrate:" + (int)(((rxBytes - lastRxBytes) * 8.0f / ((currentTime - lastStatsTime) / 1000f)) / 1024.0f) + "kbps";
            }
        }
        lastStatsTime = currentTime;
        Log.i(getLogName(), msg);
        lastRxBytes = rxBytes;
    }

    // Passes camera focus results, preview frames and JPEG captures to the session. They are
    // dropped while there is none, and each method reports true.
    private final CameraProxy.MessageListener cameraCallback = new CameraProxy.MessageListener() {
        @Override
        public boolean onAutoFocusResult(int cameraId, int msgType, int arg1, int arg2) {
            if (session != null) {
                session.sendCameraCallbackMsg(cameraId, msgType, arg1, arg2);
            }
            return true;
        }

        @Override
        public boolean onPreviewFrame(int cameraId, boolean keyFrame, boolean endPacket, byte[] frame) {
            if (session != null) {
                session.sendCameraPreviewFrame(cameraId, keyFrame, endPacket, frame);
            }
            return true;
        }

        @Override
        public boolean onPictureTaken2(int cameraId, byte[] jpegData) {
            if (session != null) {
                session.sendCameraJpegFrame(cameraId, jpegData);
            }
            return true;
        }
    };

    // Frames that arrive after onAudioRecordOp or teardown cleared the recorder are dropped. Bit
    // value 2 of flags becomes the boolean argument of sendAudioRecordFrame.
    private final AudioEncoder.AudioFrameListener audioRecordCallback = new AudioEncoder.AudioFrameListener() {
        @Override
        public void onAudioFrame(byte[] frameData, int flags) {
            if (audioRecorder == null) {
                Log.w(LOG_TAG, "audio recording disabled, ignore");
                return;
            }
            if (session != null) {
                session.sendAudioRecordFrame((flags & 2) != 0, frameData);
            }
        }
    };

    // Mono 16-bit capture at 44100 Hz, with a buffer five times the platform minimum; a minimum of
    // 3584 bytes would give 17920.
    private AudioRecord createAudioRecord() {
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 5);
        return record;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // public methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public RemoteSessionController (int sessionId, Context context, int displayWidth, int displayHeight, Surface surface, Bundle options, SessionListener listener) {
        // The constructor does all setup and connects at once. It reads the options and
        // preferences, enumerates the sensors, calls initConnection, hands the surface to the
        // session in remote render mode, and then startTimers.
        this.sessionId = sessionId;
        this.context = context;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.surface = surface;
        if (surface == null) {
            // force disable video stream enc op if surface is null
            this.videoStreamEnabled = false;
        }
        this.options = options;
        this.sessionListener = listener;

        this.displayDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Missing keys give null strings, port 12345 and false flags. Audio encoding stays on
        // unless disable_audio_encode_on_start is set.
        if (this.options != null) {
            this.serverAddr = this.options.getString("server_addr");
            this.serverPort = this.options.getInt("server_port", 12345);
            this.homePackage = this.options.getString("home_package");
            this.sessionToken = this.options.getString("session_token");

            this.enableAudioOutput = this.options.getBoolean("enable_audio_output", false);
            this.enableVideoOutput = this.options.getBoolean("enable_video_output", false);
            this.enableSharedCameraPreview = this.options.getBoolean("enable_shared_camera_preview", false);
            this.options.getBoolean("enable_monkey_test", true);
            this.audioEncodeEnabled = !this.options.getBoolean("disable_audio_encode_on_start", false);
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A null or empty session_token option falls back to TokenUtil.
        if (TextUtils.isEmpty(this.sessionToken)) {
            this.sessionToken = TokenUtil.getToken(this.context);
        }
        // The IjkMediaPlayer native libraries must be loaded before any player is created in the
        // callbacks.
        IjkMediaPlayer.loadLibrariesOnce(null);

        // setup sensors, and register all sensors but not activate them
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // Every subscription starts with zero periods until a batch opcode sets them.
        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (sensors != null) {
            for (int i = 0; i < sensors.size(); ++i) {
                sensorSubscriptions.put( i + 1, new SensorSubscription(sensors.get(i), false, 0, 0));
            }
        }

        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Read once; later changes to the preference do not affect this object.
        this.mockLocationEnabled = this.prefs.getBoolean("pref_mock_location", /*default false*/false);
        Log.i(LOG_TAG, "mMockLocation="+this.mockLocationEnabled);

        // The start-bitrate option is honoured only when frames are decoded locally, because only
        // then is an encoder config sent.
        this.remoteRender = this.prefs.getBoolean("pref_remote_render", /*default false*/false);
        if (!this.remoteRender && this.options != null) {
            final int defaultBitrate = 2000000; // bps
            videoBitrate = this.options.getInt("video_stream_start_bitrate", defaultBitrate);
        }
        if (!remoteRender && player != null) {
            player.setSurface(surface);
        }
        // connected is still false here, so this always creates a fresh connection with the
        // constructor's size.
        initConnection(displayWidth, displayHeight);
        if (this.remoteRender && this.session != null) {
            // set surface to be used in remote render mode
            this.session.updateDisplay(surface, 0, 0);
        }
        // startTimers runs after the session exists, so its wakeup key presses are delivered.
        startTimers();
    }

    // Sends a touch event with positions scaled to the display size: x = 540 on a 1080-wide
    // display becomes 0.5. The last argument is event time minus down time, in milliseconds.
    void sendMotionEvent(MotionEvent e) {
        if (session==null) return;
        char action = motionActionCode(e);
        // Only pointer down and up carry a pointer index, taken from the action bits; every other
        // action sends 0.
        int actionIndex = (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                           e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) ? (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0;

        int touchCount = e.getPointerCount();
        int[] pointerId = new int[touchCount];
        float[] coordinateX = new float[touchCount];
        float[] coordinateY = new float[touchCount];
        for (int i = 0; i < e.getPointerCount(); ++i) {
            pointerId[i] = e.getPointerId(i);
            // 转换为相对坐标值
            coordinateX[i] = e.getX(i) / this.displayWidth;
            // Division by zero is not guarded, so displayWidth and displayHeight are expected to
            // be non-zero.
            coordinateY[i] = e.getY(i) / this.displayHeight;
        }
        session.sendMotionEvent(action, actionIndex, pointerId, coordinateX, coordinateY, (int)(e.getEventTime()-e.getDownTime()));
    }

    // Key events are dropped while there is no session.
    void sendKeyEvent(int action, int keyCode) {
        if (session==null) return;
        session.sendKeyEvent(action, keyCode);
    }

    // Tears down the current connection without notifying the listener, and leaves the timers
    // running; stop does both.
    public void destroy() {
        destroyConnectionSilently(connectionSeq);
    }

    /**
     * stops the periodic tasks and sends a sleep key to the remote side
     */
    public void stopTimers() {
        // Each task is removed before anything else, so no loop posts again after this call.
        handler.removeCallbacks(statsRunnable);
        handler.removeCallbacks(mockLocationRunnable);
        handler.removeCallbacks(qosRunnable);

        // This needs a live session. After destroy, sendKeyEvent drops both key presses.
        sendKeyEvent(KeyEvent.ACTION_DOWN, 223 /* KEYCODE_SLEEP */);
        sendKeyEvent(KeyEvent.ACTION_UP, 223 /* KEYCODE_SLEEP */);
    }

    /**
     * sends a wakeup key to the remote side and starts the periodic tasks
     */
    public void startTimers() {
        // The wakeup key presses go out before the loops are posted.
        sendKeyEvent(KeyEvent.ACTION_DOWN, 224 /* KEYCODE_WAKEUP */);
        sendKeyEvent(KeyEvent.ACTION_UP, 224 /* KEYCODE_WAKEUP */);

        // Each call posts a new loop of each task without removing pending ones, so calls should
        // alternate with stopTimers to keep a single loop of each.
        handler.post(statsRunnable);
        handler.post(mockLocationRunnable);
        handler.post(qosRunnable);
    }

    // The timers stop first, while the session still exists to receive the sleep key. Then the
    // video player is released, the remote display detached and the connection torn down.
    public void stop() {
        stopTimers();

        releasePlayer(player);
        player = null;

        // In remote render mode, the surface is detached from the session before the session is
        // destroyed.
        if (remoteRender && session != null) {
            session.updateDisplay(null, 0, 0);
        }

        destroy();
    }

    public ZMCAPlayerController.Session getSession() {
        return session;
    }

    // Sends an update to the session only when the value changes. It needs a live session.
    public void setAudioEncodeEnabled(boolean enabled) {
        boolean changed = this.audioEncodeEnabled != enabled;
        this.audioEncodeEnabled = enabled;
        if (changed) {
            this.session.sendAudioStreamEncOp(enabled);
        }
    }

    // Not allowed in remote render mode, where no stream encoder was configured. Otherwise the
    // change is sent only when the value differs.
    public void setVideoStreamEnabled(boolean enabled) {
        if (remoteRender) {
            throw new IllegalStateException("call setEnableVideoStream while in remote render mode");
        }
        boolean changed = this.videoStreamEnabled != enabled;
        this.videoStreamEnabled = enabled;
        if (changed) {
            this.session.sendVideoStreamEncOp(enabled);
        }
    }

    // Used only when frames are decoded locally. The raw decoder is dropped, because
    // onDisplayConfigChanged builds a new one on the new surface. A null surface is stored and the
    // method stops. Otherwise a new encoder config is sent; unlike createSession3, it uses a fixed
    // 30 fps.
    public void updateDisplay(int width, int height, Surface surface, Bundle bundle) {
        if (!remoteRender) {
            if (rawVideoDecoder != null) {
                rawVideoDecoder.destroy();
                rawVideoDecoder = null;
            }
            this.surface = surface;
            if (surface == null) {
                return;
            }
            final int oldWidth = this.displayWidth;
            final int oldHeight = this.displayHeight;
            final int oldBitrate = this.videoBitrate;
            this.displayWidth = width;
            this.displayHeight = height;
            // A bundle without the key keeps the old bitrate. With no bundle, the bitrate does not
            // change.
            if (bundle != null) {
                this.videoBitrate = bundle.getInt("video_stream_start_bitrate", oldBitrate);
            }
            final boolean videoCBRMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_video_cbr_mode", /*default false*/false);
            final int bitrateMode = videoCBRMode ? /*VIDEO_STREAM_ENCODING_BITRATE_MODE_CBR*/2 : /*VIDEO_STREAM_ENCODING_BITRATE_MODE_VBR*/1;
            final int keyFrameRate = 3000;
            final int idrIFrameRate = 0;
            SessionParams.VideoStreamEncCfg encCfg = new SessionParams.VideoStreamEncCfg();
            encCfg.bitrateMode = bitrateMode;
            encCfg.bitrate = videoBitrate;
            encCfg.maxBitrate = videoBitrate * 2;
            encCfg.iframeInterval = keyFrameRate;
            encCfg.idrInterval = idrIFrameRate;
            encCfg.fps = 30;
            encCfg.videoWidth = this.displayWidth;
            encCfg.videoHeight = this.displayHeight;
            this.session.updateVideoStreamEncCfg(encCfg);
            // restart the video stream when the encoding config is unchanged
            if (videoStreamEnabled) {
                // For example, the same 1280x720 size and 2000000 bps sends off and then on to
                // restart the stream.
                if (oldWidth == this.displayWidth && oldHeight == this.displayHeight && oldBitrate == videoBitrate) {
                    this.session.sendVideoStreamEncOp(false);
                    this.session.sendVideoStreamEncOp(true);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // session callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Object onSessionConnected(int screenCount, String errorMsg) {
        // The first argument is only logged, in hex.
        Log.d(LOG_TAG, "sessionConnected: flags=" + Integer.toHexString(screenCount) + ", msg=" + errorMsg);
        return null;
    }

    @Override
    public Object onNetworkError(String errormsg) {
        // Errors are ignored after teardown. The check-and-set under the lock on this lets only
        // the first error through.
        if (!connected) {
            return null;
        }
        synchronized (this) {
            if (networkErrorReported) {
                return null;
            }
            networkErrorReported = true;
        }
        Log.d(LOG_TAG, "session:" + sessionId + " network connection error:" + errormsg + ", destroy session");
        // The close notice is posted to the handler thread. This method does not call
        // destroyConnection3 itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySessionClosed();
            }
        });
        return null;
    }

    @Override
    public Object onAudioFrame(byte[] pcm, boolean isFirstFrame) {
        // Audio frames are ignored unless audio output is enabled. They are dropped until
        // onAudioOutputConfigChanged has created a decoder.
        if (enableAudioOutput) {
            if (audioDecoder == null) {
                Log.w(LOG_TAG, "no mAudioDecoder, drop audio frame data");
                return null;
            }
            audioDecoder.enqueueFrame(pcm, isFirstFrame);
        }
        return null;
    }

    @Override
    public Object onAppMessageReport(String packageName, String msgTitle, String msgContent) {
        Log.d(LOG_TAG, "onAppMessageReport: pkg=" + packageName + ", msgTitle=" + msgTitle + ", msgContent=" + msgContent);
        return null;
    }

    @Override
    public Object onAudioDeviceRoute(int newDevice) {
        Log.d(LOG_TAG, "onAudioDeviceRoute: devices " + Integer.toHexString(newDevice));
        return null;
    }

    @Override
    public Object onAudioOutputConfigChanged(String mime) {
        if (!enableAudioOutput) {
            return null;
        }
        // With a stream player, audio comes over the URL and only aac-lc is accepted; any other
        // mime throws. Without one, a decoder is built or rebuilt for the new mime.
        if (audioPlayer != null) {
            final String expectMime = "audio/aac-lc";
            if (!expectMime.equals(mime)) {
                throw new IllegalStateException("audio over rtmp only supports " + expectMime);
            }
        } else {
            // The same mime keeps the running decoder, so repeated config messages do not restart
            // playback.
            if (audioDecoder != null && audioDecoder.getMimeType().equals(mime)) {
                // no change, return directly
                return null;
            }
            if (audioDecoder != null) {
                Log.i(LOG_TAG, "recreate audio decoder as mime changed from " + audioDecoder.getMimeType() + " to " +mime);
            } else {
                Log.i(LOG_TAG, "create audio decoder with mime " + mime);
            }
            createAudioDecoder(mime);
        }
        return null;
    }

    // Turns microphone capture on or off. Enabling or disabling twice only logs a warning, so
    // there is at most one recorder.
    @Override
    public Object onAudioRecordOp(boolean enable) {
        if (enable) {
            if (audioRecorder == null) {
                Log.i(LOG_TAG, "start audio record");
                audioRecorder = new AudioEncoder(this.context, createAudioRecord(), this.audioRecordCallback);
                audioRecorder.start();
            } else {
                Log.w(LOG_TAG, "enable audio record while already enabled");
            }
        } else {
            if (audioRecorder != null) {
                audioRecorder.stop(false);
                audioRecorder = null;
            } else {
                Log.w(LOG_TAG, "disable audio record while already disabled");
            }
        }

        return null;
    }

    @Override
    public Object onVideoAudioUrl(String videoSource, String audioSource) {
        // A video URL starts the ijk player. An empty URL is allowed only in remote render mode or
        // with raw video output, and otherwise throws.
        Log.d(LOG_TAG, "sessionConnected: videoSource=" + videoSource + ", audioSource=" + audioSource);

        // start video player if necessary
        if (!TextUtils.isEmpty(videoSource)) {
            startVideoPlayer(videoSource);
        } else if (!remoteRender && !enableVideoOutput) {
            throw new IllegalStateException("invalid video source url while mRemoteRender=false and mEnableVideoOutput=false");
        }

        // start audio player if necessary
        if (enableAudioOutput && !TextUtils.isEmpty(audioSource)) {
            // The audio player starts only when audio output is enabled and a URL came with the
            // message.
            startAudioPlayer(audioSource);
        }

        return null;
    }

    @Override
    public Object onVideoFrame(byte[] data, boolean configFrame, boolean keyFrame) {
        // Frames are queued only with raw video output on, a live connection and a decoder created
        // by onDisplayConfigChanged; otherwise they are dropped.
        if (enableVideoOutput) {
            if (!connected) {
                // connection already destroyed, ignore the frame
                return null;
            }
            if (rawVideoDecoder == null) {
                Log.e(LOG_TAG, "receive raw video frame while no mRawVideoDecoder exist");
                return null;
            }
            rawVideoDecoder.queueFrame(data, configFrame, keyFrame);
        }
        return null;
    }

    @Override
    public Object onEchoDelay(int delay) {
        // Stored only; reportStats logs it as Rtt.
        this.echoDelay = delay;
        return null;
    }

    @Override
    public Object onSimpleClipDataOp(String data) {
        //clipboard
        return null;
    }

    @Override
    public Object onStartActivityUri(String action, String uri, String packageName, String extra) {
        return null;
    }

    @Override
    public Object onImeShowOp(int show, int inputType, int ctrlFlag, int cursorPos) {
        Log.d(LOG_TAG,
                "onImeShowOp: show " + show + ", type 0x" + Integer.toHexString(inputType)
                        + ", flags 0x"+ Integer.toHexString(ctrlFlag) + ", curTextLen " + cursorPos);
        return null;
    }

    @Override
    public Object onCameraOp(int cameraId, int opcode, String args) {
        // Shared mode passes the session along, because the singleton proxy serves more than one
        // session. cameraProxy is set for as long as the connection exists.
        if (enableSharedCameraPreview) {
            cameraProxy.handleRemoteMessage(cameraId, opcode, args, session);
        } else {
            cameraProxy.handleRemoteMessage(cameraId, opcode, args);
        }
        return null;
    }

    @Override
    public Object onDisplayConfigChanged(int width, int height, String mime, int rotateDegrees) {
        Log.i(LOG_TAG, "onDisplayConfigChanged width="+width+", height="+height+", mime="+mime+", rotation="+rotateDegrees);
        // Only avc and hevc with raw video output enabled build a decoder. Other mimes are only
        // logged.
        if (enableVideoOutput) {
            if (TextUtils.equals("video/avc", mime) || TextUtils.equals("video/hevc", mime)) {
                // Remote render and an ijk player already own the surface, so a raw decoder
                // alongside them throws.
                if (remoteRender || player != null) {
                    throw new IllegalStateException("invalid video mine while mRemoteRender="+remoteRender+", mPlayer="+player);
                }
                if (rawVideoDecoder != null) {
                    rawVideoDecoder.destroy();
                    rawVideoDecoder = null;
                }
                if (surface == null) {
                    Log.e(LOG_TAG, "no surface exist, ignore onDisplayConfigChanged message");
                    return null;
                }
                // The rotation is passed with the new size and mime, so every display change
                // starts a fresh decoder.
                rawVideoDecoder = new VideoDecoder2(surface, null);
                rawVideoDecoder.onConfigChanged(0+rotateDegrees, width, height, mime);
            }
        }
        return null;
    }

    @Override
    public Object onRemoteDocData(int docHandle, int offset, long size, boolean eof, byte[] payload) {
        return null;
    }

    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int docHandle, int pageNumber, String sizeSpec, long timestampUs, String sessionId) {
        // Every request is answered at once with an end event.
        session.sendRemoteDocViewSessionEndEvent(docHandle, true);
        return null;
    }

    @Override
    public Object onRemoteVideoDecoderOp(int subop, int arg1, int arg2, long timestampUs, byte[] payload) {
        // Handles codec operations for a decoder handle in arg1, all under the decoders lock.
        // Control creates the decoder on first use, and Decode and VideoFrame need it to exist.
        // Frames that arrive before creation are held in pendingVideoFrames.
        RemoteDecoderBase videoDecoder = null;
        synchronized (remoteVideoDecoders) {
            final RemoteVideoDecoderOp op = RemoteVideoDecoderOp.fromCode(subop);
            // Every operation except Create looks up the existing decoder first, so each case
            // below sees null for an unknown handle.
            if (op != RemoteVideoDecoderOp.Create) {
                if (remoteVideoDecoders.containsKey(arg1)) {
                    videoDecoder = remoteVideoDecoders.get(arg1);
                }
            }
            switch (op) {
                case Create: {
                    // 解码器在收到第一个控制消息时创建
                } break;
                // Destroying an unknown handle only logs a warning. Its pending frames, if any,
                // stay in pendingVideoFrames.
                case Destroy: {
                    if (remoteVideoDecoders.containsKey(arg1)) {
                        if (videoDecoder != null) {
                            videoDecoder.destroy();
                        }
                        remoteVideoDecoders.remove(arg1);
                    } else {
                        Log.w(LOG_TAG, "try to destroy remote video decoder " + arg1 + " that not exist");
                    }
                } break;
                case Control: {
                    // The first Control carries the settings:
                    // "width=1920;height=1080;mime=video/avc;isSyncMode=1" creates a VideoDecoder,
                    // and without isSyncMode a RemoteVideoDecoder. A size that is not positive or
                    // a missing mime throws.
                    if (videoDecoder == null) {
                        Point dimensions = new Point(0, 0);
                        final String args = new String(payload, StandardCharsets.UTF_8);
                        parseDimensions(args, dimensions);
                        String mime = parseMime(args);
                        boolean syncMode = parseSyncMode(args);
                        if (dimensions.x <= 0 || dimensions.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + args);
                        }
                        Log.i(LOG_TAG, "create remote video decoder " + arg1 + ", dimen " + dimensions.x + "x" + dimensions.y + ", mime " + mime + ", isSyncMode="+syncMode);
                        // create remote video decoder
                        videoDecoder = syncMode ? new VideoDecoder(this.session, arg1, dimensions.x, dimensions.y, mime)
                                : new RemoteVideoDecoder(this.session, arg1, dimensions.x, dimensions.y, mime);
                        remoteVideoDecoders.put(arg1, videoDecoder);
                    } else {
                        // Later Control messages are passed to the decoder as raw text.
                        videoDecoder.handleControlMessage(new String(payload, StandardCharsets.UTF_8));
                    }
                } break;
                case Decode: {
                    // arg2 is passed to blitToTexture. An unknown handle only logs.
                    if (videoDecoder != null) {
                        videoDecoder.blitToTexture(arg2);
                    } else {
                        Log.w(LOG_TAG, "try to decode with non-exist remote video decoder " + arg1);
                    }
                } break;
                case VideoFrame: {
                    // 如果videoDecoder没有创建，先放入PendingVideoFrames中
                    if (videoDecoder != null) {
                        List<PendingVideoFrame> pendingVideoFrame;
                        // 将之前存储的pendingVideoFrames数据放入videoDecoder中
                        synchronized (pendingVideoFrames) {
                            // The pending list is taken out under its own lock, so only one caller
                            // gets to replay it.
                            pendingVideoFrame = pendingVideoFrames.get(arg1);
                            if (pendingVideoFrame != null) {
                                pendingVideoFrames.remove(arg1);
                            }
                        }
                        // Held frames are queued before the current one, so the decoder gets every
                        // frame for the handle in arrival order.
                        if (pendingVideoFrame != null && pendingVideoFrame.size() > 0) {
                            for (PendingVideoFrame videoFrame : pendingVideoFrame) {
                                videoDecoder.queueFrame(videoFrame.data, videoFrame.keyFrame, videoFrame.endOfPacket, videoFrame.timestampUs);
                            }
                        }
                        // arg2 bit 0 marks a key frame and bit 1 an end of packet.
                        videoDecoder.queueFrame(payload, (arg2 & 1) != 0, (arg2 & 2) != 0, timestampUs);
                    } else {
                        Log.w(LOG_TAG, "try to queue video frame data with non-exist remote video decoder " + arg1);
                        synchronized (pendingVideoFrames) {
                            List<PendingVideoFrame> pendingVideoFrame = pendingVideoFrames.get(arg1);
                            if (pendingVideoFrame == null) {
                                pendingVideoFrame = new ArrayList<>();
                                pendingVideoFrames.put(arg1, pendingVideoFrame);
                            }
                            // The payload is kept by reference until a decoder exists for this
                            // handle.
                            final PendingVideoFrame frame = new PendingVideoFrame(payload, (arg2 & 1) != 0, (arg2 & 2) != 0, timestampUs);
                            pendingVideoFrame.add(frame);
                        }
                    }
                } break;
                // An unknown subop throws while the decoders lock is held; synchronized releases
                // the lock as the exception leaves.
                default:
                    throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp " + subop);
            }
        }

        return null;
    }

    @Override
    public Object onRemoteVideoEncoderOp(int subop, int arg1, int arg2, long timestampUs, long size, byte[] payload) {
        // Follows the same pattern as the decoder handler: the first Control creates the encoder
        // for handle arg1, later ones are passed on, and Encode needs it to exist. There is no
        // sync mode and no queue for early data.
        RemoteVideoEncoder videoEncoder = null;
        synchronized (remoteVideoEncoders) {
            final RemoteVideoEncoderOp op = RemoteVideoEncoderOp.fromCode(subop);
            if (op != RemoteVideoEncoderOp.Create) {
                if (remoteVideoEncoders.containsKey(arg1)) {
                    videoEncoder = remoteVideoEncoders.get(arg1);
                }
            }
            switch (op) {
                case Create: {
                    // 编码器在收到第一个控制消息时创建
                } break;
                case Destroy: {
                    if (remoteVideoEncoders.containsKey(arg1)) {
                        if (videoEncoder != null) {
                            videoEncoder.destroy();
                        }
                        remoteVideoEncoders.remove(arg1);
                    } else {
                        Log.w(LOG_TAG, "try to destroy remote video encoder " + arg1 + " that not exist");
                    }
                } break;
                case Control: {
                    if (videoEncoder == null) {
                        Point dimensions = new Point(0, 0);
                        final String args = new String(payload, StandardCharsets.UTF_8);
                        parseDimensions(args, dimensions);
                        String mime = parseMime(args);
                        // The same payload format and checks as for decoders: width, height and
                        // mime are required.
                        if (dimensions.x <= 0 || dimensions.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + args);
                        }
                        Log.i(LOG_TAG, "create remote video encoder " + arg1 + ", dimen " + dimensions.x + "x" + dimensions.y+ ", mime " + mime);
                        // create remote video encoder
                        videoEncoder = new RemoteVideoEncoder(this.session, arg1, dimensions.x, dimensions.y, mime);
                        remoteVideoEncoders.put(arg1, videoEncoder);
                    } else {
                        videoEncoder.handleControlMessage(new String(payload, StandardCharsets.UTF_8));
                    }
                } break;
                case Encode: {
                    // Passes arg2, the timestamp and size to blitFromTextureSync. An unknown
                    // handle only logs.
                    if (videoEncoder != null) {
                        videoEncoder.blitFromTextureSync(arg2, timestampUs, size);
                    } else {
                        Log.w(LOG_TAG, "try to encode with non-exist remote video encoder " + arg1);
                    }
                } break;
                default:
                    throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp " + subop);
            }
        }

        return null;
    }

    // The session receives a boxed Long of -1 from this callback.
    @Override
    public Object onRemoteStorageMediaFileOp(String fileName, int fd, byte[] fileData, int fileOffset, long length) {
        // NOT YET IMPL
        return -1L;
    }

    @Override
    public Object onSensorOp(int opcode, int sensorHandle, int arg1, int arg2) {
        // Opcode 1 turns a sensor on or off using the periods stored by the last batch (opcode 2),
        // so a batch should come first: activating before any batch registers with zero periods.
        // Other opcodes are ignored.
        switch (opcode) {
            case 1: { // activate
                Log.i(LOG_TAG, "activateSensor(handle="+sensorHandle+", enabled="+arg1+")");

                // The handle must be between 1 and the sensor count and have a subscription;
                // otherwise it is logged and skipped.
                SensorSubscription subscription = sensorSubscriptions.get(sensorHandle);
                if (sensorHandle <= 0 || sensorHandle > sensors.size() || subscription == null) {
                    Log.w(LOG_TAG, "invalid sensor handle:" + sensorHandle);
                    break;
                }
                Sensor sensor = sensors.get(sensorHandle-1);
                if (arg1 != 0) {
                    sensorManager.registerListener(sensorListener, sensor, subscription.samplingPeriodUs, subscription.maxLatencyUs);
                } else {
                    sensorManager.unregisterListener(sensorListener, sensor);
                }
            } break;
            case 2: { // batch
                Log.i(LOG_TAG, "batchSensor(handle="+sensorHandle+", sampling_period_ns="+arg1+", max_report_latency_ns="+arg2);
                // The remote side sends nanoseconds and SensorManager takes microseconds: 20000000
                // ns becomes 20000 us. Integer division truncates, so 999 ns becomes 0.
                final int samplingPeriodUs = arg1 / 1000;
                final int maxLatencyUs = arg2 / 1000;

                SensorSubscription subscription = sensorSubscriptions.get(sensorHandle);
                if (sensorHandle <= 0 || sensorHandle > sensors.size() || subscription == null) {
                    Log.w(LOG_TAG, "invalid sensor handle:" + sensorHandle);
                    break;
                }
                // Only the stored values change here. A sensor that is already registered keeps
                // its old rate until it is activated again.
                subscription.samplingPeriodUs = samplingPeriodUs;
                subscription.maxLatencyUs = maxLatencyUs;
            } break;
            default:
                break;
        }
        return null;
    }

    @Override
    public Object onLocationUpdateOp(boolean disable, long intervalMs) {
        // Enabling requests fused updates at the given interval with no minimum distance, on the
        // main looper. Disabling removes them and, in mock mode, clears the snapshot and stops the
        // mock loop.
        if (!disable) {
            Log.i(LOG_TAG, "request location update, interval="+intervalMs+"ms");
            // 启用mock_location时，先用last_location定位一个底盘
            if (mockLocationEnabled && mockLocationSnapshot == null) {
                // A missing permission is logged and leaves location null, so no snapshot is
                // seeded and locationListener's first fix seeds it instead.
                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation("fused");
                } catch (SecurityException e) {
                    Log.w(LOG_TAG, "failed to requestLocationUpdates:"+e.toString());
                }
                Log.i(LOG_TAG, "last location=" + (location==null?"null":location.toString()));
                if (location != null) {
                    mockLocationSnapshot = new LocationMocker(location);
                    handler.removeCallbacks(mockLocationRunnable);
                    handler.post(mockLocationRunnable);
                }
            }

            try {
                // A SecurityException is logged and leaves no updates registered.
                locationManager.requestLocationUpdates("fused", intervalMs, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "failed to requestLocationUpdates:"+e.toString());
            }
        } else {
            Log.i(LOG_TAG, "disable location listener");
            // Clearing the snapshot ends the mock loop and lets the next real fix seed a new one.
            if (mockLocationEnabled) {
                mockLocationSnapshot = null;
                handler.removeCallbacks(mockLocationRunnable);
            }
            locationManager.removeUpdates(locationListener);

        }
        return null;
    }

    @Override
    public Object onNotifyActivityLifecycle(int lifecycle, String comp){
        return null;
    }

    @Override
    public Object onRxPktStatsUpdate(int received, int lost, int recovered, int duplicated) {
        return null;
    }

    @Override
    public Object onPackageNotificationOp(String packageName, int count, int opcode, String[] notifications) {
        Log.i(LOG_TAG, "notification update pkg=" + packageName + ", count=" + count + ", opCode=" + opcode + ", notifications=" + Arrays.toString(notifications));
        // parse each message json
        if (count == 0) {
            // A count of zero is rejected outright. Otherwise the loop runs min(count, array
            // length) times: count 3 with two strings processes two.
            Log.e(LOG_TAG, "Invalid notification count: " + count);
            return null;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int available = notifications == null ? 0 : Math.min(count, notifications.length);
        for (int i = 0; i < available ; ++i) {
            final String msgJson = notifications[i];
            String key;
            String title;
            String text;
            String tick;
            try {
                // "key" is required, so a missing key or bad JSON skips only that entry. title,
                // text and tick are optional.
                JSONObject jsonObject = new JSONObject(notifications[i]);
                key = jsonObject.getString("key");
                title = jsonObject.optString("title", null);
                text = jsonObject.optString("text", null);
                tick = jsonObject.optString("tick", null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Parse notification " + msgJson + " failed !", e);
                continue;
            }
            // ignore null id
            if (TextUtils.isEmpty(key)) continue;

            // A missing title falls back to a label built from the package name, and a missing
            // text falls back to the tick string.
            title = title != null ? title : "docker app: " + packageName;
            text = text != null ? text : tick;
            // Opcode 1 cancels; every other opcode adds or updates.
            if (opcode == 1) { // remove
                // Notifications are identified by the key as tag plus the fixed id 0x123456, so a
                // repeated key replaces or cancels the same notification.
                notificationManager.cancel(key, 0x123456);
            } else { // add or update
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(tick)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(false);
                // play the default sound only for notifications arriving more than 5s after connecting
                if ((System.currentTimeMillis() - connectTime) > 5000) {
                    // Before that point the notification is posted with no defaults set.
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }

                notificationManager.notify(key, 0x123456, builder.build());
            }
        }

        return null;
    }

    @Override
    public Object onRemoteCameraPreviewOp(int subop, int arg1, int arg2, long timestampUs, byte[] data) {
        // Without a camera proxy the message is dropped. Blit sends the payload to the proxy as a
        // UTF-8 string, or null when there is no payload; every other subop throws.
        if (cameraProxy == null) {
            Log.w(LOG_TAG, "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        RemoteCameraPreviewOp op = RemoteCameraPreviewOp.fromCode(subop);
        switch (op) {
            case Blit:
                cameraProxy.blitRemotePreviewToTexture(arg1, data == null ? null : new String(data, StandardCharsets.UTF_8));
                break;
            default:
                throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + subop);
        }
        return null;
    }

    @Override
    public Object onUploadFileSessionEndOp(int subop, int arg1, String fileId) {
        return null;
    }

    @Override
    public Object onUploadFileAckOp(int subop, int arg1, long arg2, int result, String key) {
        return null;
    }

    @Override
    public Object onStartActivityForResult(int subop, int requestCode, String packageName, String options) {
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, int textureId) {
        // The texture and raw-frame callbacks only log the frame size.
        Log.d(LOG_TAG, "sessionFrame: " + width + "x" + height + ", texture " + textureId);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, byte[] frame) {
        Log.d(LOG_TAG, "sessionFrame: " + width + "x" + height + ", frame.length " + frame.length);
        return null;
    }

    // Implemented by the host to learn that a session ended. The handle is the sessionId given to
    // the constructor, and the reason is always empty.
    public interface SessionListener {
        /**
         * called when connection broken
         */
        void onSessionClosed(int sessionHandle, String reason);
    }


}
