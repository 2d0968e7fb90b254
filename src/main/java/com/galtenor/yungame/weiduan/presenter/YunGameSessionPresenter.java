/*
 * Runs one cloud streaming session for the game presenter and handles the callbacks that session
 * delivers. createSession4 merges StreamSettings, the remote quality config and, when
 * GlobalFlags.enabled, debug preferences into SessionParams, then opens the session through
 * ZMCAPlayerController with this object as its callback. initConnection, reconnectYunGame and
 * restartYunGame each increment sessionSeq, set hasSession, recreate the session and bind a fresh
 * CameraProxy to it. destroyConnection4 tears down the per-session decoders, models and handler
 * thread, but only for the current seq. Callbacks feed audio and video frames to decoders built on
 * config changes, forward device operations to helper models, and retry network errors on the host
 * handler; activity results and queued customize messages survive reconnects through
 * SharedPreferences.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;
import com.galtenor.yungame.client.AudioCodec;
import com.galtenor.yungame.client.AudioDecoder;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.client.OpusAudioDecoder;
import com.galtenor.yungame.client.VideoDecoder2;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.beans.SessionName;
import com.galtenor.yungame.weiduan.beans.StreamSettings;
import com.galtenor.yungame.weiduan.beans.game.StreamMode;
import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.beans.network.RemoteConfig;
import com.galtenor.yungame.weiduan.beans.network.YunGameAccount;
import com.galtenor.yungame.weiduan.camera.ConnectionListener;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.model.ActivityHelper;
import com.galtenor.yungame.weiduan.model.AudioPlayer;
import com.galtenor.yungame.weiduan.model.AudioRecorder;
import com.galtenor.yungame.weiduan.model.ClipboardSync;
import com.galtenor.yungame.weiduan.model.DocViewManager;
import com.galtenor.yungame.weiduan.model.ImeHandler;
import com.galtenor.yungame.weiduan.model.LocationModel;
import com.galtenor.yungame.weiduan.model.RemoteVideoDecoderController;
import com.galtenor.yungame.weiduan.model.RemoteVideoEncoderController;
import com.galtenor.yungame.weiduan.model.SensorModel;
import com.galtenor.yungame.weiduan.model.VideoPlayer;
import com.galtenor.yungame.weiduan.report.ReportManager;
import com.galtenor.yungame.weiduan.utils.BroadcastSender;
import com.galtenor.yungame.weiduan.utils.BuildInfo;
import com.galtenor.yungame.weiduan.utils.DebugPrefs;
import com.galtenor.yungame.weiduan.utils.EmulatorDetector;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.utils.YunGameMessenger;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class YunGameSessionPresenter implements ZMCAPlayerController.Session.Callback {

    /**
     * Replaced by each recreateSession. It is null before the first createSession4 and after
     * destroyConnection4 runs with destroySession true. Methods called from outside mostly check
     * it before use.
     */
    private Session session = null;
    /**
     * Settings from the last createSession4. They are reused for reconnects, stream config
     * updates, error texts and the package check in onSessionConnected. Teardown never clears this
     * field, so a later reconnect can reuse it.
     */
    private StreamSettings sessionConfig;
    private final GamePresenter host;

    private final Context context;
    /**
     * Guards only the handlerThread quit-and-clear step in destroyConnection4.
     */
    private final Object mLock = new Object();
    private HandlerThread handlerThread = null;
    /**
     * URI string of the last intent received in onStartActivityForResult. A request with the same
     * string is forwarded again only while no result is pending.
     */
    private String lastIntentStr = null;
    /**
     * Starts at -1. reconnectYunGame, and onNetworkError when it gives up, set it to 0. It is 1
     * while a token refresh after an "Invalid token" error is awaited, and onSessionConnected
     * moves 1 to 2. Any value of 1 sends the next network error straight to the give-up branch.
     */
    private int reconnectStatus = -1;
    /**
     * Counts reconnects started by onNetworkError. In the shown code it is reset to 0 only when
     * onNetworkError gives up.
     */
    private int reconnectTimes = 0;
    /**
     * Stays true until the first onSessionConnected that finds a non-null session. While true,
     * that callback sends the connected message, fires onSuccess, sets the docker timeout and
     * makes first-connect reports; later connects count as reconnects.
     */
    private boolean firstConnect = true;

    /**
     * Set with elapsedRealtime when createSession4 starts. onSessionConnected uses it to report
     * and log how long connecting took.
     */
    private long connectStartTime;
    private CameraProxy cameraProxy;
    /**
     * Wall-clock milliseconds when the last connection started. It is passed to
     * ActivityHelper.showNotifications.
     */
    private long connectTimestamp = 0;
    /**
     * Seq of the last onStartActivityForResult, also stored under "sendOnActivityRequestSeq".
     * Integer.MIN_VALUE is only the fallback that sendActivityResult uses when no seq was ever
     * stored.
     */
    private int requestSeq = Integer.MIN_VALUE;
    /**
     * True from the start of a connection method until destroyConnection4 clears it. It gates
     * teardown, network error handling and onVideoFrame.
     */
    private boolean hasSession = false;
    private AudioCodec audioDecoder = null;
    private VideoDecoder2 rawVideoDecoder = null;
    private final ConnectionListener connectionListener;
    private String mime;
    /**
     * Incremented by every connection method. destroyConnection4 ignores a call whose seq differs,
     * so a teardown meant for an older session cannot close the current one.
     */
    private int sessionSeq = 0;
    private final SensorModel sensorModel;
    private final LocationModel locationModel;
    private final DocViewManager docModel;
    private final ImeHandler imeModel;
    private final ClipboardSync clipboardModel;
    private final RemoteVideoDecoderController videoDecoderModel;
    private final RemoteVideoEncoderController videoEncoderModel;
    private final AudioRecorder audioRecordModel;
    /**
     * Set to 1 in onSessionConnected while a session exists, and reset to 0 at the start of every
     * destroyConnection4 call. sendActivityResult sends directly only when it is 1; otherwise it
     * stores the result in preferences for later.
     */
    private int activityResultState = 0;
    /**
     * True after a request from onStartActivityForResult has been forwarded to the listener, and
     * false once sendActivityResult sends a result. While true, a repeated identical intent is
     * ignored.
     */
    private final AtomicBoolean activityResultPending = new AtomicBoolean(false);
    private final YunHandler handler;
    /**
     * Static, so it is shared by every presenter in the process. It holds the timestamp of the
     * last ready receipt that fired onYunGameConnected, which stops duplicate receipts from firing
     * the callback twice.
     */
    private static long lastReadyReceptStamp;
    private final AbTestManager abTestManager;
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor. Changing "pref_remote_render" affects only presenters created
     * later.
     */
    private final boolean remoteRender;
    private final ReportManager reporter;
    private final VideoPlayer videoPlayerModel;
    private final AudioPlayer audioPlayerModel;

    /**
     * Creates every helper model once against the same host. The models outlive single sessions,
     * and destroyConnection4 only stops or releases them. The handler comes from the host, so
     * runnables posted here run on the host's looper.
     */
    public YunGameSessionPresenter(GamePresenter host, ImeInput imeInput) {
        this.host = host;
        this.context = host.getHost().getContext();
        connectionListener = new ConnectionListener(this);
        this.sensorModel = new SensorModel(host);
        this.locationModel = new LocationModel(host);
        this.docModel = new DocViewManager(host);
        this.imeModel = new ImeHandler(host, imeInput);
        this.clipboardModel = new ClipboardSync(host);
        this.videoDecoderModel = new RemoteVideoDecoderController(host);
        this.videoEncoderModel = new RemoteVideoEncoderController(host);
        this.audioRecordModel = new AudioRecorder(host);
        this.handler = host.getHandler();
        abTestManager = AbTestManager.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        remoteRender = prefs.getBoolean("pref_remote_render", false);
        reporter = ReportManager.getInstance(context);
        videoPlayerModel = new VideoPlayer(host);
        audioPlayerModel = new AudioPlayer(host);
    }

    /**
     * Accepts null, so callers can pass rawVideoDecoder without checking it; each caller clears
     * the field afterwards.
     */
    private void releaseDecoder(VideoDecoder2 decoder) {
        if (decoder == null) {
            return;
        }
        decoder.destroy();
    }

    /**
     * Lowers the encoder bitrate by the configured offset: the full offset for HEVC, half of it
     * for AVC, with a floor of 1,000,000. Example with bitrate 3,000,000 and offset 1,000,000:
     * HEVC gives 2,000,000 and AVC gives 2,500,000. Only videoStreamCfg changes;
     * config.getBitrate() keeps its old value.
     */
    private void updateBitrate(StreamSettings config, SessionParams.VideoStreamEncCfg videoStreamCfg, boolean isHevc) {
        Log.d("lbclda:SessionCallback", "updateBitrate : " + isHevc);
        // Applies only with local rendering, a positive offset and cloud model "sdm845". Because
        // remoteRender is tested first, createSession4 can pass its initVideoStreamEncCfg, which
        // is left unset under remote render, without it being dereferenced.
        if (!remoteRender && config.getBitrateOffset() > 0 && "sdm845".equals(config.getCloudModel())) {
            if (isHevc) {
                videoStreamCfg.bitrate = videoStreamCfg.bitrate - config.getBitrateOffset();
            } else {
                videoStreamCfg.bitrate = videoStreamCfg.bitrate - config.getBitrateOffset()/2;
            }

            // Example: HEVC bitrate 1,500,000 with offset 1,000,000 gives 500,000, which this
            // floor raises to 1,000,000.
            if(videoStreamCfg.bitrate < 1000000) {
                videoStreamCfg.bitrate = 1000000;
                Log.d("lbclda:SessionCallback", "bitrate offset lowest is 1m");
            }
            Log.i("lbclda:SessionCallback", "updateBitrate real bitrate is : " + videoStreamCfg.bitrate);
        }
    }

    /**
     * Stops and drops any running decoder before creating the new one, so at most one audio
     * decoder runs at a time. Opus uses 48000 and every other mime uses 44100; the arguments 12
     * and 2 are passed unchanged in both cases.
     */
    private void createAudioDecoder(String mime) {
        AudioCodec decoder = audioDecoder;
        if (decoder != null) {
            decoder.stop();
            audioDecoder = null;
        }

        if (TextUtils.equals(mime, "audio/opus")) {
            audioDecoder = new OpusAudioDecoder(context, mime, 48000, 12, 2);
        } else {
            audioDecoder = new AudioDecoder(context, mime, 44100, 12, 2);
        }

        audioDecoder.start();
    }

    /**
     * Walks the platform codec list, skips null entries and encoders, and returns true at the
     * first decoder that lists "video/hevc", compared case-insensitively. It returns false when no
     * decoder matches. With logCodecInfo set, each decoder visited before the match is logged.
     */
    private boolean hasHevcDecoder(boolean logCodecInfo) {
        int count = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo;
        for (int i = 0; i < count; ++i) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo == null || codecInfo.isEncoder()) {
                continue;
            }
            if (logCodecInfo) {
                Log.d("lbclda:SessionCallback", "codecInfo name:" + codecInfo.getName());
            }
            String[] types = codecInfo.getSupportedTypes();
            if (types != null) {
                for (int j = 0; j < types.length; ++j) {
                    if (types[j] != null && types[j].equalsIgnoreCase("video/hevc")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows the server ip, port and account uuid, then reposts itself every 1000 ms on the host
     * handler. onSessionConnected starts it only in auto test mode. It reads sessionConfig and the
     * host game session account on each run.
     */
    private final Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            String ip = "ip:" + sessionConfig.getIp();
            String port = "port:" + sessionConfig.getPort();
            String account = "uuid:" + host.getGameSession().getAccount().getUuid();
            Toast.makeText(context, ip + port + account, Toast.LENGTH_LONG).show();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds SessionParams and opens the session. The steps are: read the remote quality config,
     * apply debug overrides, fill the transport and KCP flags, build the video encoder config,
     * list sensors and codecs, then set the size limit. It writes back into config the bitrate
     * mode, the bitrate and, in debug mode, the ip, port and package. config.getQualityConfig()
     * must be non-null because it is dereferenced at once.
     */
    private void createSession4(StreamSettings config) {
        sessionConfig = config;
        connectStartTime = SystemClock.elapsedRealtime();
        RemoteConfig yunGameConfig = config.getQualityConfig();//云端配置文件信息
        boolean remoteIme = yunGameConfig.isRemoteIme();//远程输入法开关
        boolean remoteNetProxy = yunGameConfig.isRemoteNetProxy();//远程流量共享开关
        boolean enableUiAutomation = false;//UI自动化
        int transportType = yunGameConfig.isTransportTypeUdp() ? 1 : 0;//网络传输类型（UDP or TCP）
        boolean enableKcpNackMode = yunGameConfig.isVideoStreamKcpNackMode();//KCP NAK丢包重发功能开关
        boolean enableKcpRsFec = yunGameConfig.isVideoStreamKcpRsFec(); //KCP RS纠错功能开关
        boolean enableKcpPaceSendMode = yunGameConfig.isVideoStreamKcpPaceSendMode();//KCP Send Speed功能开关
        boolean enableKcpJitterBuffer = yunGameConfig.isVideoStreamKcpEnableJitterBuffer(); //KCP jitter buffer
        boolean enableKcpPacketLossBasedQos = yunGameConfig.isEnableKcpPacketLossBasedQos(); //KCP packet loss based qos
        // Low delay mode comes from config.isForceEnabled(), not from the remote config.
        boolean enableLowDelayMode = config.isForceEnabled(); //low delay mode
        int mBitrateMode = yunGameConfig.getCbrMode();//编码模式
        // A positive CBR mode from the remote config overrides the mode in config; zero or a
        // negative value leaves config untouched.
        if (mBitrateMode > 0) {
            config.setBitrateMode(mBitrateMode);
        }
        int mAvcKeyFrameInterval = yunGameConfig.getVideoIFrame();//I帧间隔
        int fps = config.getFps();//fps


        boolean disableDataCache = false;
        boolean disableGlBufferDataCache = false;

        // In debug mode, preferences replace every switch read from the remote config above. The
        // defaults given to each getBoolean apply when the preference was never written.
        if (GlobalFlags.enabled) { //调试配置中修改后，在此处读取生效
            Log.d("lbclda:SessionCallback", "createSession DEBUG setting");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            disableDataCache = preferences.getBoolean("pref_force_disable_data_cache", false);
            remoteIme = preferences.getBoolean("pref_remote_ime", true);
            remoteNetProxy = preferences.getBoolean("pref_remote_net_proxy", false);
            transportType = preferences.getBoolean("pref_transport_type_udp", true) ? 1 : 0;
            disableGlBufferDataCache = preferences.getBoolean("pref_force_disable_gl_buffer_data_cache", false);
            enableUiAutomation = preferences.getBoolean("pref_enable_ui_automation", false);
           enableKcpNackMode = preferences.getBoolean("pref_video_stream_kcp_nack_mode", true);
           enableKcpRsFec = preferences.getBoolean("pref_video_stream_kcp_rs_fec", true);
           enableKcpPaceSendMode = preferences.getBoolean("pref_video_stream_kcp_pace_send_mode", false);
           enableKcpJitterBuffer = preferences.getBoolean("pref_video_stream_kcp_enable_jitter_buffer", true);
           enableKcpPacketLossBasedQos = preferences.getBoolean("pref_enable_kcp_packet_loss_based_qos", true);
           enableLowDelayMode = preferences.getBoolean("pref_enable_low_delay_mode", true);
            boolean cbrModeEnabled = preferences.getBoolean("pref_video_cbr_mode", true);
            // The debug CBR switch maps true to bitrate mode 2 and false to mode 1.
            if (cbrModeEnabled) {
                config.setBitrateMode(2);
            } else {
                config.setBitrateMode(1);
            }

            mAvcKeyFrameInterval = preferences.getInt("pref_video_i_frame", 3000);
            // The stored bitrate is used only when it is non-zero. The second read therefore
            // always returns that stored value, never its 3000000 default.
            if (preferences.getInt("pref_bitrate", 0) != 0) {
                config.setBitrate(preferences.getInt("pref_bitrate", 3000000));
            }
            boolean fixedIpPort = preferences.getBoolean("pref_fix_ip_port", false);
            // A fixed server address applies only when the stored ip is non-empty and the stored
            // port is positive; otherwise config keeps its own ip and port.
            if (fixedIpPort) {
                int serverPort;
                String serverIp;
                serverPort = preferences.getInt("pref_server_port", 0);
                serverIp = preferences.getString("pref_server_ip", null);
                if ((serverIp != null) && (!serverIp.isEmpty()) && (serverPort > 0)) {
                    config.setIp(serverIp);
                    config.setPort(serverPort);
                }
            }

            int configFps = preferences.getInt("pref_video_fps", 30);
            // Debug fps outside 20..60 falls back to 30. For example, 90 gives 30 and 45 stays 45.
            if ((configFps >= 20) && (configFps <= 60)) {
                fps = configFps;
            } else {
                fps = 30;
            }
            // Uses the current package name as the default, so the package is unchanged when the
            // preference is absent.
            config.setPackageName(preferences.getString( "pref_yun_package_name", config.getPackageName()));
        }


        // Each enabled flag appends its extension name followed by a space. The string stays empty
        // when neither cache flag is set.
        String optionalGlExtensions = "";
        if (disableDataCache) {
            optionalGlExtensions += "ANDROID_EMU_rgr_force_disable_data_cache ";
        }

        if (disableGlBufferDataCache) {
            optionalGlExtensions += "ANDROID_EMU_rgr_force_disable_gl_buffer_data_cache ";
        }

        SessionParams yunGameSessionParam = new SessionParams();
        yunGameSessionParam.serverAddr = config.getIp();
        yunGameSessionParam.serverPort = config.getPort();
        // The session token is taken from config.getServerName().
        yunGameSessionParam.token = config.getServerName();

        yunGameSessionParam.displayWidth = config.getWidth();
        yunGameSessionParam.displayHeight = config.getHeight();
        yunGameSessionParam.displayDpi = config.getSpeedLimit();
        yunGameSessionParam.homePackage = config.getPackageName();
        yunGameSessionParam.optionalGlExtensions = optionalGlExtensions;
        yunGameSessionParam.glDataCacheDir = context.getDir("GLCache", Context.MODE_PRIVATE).getAbsolutePath();
        // 256 * 1024 = 262144.
        yunGameSessionParam.glDcoThreshold = 256 * 1024;
        yunGameSessionParam.remoteStorageDir = null;
        // TextUtils.join produces a single semicolon-separated string of the two server entries.
        yunGameSessionParam.remoteDnsServers = TextUtils.join(";", new String[]{"114.114.114.114", "8.8.8.8"});
        yunGameSessionParam.transportType = transportType; //网络传输类型

        yunGameSessionParam.fpsBasedQosParams = new SessionParams.FpsBasedQosParams(300, 1000);


        // Boot mode is 1 when a reboot was requested and the game's stream mode is not 1.
        // Otherwise it is config's boot value, which the connection methods set first: 0 for init
        // and reconnect, 1 for restart.
        if(host.getRebootYunGame().get() && this.host.getGameInfo().getStreamMode() != 1) {
            yunGameSessionParam.bootMode = 1;
        }else{
            yunGameSessionParam.bootMode = config.getBoot();
        }
        yunGameSessionParam.setEnableAmBroadcast(true);
        yunGameSessionParam.setRemoteRender(remoteRender);
        yunGameSessionParam.setRemoteIme(remoteIme); //远程输入法
        yunGameSessionParam.setRemoteNetProxy(remoteNetProxy); //远程流量共享
        yunGameSessionParam.setEnableUiAutomation(enableUiAutomation);//UI自动化
        //根据是否开启动态码流动态调整以下参数

        if(abTestManager.isCurrentBehavior(2)) {
            // Under A/B behavior 2, the KCP options apply only with UDP transport (transportType
            // 1). The jitter buffer is additionally skipped under remote render, and loss-based
            // QoS is set only when NACK is on. Low delay is set whatever the transport. Without
            // behavior 2, only the NACK flag is passed, and only for UDP.
            if (transportType != 0) {
                yunGameSessionParam.setEnableVideoStreamKcpNackMode(enableKcpNackMode);
                yunGameSessionParam.setEnableVideoStreamKcpRsFec(enableKcpRsFec);
                yunGameSessionParam.setEnableVideoStreamKcpPaceSendMode(enableKcpPaceSendMode);
                if (!remoteRender) {
                    yunGameSessionParam.setEnableVideoStreamKcpJitterBuffer(enableKcpJitterBuffer);
                }
                if (enableKcpNackMode) {
                    yunGameSessionParam.setEnableKcpPacketLossBasedQos(enableKcpPacketLossBasedQos);
                }
            }
            yunGameSessionParam.setEnableLowDelayMode(enableLowDelayMode);

            Log.d("lbclda:SessionCallback", "create Dynamic stream KcpNackMode:" + enableKcpNackMode + " KcpRsFec:" + enableKcpRsFec
                    + " KcpPaceSendMode:" + enableKcpPaceSendMode + " KcpEnableJitterBuffer:" + enableKcpJitterBuffer +
                    " KcpPacketLossBasedQos:" + enableKcpPacketLossBasedQos + " LowDelayMode:" + enableLowDelayMode);
        }
        else {
            if (transportType != 0) {
                yunGameSessionParam.setEnableVideoStreamKcpNackMode(enableKcpNackMode);
            }
        }

        // The encoder config exists only for local rendering. Under remote render,
        // initVideoStreamEncCfg is never assigned here.
        if(!remoteRender) {
            SessionParams.VideoStreamEncCfg videoStreamCfg = new SessionParams.VideoStreamEncCfg();
            // A bitrate mode other than 1 or 2 is normalised to 2 and written back into config, so
            // later readers such as updateStreamConfig see a valid mode.
            if ((config.getBitrateMode() == 1) || (config.getBitrateMode() == 2)) {
                //选择用 CBR 模式还是 VBR 模式
                videoStreamCfg.bitrateMode = config.getBitrateMode();
            } else {
                config.setBitrateMode(2);
                videoStreamCfg.bitrateMode = config.getBitrateMode();
            }

            // Bitrate precedence runs from the config value, to 3,000,000 when that value is zero
            // or negative, to the remote config bitrate when that is positive. Example: config 0
            // and remote 0 give 3,000,000; config 0 and remote 4,000,000 give 4,000,000.
            if (config.getBitrate() <= 0) {
                //video bitrate
                config.setBitrate(3000000);
            }
            if (yunGameConfig.getBitrate() > 0) {
                config.setBitrate(yunGameConfig.getBitrate());
            }

            videoStreamCfg.bitrate = config.getBitrate();  //码率

            //最大码率
            if (yunGameConfig.getMaxBitrate() > 0) {
                videoStreamCfg.maxBitrate = yunGameConfig.getMaxBitrate();
            } else {
                // Without a remote maximum, the maximum bitrate is twice the bitrate here.
                // updateBitrate runs later, so this maximum keeps twice the value from before any
                // offset.
                videoStreamCfg.maxBitrate = 2 * videoStreamCfg.bitrate;
            }
            videoStreamCfg.fps = fps;  //帧率


            //I帧间隔
            if (!GlobalFlags.enabled) {
                // Outside debug mode the keyframe interval depends only on the mode: 30 for mode 1
                // and 3000 otherwise. The debug preference value survives only in debug mode.
                if (config.getBitrateMode() == 1) {
                    mAvcKeyFrameInterval = 30;
                } else {
                    mAvcKeyFrameInterval = 3000;
                }
            }

            // A positive remote I-frame interval takes precedence over both the mode default and
            // the debug value.
            videoStreamCfg.iframeInterval = yunGameConfig.getVideoIFrame() > 0 ? yunGameConfig.getVideoIFrame() : mAvcKeyFrameInterval;

            //idr间隔
            videoStreamCfg.idrInterval = yunGameConfig.getIdrInterval();

            //编码器flags
            videoStreamCfg.flags = yunGameConfig.getVideoEncCfgFlags();

            yunGameSessionParam.initVideoStreamEncCfg = videoStreamCfg;
            Log.d("lbclda:SessionCallback", "create videoStreamCfg");
        }

        Log.d("lbclda:SessionCallback", "create session yunGameSessionParam " + config);
        Log.d("lbclda:SessionCallback", "create session yunGameConfig " + yunGameConfig);

        // Sensor handles are numbered from 1 in the order getSensors returns them; for example,
        // three sensors get handles 1, 2 and 3. With no sensors, an empty list is sent.
        if ((sensorModel.getSensors() != null) && (!sensorModel.getSensors().isEmpty())) {
            yunGameSessionParam.sensors = new ArrayList<>();
            int handleSeq = 0;
            SessionParams.SensorInfo sensorInfo;
            for (Sensor sensor : sensorModel.getSensors()) {
                ++handleSeq;
                sensorInfo = SessionParams.SensorInfo.build(sensor, handleSeq);
                yunGameSessionParam.sensors.add(sensorInfo);
            }
        } else {
            yunGameSessionParam.sensors = Collections.emptyList();
        }

        List<String> supportedAudioMimes = new ArrayList<>();
        // Outside debug mode Opus is always offered. The list order is Opus, then AAC-ELD, then
        // AAC-LC, and AAC-LC is always present.
        boolean openSupportOpus = GlobalFlags.enabled ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_audio_opus_mode", true) : true;
        if (openSupportOpus) {
            Log.d("lbclda:SessionCallback", "support TRANSPORT_AUDIO_MIME_OPUS");
            supportedAudioMimes.add("audio/opus");
        }
        boolean isEmulator = EmulatorDetector.checkEmulator();
        // AAC-ELD is left out when EmulatorDetector reports an emulator.
        if (!isEmulator) {
            supportedAudioMimes.add("audio/aac-eld");
        }
        supportedAudioMimes.add("audio/aac-lc");
        yunGameSessionParam.supportedAudioMimes = supportedAudioMimes;

        List<String> supportedVideoMimes = new ArrayList<>();
        // The stored flag defaults to 1. decoderErrorHandler writes 0 after a decoder failure, and
        // from then on HEVC is not offered even on devices that have a decoder.
        int hardwareSupportHardH265 = PrefsStore.getInt(context, "hardware_support_h265", 1);
        // updateBitrate runs on both paths, after initVideoStreamEncCfg has been assigned. The
        // HEVC result only chooses between the full offset and the half offset. AVC is always
        // added after HEVC, so HEVC stays first when it is offered.
        if (hasHevcDecoder(true) && (hardwareSupportHardH265 == 1)) {
            Log.d("lbclda:SessionCallback", "device support REMOTE_DISPLAY_TRANSPORT_MIME_RAW_H265");
            supportedVideoMimes.add("video/hevc");
            updateBitrate(config, yunGameSessionParam.initVideoStreamEncCfg, true);
        } else {
            updateBitrate(config, yunGameSessionParam.initVideoStreamEncCfg, false);
        }

        supportedVideoMimes.add("video/avc");
        yunGameSessionParam.supportedVideoMimes = supportedVideoMimes;

        // The remote size limit is the default. The board "holi" forces 720 before any A/B check;
        // otherwise behavior 21 sets 1080 and, failing that, behavior 22 sets 720.
        yunGameSessionParam.videoSizeLimit = yunGameConfig.getVideoSizeLimit();//视频大小限制

        final String board = BuildInfo.getSystemProperty("ro.board.platform");//获取硬件信息
        if("holi".equals(board)) {
            //该平台限制720p
            yunGameSessionParam.videoSizeLimit = 720;
        } else if (abTestManager.isCurrentBehavior(21)) {
            //ab策略限制1080p
            yunGameSessionParam.videoSizeLimit = 1080;
        } else if (abTestManager.isCurrentBehavior(22)) {
            //ab策略限制720p
            yunGameSessionParam.videoSizeLimit = 720;
        }

        //重点是SessionCallback回调接口，外部通过实现该接口获取session的各种回调事件
        session = ZMCAPlayerController.getInstance().createSession(yunGameSessionParam, this);


        // The broadcast carries config.getBitrate(), the value before updateBitrate's offset.
        BroadcastSender.sendBitrateChange(context, config.getBitrate());
        // The jitter buffer delay can be set only on the created session. It uses the same
        // conditions as the jitter buffer flag, with a minimum of 0 ms and a maximum from
        // preferences that defaults to 30 ms.
        if(abTestManager.isCurrentBehavior(2)){
            if (transportType != 0 && !remoteRender){
                if(enableKcpJitterBuffer) {
                    int minDelayMs = 0;
                    int maxDelayMs = prefs.getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", 30);
                    session.setVideoStreamKcpJitterBufferDelayMs(minDelayMs, maxDelayMs);
                }
            }
        }
    }

    /**
     * Prefers the uuid of the host game session's account. It falls back to the Android ID when
     * either the session or the account is null.
     */
    private String resolveUuid() {
        String uuid = YunGameUtils.getAndroidId(context);
        if (host.getGameSession() != null) {
            YunGameAccount account = host.getGameSession().getAccount();
            if (account != null) {
                uuid = account.getUuid();
            }
        }
        return uuid;
    }

    public VideoPlayer getVideoPlayerModel() {
        return videoPlayerModel;
    }

    /**
     * 销毁连接封装
     *
     * @param seq            序号
     * @param showMsg        是否展示提示消息
     * @param destroySession 是否销毁session
     */
    public void destroyConnection4(int seq, boolean showMsg, boolean destroySession) {
        // The state is reset before the seq check, so even an ignored stale call blocks direct
        // activity-result sends until the next connect.
        activityResultState = 0;
        // Example: when sessionSeq is 4, a call with seq 3 from an earlier connection is logged
        // and ignored.
        if (seq != sessionSeq) {
            Log.w("lbclda:SessionCallback", "call destroyConnection with seq=" + seq + " not match with current mSeq=" + sessionSeq);
            return;
        }

        if (!hasSession) {
            Log.i("lbclda:SessionCallback", "no active session, ignore destroyConnection");
            return;
        }
        Log.i("lbclda:SessionCallback", "start destroyConnection" + "(showMessage=" + showMsg + " destroy session:" + destroySession + ")");

        // Camera, remote codecs, audio record, sensors, location and the players are released for
        // every teardown. The session itself is destroyed only on request, further down.
        if(cameraProxy != null) {
            cameraProxy.destroy();
            cameraProxy = null;
        }

        videoDecoderModel.releaseAll();
        videoEncoderModel.releaseAll();

        audioRecordModel.disableAudioRecord();

        sensorModel.stopListening();
        locationModel.removeLocationUpdates();
        videoPlayerModel.release();
        audioPlayerModel.release();

        if (audioDecoder != null) {
            Log.i("lbclda:SessionCallback", "destroy mAudioDecoder");
            audioDecoder.stop();
            audioDecoder = null;
        }

        // hasSession is cleared before the video decoder is released, so onVideoFrame stops
        // queuing frames from this point.
        hasSession = false;

        Log.i("lbclda:SessionCallback", "close RawVideoDecoder");
        releaseDecoder(rawVideoDecoder);
        rawVideoDecoder = null;


        synchronized (mLock) {
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = null;
        }

        // When destroySession is false, the session object is kept, and the next recreateSession
        // destroys it. The "pref_destroy_docker_immediately" preference shrinks the docker timeout
        // to 1 before destruction.
        if (session != null && destroySession) {
            if (prefs.getBoolean("pref_destroy_docker_immediately", false)) {
                session.updateDockerStateTimeout(1);
            }

            Log.i("lbclda:SessionCallback", "destroy session");
            session.destroy();
            session = null;
        }

        Log.i("lbclda:SessionCallback", "end destroyConnection");
    }

    /**
     * Sends the result of an activity request back to the session. The seq comes from preferences,
     * falling back to requestSeq, and a null intent becomes ACTION_MAIN. The type is the stored
     * request type plus 100; for example, a stored type of 5 gives 105. If the session is not
     * connected, the intent URI is saved so onSessionConnected can schedule a later send.
     */
    public void sendActivityResult(Intent intent) {

        final int tempSeq = prefs.getInt("sendOnActivityRequestSeq", requestSeq);

        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }

        int type = prefs.getInt("StartActivityForResultType", 0) + 100;
        intent = SdkUtils.putCommonExtras(context, intent, type);
        final String intentStr = intent.toUri(0);

        if (session != null && activityResultState == 1) {
            this.activityResultPending.set(false);
            prefs.edit().putBoolean("sendOnActivityResult", false).apply();
            // The send must not run on the main thread. It runs inline when already on a
            // background thread and is handed to BackgroundExecutor otherwise. Result code 1000 is
            // passed in both cases.
            if (!isMainThread()) {
                Log.d("lbclda:SessionCallback", "real start sendOnActivityResult, ActivityForResult :" + activityResultPending.get());
                session.sendOnActivityResult(tempSeq, 1000, intentStr, null);
                Log.d("lbclda:SessionCallback", "finish  sendActivityResult");
            } else {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("lbclda:SessionCallback", "real start sendOnActivityResult, ActivityForResult :" + activityResultPending.get());
                        session.sendOnActivityResult(tempSeq, 1000, intentStr, null);
                        Log.d("lbclda:SessionCallback", "finish sendActivityResult");
                    }
                });
            }

            YunGameApi.reportSdkBehaviour(context, type, intent);
        } else {
            // Two separate edits save the flag and the data; onSessionConnected reads the flag to
            // decide whether to schedule message 7.
            prefs.edit().putBoolean("sendOnActivityResult", true).apply();
            prefs.edit().putString("sendOnActivityData", intentStr).apply();
        }
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Destroys any existing session before creating the new one, so the old session's callbacks do
     * not overlap with the new session.
     */
    public void recreateSession(StreamSettings yunGameSession) {
        if (this.session != null) {
            Log.i("lbclda:SessionCallback", "destroy session");
            this.session.destroy();
            this.session = null;
        }

        createSession4(yunGameSession);
    }

    /**
     * Unlike reconnectYunGame, this does not tear down a previous connection. displayWidth and
     * displayHeight are only logged. The CameraProxy is created after recreateSession so that it
     * binds to the new session.
     */
    public void initConnection(StreamSettings config, int displayWidth, int displayHeight) {
        Log.d("lbclda:SessionCallback", "initConnection displayWidth:" + displayWidth + " displayHeight:" + displayHeight);
        hasSession = true;
        sessionSeq++;
        connectTimestamp = System.currentTimeMillis();
        config.setBoot(0);
        recreateSession(config);
        cameraProxy = new CameraProxy(context, this.session, remoteRender);
        cameraProxy.setMessageListener(connectionListener);
    }

    //yun game config update
    public void updateStreamConfig(YunStreamConfig config) {
        Log.d("lbclda:SessionCallback", "updateYunStreamConfig:" + config);

        SessionParams.VideoStreamEncCfg videoStreamCfg = new SessionParams.VideoStreamEncCfg();
        if ((config.getBitrateMode() == 1) || (config.getBitrateMode() == 2)) {
            //选择用 CBR 模式还是 VBR 模式
            videoStreamCfg.bitrateMode = config.getBitrateMode();
        } else {
            // A mode outside 1 and 2 falls back to the mode createSession4 stored in
            // sessionConfig.
            videoStreamCfg.bitrateMode = sessionConfig.getBitrateMode();
        }

        // The floor applies before the offset. For example, 500,000 becomes 1,000,000, and with an
        // HEVC offset of 1,000,000 it stays at 1,000,000 through updateBitrate's own floor.
        sessionConfig.setBitrate(Math.max(config.getBitrate(), 1000000));
        videoStreamCfg.bitrate = sessionConfig.getBitrate();  //码率
        if (TextUtils.equals("video/avc", mime)) {
            updateBitrate(sessionConfig, videoStreamCfg, false);
        }

        if (TextUtils.equals("video/hevc", mime)) {
            updateBitrate(sessionConfig, videoStreamCfg, true);
        }
        //最大码率
        videoStreamCfg.maxBitrate = 2 * videoStreamCfg.bitrate;

        //最大帧率
        if (config.getFps() >= 20 && config.getFps() <= 60) {
            videoStreamCfg.fps = config.getFps();
        } else {
            videoStreamCfg.fps = 30;
        }

        // Intervals of 10 or less are replaced by the mode default. For example, 5 becomes 30 in
        // mode 1 and 3000 otherwise, while 60 is kept as it is.
        if (config.getIframeInterval() > 10) {
            videoStreamCfg.iframeInterval = config.getIframeInterval();
        } else {
            //VBR模式下, 30帧开启一次I帧
            if (videoStreamCfg.bitrateMode == 1) {
                videoStreamCfg.iframeInterval = 30;
            } else {
                //CBR模式下, 3000帧开启一次I帧
                videoStreamCfg.iframeInterval = 3000;
            }
        }
        //idr间隔
        videoStreamCfg.idrInterval = 0;

        RemoteConfig yunGameConfig = sessionConfig.getQualityConfig();
        if (yunGameConfig != null) {
            videoStreamCfg.flags = yunGameConfig.getVideoEncCfgFlags();
        }

        if (session != null) {
            session.updateVideoStreamEncCfg(videoStreamCfg);
        } else {
            Log.w("lbclda:SessionCallback", "updateYunStreamConfig fail,mSession is null");
        }

        BroadcastSender.sendBitrateChange(context, sessionConfig.getBitrate());
    }

    /**
     * Passes the current sessionSeq, so the seq check in destroyConnection4 always matches.
     */
    public void destroySession(boolean showlog, boolean destroy) {
        destroyConnection4(sessionSeq, showlog, destroy);
    }

    public VideoDecoder2 getRawVideoDecoder() {
        return rawVideoDecoder;
    }

    public Session getSession() {
        return session;
    }

    /**
     * 重新连接云
     *
     * @param yunGameSession 云参数
     */
    public void reconnectYunGame(StreamSettings yunGameSession) {
        Log.d("lbclda:SessionCallback", "reconnectedYunGame");
        if (hasSession) {
            Log.i("lbclda:SessionCallback", "connection has been init before, destroy it");
            destroyConnection4(sessionSeq, false,true);
        }

        reconnectStatus = 0;
        hasSession = true;
        sessionSeq++;        //每次连接都自增，做标识
        connectTimestamp = System.currentTimeMillis();
        yunGameSession.setBoot(0);
        recreateSession(yunGameSession);

        //设置拍照自拍监听
        cameraProxy = new CameraProxy(this.context, this.session, remoteRender);
        cameraProxy.setMessageListener(connectionListener);
    }

    public String getMime() {
        return mime;
    }

    /**
     * 重启云游
     *
     * @param yunGameSession 云参数
     */
    public void restartYunGame(StreamSettings yunGameSession) {
        Log.d("lbclda:SessionCallback", "restartYunGame");

        if (hasSession) {
            //先销毁当前session
            Log.i("lbclda:SessionCallback", "connection has been init before, so destroy it!");
            destroyConnection4(sessionSeq, false,true);
        }

        hasSession = true;
        sessionSeq++;                                       //每次连接都自增，做标识
        connectTimestamp = System.currentTimeMillis();
        yunGameSession.setBoot(1);
        recreateSession(yunGameSession);

        //设置拍照自拍监听
        cameraProxy = new CameraProxy(this.context, this.session, remoteRender);
        cameraProxy.setMessageListener(connectionListener);
    }

    public DocViewManager getDocModel() {
        return docModel;
    }

    /**
     * Checks only the codec list, without logging; it ignores the "hardware_support_h265" flag
     * that createSession4 also checks.
     */
    public boolean hasHevcSupport() {
        return hasHevcDecoder(false);
    }

    public boolean isSessionActive() {
        return hasSession;
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * stopModels, pauseModels and startModels drive the helper models from the host lifecycle.
     * onSessionConnected itself calls pauseModels when the host life status is 3.
     */
    public void stopModels() {
        imeModel.stopWatching();
        clipboardModel.stopListening();
        docModel.closeAllSessions();
    }

    public void pauseModels() {
        imeModel.detachListeners();
        locationModel.stopMockLocation();
    }

    public void startModels() {
        locationModel.startMockLocation();
        imeModel.attachListeners();
        docModel.finishActiveSession();
    }

    /**
     * Also releases the raw video decoder. After this, onVideoFrame logs and drops frames until
     * onDisplayConfigChanged creates a new decoder.
     */
    public void releaseVideoPlayer() {
        videoPlayerModel.release();
        releaseDecoder(rawVideoDecoder);
        rawVideoDecoder = null;
    }

    /**
     * Sends the value held by sessionConfig.getMaxBitrate() as the docker timeout. In debug mode
     * that value is first replaced by the configured release time. When "game_restart" is false,
     * it is clamped to 1..270 and then increased by 30. Examples: 300 becomes 300, 0 becomes 31,
     * 100 becomes 130. Nothing is sent when "game_restart" is true.
     */
    public void updateDockerTimeout() {
        boolean gameRestart = prefs.getBoolean("game_restart", false);
        if (GlobalFlags.enabled) {
            sessionConfig.setMaxBitrate(DebugPrefs.getReleaseTime(context));  //调试时使用配置的容器释放时间
        }

        if (!gameRestart) {
            if(sessionConfig.getMaxBitrate() > 270) {
                sessionConfig.setMaxBitrate(270);
            }
            if(sessionConfig.getMaxBitrate() <= 0) {
                sessionConfig.setMaxBitrate(1);
            }
            sessionConfig.setMaxBitrate( sessionConfig.getMaxBitrate() + 30);
            Log.d("lbclda:SessionCallback", "updateDockerStateTimeout:" + sessionConfig.getMaxBitrate());
            session.updateDockerStateTimeout(sessionConfig.getMaxBitrate()); //容器释放时间
        }
    }

    /**
     * Parses msgContent as an intent URI. Extras with a taskUUID go to onAsyncMessageChange. A
     * ready receipt is answered and then returns early; every other message, including unparsable
     * ones and taskUUID ones, is also forwarded as a customize message.
     */
    @Override
    public Object onAppMessageReport(String pkg, String msgTitle, String msgContent) {
        Log.d("lbclda:SessionCallback", "onAppMessageReport: pkg=" + pkg + ", msgTitle=" + msgTitle + ", msgContent=" + msgContent);

        Intent data = null;
        try {
            data = Intent.parseUri(msgContent, 0);
        } catch (URISyntaxException e) {
            Log.w("lbclda:SessionCallback", "onAppMessageReport msgContent is not bundle data");
            e.printStackTrace();
        }
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String taskUUID = bundle.getString("taskUUID", null);
                if (taskUUID != null) {
                    if (host.getListener() != null) {
                        host.getListener().onAsyncMessageChange(bundle, taskUUID);
                    }
                }
                String commType = bundle.getString("ywd_comm_type", null);
                if ("comm_type_yd_ready_recept".equals(commType)) {

                    //yd send ready receipt msg to wd
                    Bundle sendData = new Bundle();
                    sendData.putString("ywd_comm_type", "comm_type_wd_ready_recept");
                    // The reply echoes the mode, defaulting to 1, and the timestamp only when it
                    // is non-zero, and reports version 80000.
                    int mode = bundle.getInt("yd_ready_recept_mode", 1);
                    sendData.putInt("yd_ready_recept_mode", mode);
                    long timeStamp = bundle.getLong("ywd_comm_time_stamp", 0);
                    if (timeStamp != 0) {
                        sendData.putLong("ywd_comm_time_stamp", timeStamp);
                    }
                    String ydVersion = bundle.getString("ywd_comm_version", "");
                    Log.d("lbclda:SessionCallback", "yd version: " + ydVersion);
                    sendData.putString("ywd_comm_version", String.valueOf(80000));

                    host.sendCustomizeMessage(sendData);
                    Log.d("lbclda:SessionCallback", "wd ready recept: " + mode);

                    // onYunGameConnected fires only for a timestamp different from the last one.
                    // Example: two receipts stamped 42 fire once. The static field starts at 0 and
                    // a missing timestamp reads as 0, so a receipt without one never fires the
                    // callback while the field is still 0.
                    if (lastReadyReceptStamp != timeStamp) {
                        if (host.getListener() != null) {
                            host.getListener().onYunGameConnected();
                        }
                        lastReadyReceptStamp = timeStamp;
                    }

                    return null;
                }
            }
        }

        YunGameMessenger.sendCustomizeMessageChange(context, msgContent);
        if (host.getListener() != null) {
            host.getListener().onCustomizeMessageChange(msgContent);
        }
        return null;
    }

    @Override
    public Object onAudioDeviceRoute(int devices) {
        Log.d("lbclda:SessionCallback", "onAudioDeviceRoute: devices " + Integer.toHexString(devices));
        return null;
    }

    @Override
    public Object onAudioFrame(byte[] payload, boolean end) {
        AudioCodec decoder = audioDecoder;
        if (decoder == null) {
            return null;
        }
        decoder.enqueueFrame(payload, end);
        return null;
    }

    /**
     * While the RTMP audio player is active, only "audio/aac-lc" is accepted and any other mime
     * throws. Otherwise the decoder is recreated only when the mime differs from the running
     * decoder's mime; an unchanged mime keeps the current decoder.
     */
    @Override
    public Object onAudioOutputConfigChanged(String mime) {
        if (audioPlayerModel.getPlayer() != null) {
            if (!"audio/aac-lc".equals(mime)) {
                throw new IllegalStateException("audio over rtmp only supports audio/aac-lc");
            }
            return null;
        }
        if (audioDecoder == null || !audioDecoder.getMimeType().equals(mime)) {
            String log;
            if (audioDecoder != null) {
                log = "recreate audio decoder as mime changed from " + audioDecoder.getMimeType() + " to " + mime;
            } else {
                log = "create audio decoder with mime " + mime;
            }
            Log.i("lbclda:SessionCallback", log);
            createAudioDecoder(mime);
        }
        return null;
    }

    @Override
    public Object onAudioRecordOp(boolean enabled) {
        Log.d("lbclda:SessionCallback", "onAudioRecordOp:" + enabled);
        audioRecordModel.setAudioRecordEnabled(enabled);
        return null;
    }

    /**
     * The camera permission request is started but not awaited; the operation is passed to
     * cameraProxy right away. cameraProxy comes from the connection methods.
     */
    @Override
    public Object onCameraOp(int op, int cameraId, String template) {
        Log.d("lbclda:SessionCallback", "onCameraOp:" + op + " cameraId:" + cameraId);
        if (host.getActivity() != null) {
            if(!PermissionUtils.hasPermission(host.getActivity(), Manifest.permission.CAMERA)){
                List<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.CAMERA);
                PermissionUtils.requestPermissions(host.getActivity(), permissions);
            }
        }
        cameraProxy.handleRemoteMessage(op, cameraId, template);
        return null;
    }

    /**
     * Stores the mime for updateStreamConfig. For AVC or HEVC, it builds a fresh raw decoder on
     * the host view surface, destroying the previous one. This path throws when remote render or
     * the video player is active.
     */
    @Override
    public Object onDisplayConfigChanged(int width, int height, String mime, int isFlip) {
        this.mime = mime;
        Log.d("lbclda:SessionCallback", "onDisplayConfigChanged:" + width + " height:" + height + " mine:" + mime + ", rotation=" + isFlip);

        if (TextUtils.equals("video/avc", mime) ||
                TextUtils.equals("video/hevc", mime)) {
            if (remoteRender || videoPlayerModel.getPlayer() != null) {
                throw new IllegalStateException("invalid video mine while mRemoteRender=" + remoteRender + ", mPlayer=" + videoPlayerModel.getPlayer());
            }
            if (rawVideoDecoder != null) {
                rawVideoDecoder.destroy();
                rawVideoDecoder = null;
            }
            rawVideoDecoder = new VideoDecoder2(host.getHost().getViewSurface(), decoderErrorHandler);
            // Flip values outside 1..3 count as 0, then the host display rotation is added modulo
            // 4. Example: rotation 3 with flip 2 gives 1; rotation 1 with flip 7 gives 1.
            if(isFlip < 1 || isFlip > 3) {
                isFlip = 0;
            }
           isFlip = (host.getDisplayRotation() + isFlip) % 4;
            rawVideoDecoder.onConfigChanged(isFlip, width, height, mime);
        }

        return null;
    }

    @Override
    public Object onEchoDelay(int latency) {
        // The latency goes to the host stats and to the listener when one is set.
        host.setStatsMode(latency);
        if (host.getListener() != null) {
            host.getListener().onEchoDelay(latency);
        }
        return null;
    }

    @Override
    public Object onImeShowOp(int show, int imeType, int windowFlag, int curTextLen) {
        Log.d("lbclda:SessionCallback", "onImeShowOp: show " + show + ", type 0x" + Integer.toHexString(imeType) + ", flags 0x" + Integer.toHexString(windowFlag) + ", curTextLen " + curTextLen);
        imeModel.setImeVisible(show, imeType, windowFlag, curTextLen);
        return null;
    }

    @Override
    public Object onLocationUpdateOp(boolean start, long intervalUs) {
        Log.d("lbclda:SessionCallback", "onLocationUpdateOp " + start + " interval:" + intervalUs);
        locationModel.updateLocationRequest(start, intervalUs);
        return null;
    }

    /**
     * Ignored when no session is active or the error is "Processing previous request". Everything
     * else runs on the host handler, so the reconnect counters are changed on that thread. An
     * "Invalid token" error triggers a token refresh; other errors reconnect with the last
     * settings.
     */
    @Override
    public Object onNetworkError(final String error) {
        Log.d("lbclda:SessionCallback", "session network connection error:" + error + ", destroy session");
        if (!hasSession) {
            return null;
        }

        if ("Processing previous request".equals(error)) {
            return null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("lbclda:SessionCallback", "onNetworkError mSessionReconnectStatus:" + reconnectStatus + ", mSessionReconnectTimes:" + reconnectTimes);
                // Example: with status not 1, the first three errors reconnect as reconnectTimes
                // goes from 0 to 3. The fourth error reaches the else branch, resets both
                // counters, shows the dialog, reports code 7000 and calls onError. A status of 1
                // goes straight to that branch.
                if (reconnectStatus != 1 && reconnectTimes <= 2) {
                    if (error != null && error.contains("Invalid token")) {
                        //服务端验证没通过
                        host.refreshGameInfoAsync();
                        reconnectStatus = 1;
                        Log.e("lbclda:SessionCallback", "force refresh token for onNetworkError: " + error);
                    } else if(sessionConfig != null) {
                        Log.e("lbclda:SessionCallback", "reconnect for onNetworkError: " + error);
                        reconnectYunGame(sessionConfig);
                        reconnectTimes++;
                    }
                } else {
                    reconnectStatus = 0;
                    reconnectTimes = 0;
                    SdkUtils.showDownloadDialog(context, error + ":" + sessionConfig.getIp() + ":" + sessionConfig.getPort() + ":" + resolveUuid());
                    if (host.getListener() != null) {
                        host.getListener().onError("session network connection error:" + error);
                    }
                    // Each report gets a new random UUID, so repeated identical errors produce
                    // distinct messages.
                    String message = "session network connection error:" + error + ":" + sessionConfig.getIp() + ":" + sessionConfig.getPort() + " uuid:" + resolveUuid() + " random:" + UUID.randomUUID().toString();
                    reporter.reportYunMessage(7000, message);
                    reporter.reportTcpUdpPing(message, sessionConfig.getIp());
                }
            }
        });
        return null;
    }

    @Override
    public Object onNotifyActivityLifecycle(int event, String hint) {
        Log.d("lbclda:SessionCallback", "onNotifyActivityLifecycle: msgType " + event + ", msg " + hint);
        return null;
    }

    @Override
    public Object onPackageNotificationOp(String pkg, int tag, int op, String[] param) {
        if (GlobalFlags.enabled) {
            Log.i("lbclda:SessionCallback", "notification update pkg=" + pkg + ", count=" + tag + ", opCode=" + op + ", notifications=" + Arrays.toString(param));
        }
        // The tag argument is used as the notification count; a count of 0 is logged and dropped.
        int count = tag;
        if (count == 0) {
            Log.e("lbclda:SessionCallback", "Invalid notification count: " + tag);
            return null;
        }
        ActivityHelper.showNotifications(context, connectTimestamp, count, op, param);
        return null;
    }

    @Override
    public Object onRemoteCameraPreviewOp(int op, int camera, int what, long valueA, byte[] data) {
        if (cameraProxy == null) {
            Log.w("lbclda:SessionCallback", "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        // Only the Blit sub-operation is handled, with data decoded as a UTF-8 string or passed as
        // null. Any other code throws IllegalArgumentException.
        StreamMode subOp = StreamMode.fromCode(op);
        if (subOp == StreamMode.Blit) {
            cameraProxy.blitRemotePreviewToTexture(camera, data == null ? null : new String(data, StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + op);
        }
        return null;
    }

    @Override
    public Object onRemoteDocData(int op, int cameraId, long offset, boolean eof, byte[] data) {
        docModel.onDocData(op, cameraId, offset, eof, data);
        return null;
    }

    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int op, int cameraId, String arg1, long arg2, String ext) {
        docModel.startDocSession(op, cameraId, arg1, arg2, ext);
        return null;
    }

    @Override
    public Object onRemoteStorageMediaFileOp(String pkg, int op, byte[] buffer, int size, long offset) {
        // Storage media file operations are not handled; -1L is always returned.
        return -1L;
    }

    @Override
    public Object onRemoteVideoDecoderOp(int op, int streamId, int flags, long timestamp, byte[] data) {
        videoDecoderModel.handleDecoderMessage(op, streamId, flags, timestamp, data);
        return null;
    }

    @Override
    public Object onRemoteVideoEncoderOp(int op, int encoderId, int width, long valueA, long valueB, byte[] payload) {
        videoEncoderModel.handleEncoderMessage(op, encoderId, width, valueA, valueB, payload);
        return null;
    }

    @Override
    public Object onRxPktStatsUpdate(int a, int b, int c, int d) {
        host.updateNetworkStats(a, b, c, d);
        return null;
    }

    @Override
    public Object onSensorOp(int op, int sensorType, int param1, int param2) {
        sensorModel.handleSensorOp(op, sensorType, param1, param2);
        return null;
    }

    /**
     * Outside debug mode, a home package that differs from the local package tears the connection
     * down and shows a dialog. The session is then null, so execution falls through to the
     * null-session report at the end. On a matching connect, it enables activity results,
     * registers the app message listener, fires the first-connect work, and replays pending
     * activity results and customize messages.
     */
    @Override
    public Object onSessionConnected(int flags, String msg) {
        SessionName sessionName = SessionName.fromJson(msg);
        String homePkg = sessionName.getHomePkg();
        if (!GlobalFlags.enabled && !sessionConfig.getPackageName().equals(homePkg)) {
            Log.i("lbclda:SessionCallback", "yun game package not match local : " + sessionConfig.getPackageName() + " SessionName:" + sessionName);
            destroySession(false,true); //销毁session
            SdkUtils.showDownloadDialog(context, "yun game package not match, local : " + sessionConfig.getPackageName() + " SessionName:" + sessionName);
            reporter.reportYunMessage(12000, "yun game package not match, local : "  + sessionConfig.getPackageName() + " SessionName:" + sessionName);
        }
        Log.i("lbclda:SessionCallback", "onSessionConnected sessionHomePkg : " + sessionName.getHomePkg() + " SessionName:" + sessionConfig.getPackageName());

        // Reports the connect duration under code 6, measured from createSession4.
        reporter.reportDuration(6, (SystemClock.elapsedRealtime() - connectStartTime));

        Log.d("lbclda:SessionCallback", "onSessionConnected: flags " + Integer.toHexString(flags) + ", msg=" + msg + " first:" + firstConnect + " life:" + host.getLifeStatus());
        if (session != null) {
            activityResultState = 1;

            // A pending reboot flag is cleared here. A delay of zero or less gets 1000 added, so 0
            // becomes 1000 and -200 becomes 800; the success callback is then delayed.
            if(host.getRebootYunGame().get()) {
                host.getRebootYunGame().set(false);

                int bootDelayTime = host.getStreamParams().getDelay();
                if (bootDelayTime <= 0) {
                    host.getStreamParams().setDelay(bootDelayTime + 1000);
                }
            }

            // Registers for app messages with title "yun_customize_title" from the stream's
            // package. onAppMessageReport receives them.
            if (host.getStreamParams().getPackageName() != null && session != null) {
                session.updateAppMessageListener(host.getStreamParams().getPackageName(), "yun_customize_title");
            } else {
                Log.w("lbclda:SessionCallback", "updateAppMessageListener fail,mHomePackage is null");
            }

            if (firstConnect) {
                Bundle sendData = new Bundle();
                sendData.putString("ywd_comm_type", "comm_type_wd_session_connected");
                host.sendCustomizeMessage(sendData);
            }

            if (host.getListener() != null && firstConnect) {
                // With a positive delay, handler message 5 is sent after that many milliseconds
                // instead of calling onSuccess directly.
                if(host.getStreamParams().getDelay() > 0) {
                    handler.sendEmptyMessageDelayed(5, host.getStreamParams().getDelay());
                }else{
                    host.getListener().onSuccess();
                }
                // Auto test mode sends the configured release time as the docker timeout and
                // starts the repeating toast; otherwise updateDockerTimeout computes the timeout.
                if (DebugPrefs.isAutoTestMode(context)) {
                    int releaseTime = DebugPrefs.getReleaseTime(context);
                    Log.d("lbclda:SessionCallback", "onSessionConnected updateDockerStateTimeout:" + releaseTime);
                    session.updateDockerStateTimeout(releaseTime);

                    handler.post(toastRunnable);
                }else {
                    updateDockerTimeout();  //动态设置容器超时时间
                }
                Log.d("lbclda:SessionCallback", "session connected spend:" + Math.abs((SystemClock.elapsedRealtime() - connectStartTime)/1000) + " s");
            }

            // Marks that a session connected after a token refresh was requested; onNetworkError's
            // retry check treats only status 1 specially.
            if (reconnectStatus == 1) {
                reconnectStatus = 2;
            }

            // The first connect sends the connected, time and IDC ping reports; later connects
            // record only a reconnect time.
            if (firstConnect) {
                firstConnect = false;
                reporter.reportYunMessage(1000, "session connected");
                ConnectTimeRecorder.onFirstConnected(host.getTimer());
                reporter.reportTime(context);
                reporter.reportIdcPing(context);
            } else {
                ConnectTimeRecorder.onReconnected(host.getTimer());
            }
            // A result saved by sendActivityResult schedules handler message 7 after 1000 ms.
            // Earlier queued copies are removed so only one stays pending.
            if (prefs.getBoolean("sendOnActivityResult", false)) {
                handler.removeMessages(7);
                handler.sendEmptyMessageDelayed(7, 1000);
            }

            // Replays customize messages queued in preferences on a background thread, 100 ms
            // apart. A parsable message is rebuilt as action "<package>.CustomizeMessage", limited
            // to that package and keeping its extras; an unparsable one is sent as it is. Messages
            // are skipped while the session is null, and the stored set is removed afterwards in
            // every case.
            final Set<String> pending = PrefsStore.getStringSet(context, "CustomizeMessageToYunGame");
            if (!pending.isEmpty()) {
                BackgroundExecutor.execute(new Runnable() {
                    public void run() {
                        for (String msg : pending) {
                            if (getSession() != null) {
                                Log.d("lbclda:SessionCallback", "real send session broadcast : " + msg);
                                Intent data = null;
                                try {
                                    data = Intent.parseUri(msg, 0);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (data != null) {
                                    Bundle bundle = data.getExtras();
                                    data = new Intent(sessionConfig.getPackageName() + ".CustomizeMessage");
                                    data.setPackage(sessionConfig.getPackageName());
                                    data.replaceExtras(bundle);
                                    msg = data.toUri(0);
                                }
                                getSession().sendBroadcast(msg);

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        PrefsStore.remove(context, "CustomizeMessageToYunGame");
                    }
                });
            }

            // Status 3 means the host is paused, so the models are paused again after connecting.
            if (host.getLifeStatus() == 3) {
                pauseModels();
            }
            // Sets the host stuck threshold to 6 once connected.
            host.setStuckThresholdTime(6); //云成功连接使用戳顿机制进行上报
        } else {
            reporter.reportYunMessage(7000, "session connected but session is null");
            Log.e("lbclda:SessionCallback", "session connected but session is null");
        }

        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, int format) {
        Log.d("lbclda:SessionCallback", "sessionFrame: " + width + "x" + height + ", texture " + format);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, byte[] format) {
        Log.d("lbclda:SessionCallback", "sessionFrame: " + width + "x" + height + ", frame.length " + format.length);
        return null;
    }

    @Override
    public Object onSimpleClipDataOp(String text) {
        clipboardModel.setClipboardText(text);
        return null;
    }

    /**
     * Persists the request seq and parses the intent. A repeated intent string is forwarded only
     * while no result is pending; a new one is forwarded whenever a listener exists and parsing
     * succeeded. Forwarding marks a result as pending.
     */
    @Override
    public Object onStartActivityForResult(int seq, int requestCode, String intentStr, String callerInfo) {
        this.requestSeq = seq;
        prefs.edit().putInt("sendOnActivityRequestSeq", requestSeq).apply();

        //调试模式下才输出intent内容
        if (GlobalFlags.enabled) {
            Log.d("lbclda:SessionCallback", "onStartActivityForResult: requestSeq=" + seq + " requestCode:" + requestCode + ", intentStr=" + intentStr + ", startActivityForResult:" + activityResultPending.get());
        } else {
            Log.d("lbclda:SessionCallback", "onStartActivityForResult: requestSeq=" + seq + " requestCode:" + requestCode + ", startActivityForResult:" + activityResultPending.get());
        }

        Intent intent = null;
        try {
            intent = Intent.parseUri(intentStr, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lastIntentStr != null && lastIntentStr.equals(intentStr)) {
            Log.w("lbclda:SessionCallback", "same intent");
            if (!activityResultPending.get()) {
                lastIntentStr = intentStr;
                if (host.getListener() != null) {
                    if (intent != null) {
                        activityResultPending.set(true);

                        Bundle bundle = intent.getExtras();
                        // Intents without extras are forwarded as they are, without common extras,
                        // a stored type or a behaviour report.
                        if (bundle == null) {
                            YunGameMessenger.sendMessageChange(context, intent);
                            host.getListener().onYunGameMessageChange(intent);//下发消息给应用
                            return null;
                        }

                        // The stored type is read back by sendActivityResult, which adds 100 to
                        // it.
                        int type = bundle.getInt("type", 0);
                        prefs.edit().putInt("StartActivityForResultType", type).apply();

                        intent = SdkUtils.putCommonExtras(context, intent, type);
                        YunGameApi.reportSdkBehaviour(context, type, intent);
                        YunGameMessenger.sendMessageChange(context, intent);
                        host.getListener().onYunGameMessageChange(intent);
                    }
                }
            } else {
                Log.w("lbclda:SessionCallback", "same intent and startActivityForResult is true ,so ignore");
            }
        } else {
            lastIntentStr = intentStr;
            if (host.getListener() != null && intent != null) {
                activityResultPending.set(true);

                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    YunGameMessenger.sendMessageChange(context, intent);
                    host.getListener().onYunGameMessageChange(intent);//下发消息给应用
                    return null;
                }

                int type = bundle.getInt("type", 0);
                prefs.edit().putInt("StartActivityForResultType", type).apply();

                intent = SdkUtils.putCommonExtras(context, intent, type);
                YunGameApi.reportSdkBehaviour(context, type, intent);
                YunGameMessenger.sendMessageChange(context, intent);
                host.getListener().onYunGameMessageChange(intent);
            }
        }
        return null;
    }

    @Override
    public Object onStartActivityUri(String uriAsString, String className, String promptMessage, String callerInfo) {
        ActivityHelper.startActivityFromUri(context, uriAsString, className, promptMessage, callerInfo);
        return null;
    }

    @Override
    public Object onUploadFileAckOp(int sessionID, int fd, long validSize, int result, String ext) {
        Log.d("lbclda:SessionCallback", "onUploadFileAckOp: sessionId " + sessionID + ", handle " + fd + ", offset " + validSize + ", flags " + Integer.toHexString(result) + ", msg " + ext);
        return null;
    }

    @Override
    public Object onUploadFileSessionEndOp(int sessionID, int result, String ext) {
        Log.d("lbclda:SessionCallback", "onUploadFileSessionEndOp: sessionId " + sessionID + ", flags " + Integer.toHexString(result) + ", msg " + ext);
        return null;
    }

    @Override
    public Object onVideoAudioUrl(String videoUrl, String audioUrl) {
        Log.d("lbclda:SessionCallback", "sessionConnected: videoSource=" + videoUrl + ", audioSource=" + audioUrl);
        // Empty or null URLs are skipped, so a session may start only one of the two players.
        if (!TextUtils.isEmpty(videoUrl)) {
            videoPlayerModel.play(videoUrl);
        }
        if (!TextUtils.isEmpty(audioUrl)) {
            audioPlayerModel.play(audioUrl);
        }
        return null;
    }

    @Override
    public Object onVideoFrame(byte[] payload, boolean configFrame, boolean keyFrame) {
        if (!hasSession) {
            return null;
        }
        // When there is no decoder, the frame is dropped and not counted. The field is read once,
        // because a teardown on another thread may clear it meanwhile.
        VideoDecoder2 decoder = rawVideoDecoder;
        if (decoder == null) {
            Log.e("lbclda:SessionCallback", "receive raw video frame while no mRawVideoDecoder exist");
        } else {
            // Only frames handed to a decoder are counted.
            host.countFrame();
            decoder.queueFrame(payload, configFrame, keyFrame);
        }
        return null;
    }

    /**
     * Handles fatal raw decoder errors. It reports code 11000 with the device brand and model once
     * per presenter, because mReported lives in this single handler instance. It then stores
     * "hardware_support_h265" as 0 and reconnects on a background thread, so the next
     * createSession4 offers AVC only.
     */
    private final VideoDecoder2.ErrorListener decoderErrorHandler = new VideoDecoder2.ErrorListener() {
        private volatile boolean mReported = false;

        @Override
        public void onError(Exception e) {
            Log.e("lbclda:SessionCallback", "VideoDecoder.FatalErrorHandler.onError(), mHasSession=" + hasSession, e);
            if (!mReported) {
                mReported = true;

                reporter.reportYunMessage(11000, "device info brand:" + Build.BRAND + " model:" + Build.MODEL);

                //set flag
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PrefsStore.put(context, "hardware_support_h265", 0);
                        reconnectYunGame(sessionConfig);
                    }
                });
            }
        }
    };

}
