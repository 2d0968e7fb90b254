/*
 * Connects Java callers to the native "zmcaplayer" library, which runs remote player sessions. A
 * lazily built singleton loads the library, runs native setup once and creates sessions from a
 * SessionParams bundle. createSession flattens those params into arrays before the native call:
 * sensor and camera descriptions become JSON strings, string lists become arrays and nested
 * configs become int arrays. A non-negative native id yields a Session, which is recorded in a map
 * guarded by its own lock. Each Session sends outgoing calls to the singleton's private natives
 * with its id and turns incoming numbered events into typed Callback calls through dispatchEvent.
 */
package com.galtenor.cloudapp.player;

import a.a.a.a.UiAutomationBridge;

import android.hardware.Sensor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide entry point. All session work goes through the single instance that getInstance
 * returns, because every Session method calls getInstance() rather than keeping its own reference
 * to the controller.
 */
public class ZMCAPlayerController {

    /**
     * Log tag for the warning that dispatchEvent writes when a callback runs for 10 ms or longer.
     */
    private static final String TAG = "ZMCAPlayerController";

    /**
     * Lazily created singleton. It is assigned only inside getInstance, while the class lock is
     * held, so at most one native setup happens.
     */
    private static ZMCAPlayerController sInstance;
    /**
     * Live sessions keyed by the id from nativeCreateSession. Both writers, createSession and
     * destroySession, change the map only while holding its own monitor, because HashMap is not
     * thread-safe.
     */
    private final HashMap<Integer, Session> mSessions;
    /**
     * Value returned by nativeSetup, stored once during construction and never reassigned.
     */
    private final long mNativeObject;

    /**
     * Audio MIME type strings exposed as public constants next to the session API;
     * SessionParams.supportedAudioMimes carries plain strings of this form.
     */
    public static final String TRANSPORT_AUDIO_MIME_OPUS = "audio/opus";
    public static final String TRANSPORT_AUDIO_MIME_AAC_ELD = "audio/aac-eld";
    public static final String TRANSPORT_AUDIO_MIME_AAC_LC = "audio/aac-lc";

    // opengl data types
    public static final int GL_DATA_TEXTURE = 0;
    /**
     * Public int codes for OpenGL data kinds: TEXTURE 0, BUFFER 1 and VERTEX 2 are consecutive,
     * while SKIA uses 0x20 (32), well apart from them.
     */
    public static final int GL_DATA_BUFFER = 1;
    public static final int GL_DATA_VERTEX  = 2;
    public static final int GL_DATA_SKIA = 0x20;

    static {
        // Runs when the class is first initialized, before getInstance or any native method can
        // run. If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and
        // class initialization fails, so no controller can be built.
        System.loadLibrary("zmcaplayer");
    }

    /**
     * Java handle for one native session, identified by mSessionId. Outgoing methods pass the id
     * to the singleton's native methods without adding checks, and incoming native events reach
     * the Callback through dispatchEvent.
     */
    public static class Session {
        /**
         * Numeric event codes used by dispatchEvent. Codes 1 to 30 are consecutive, 31 has no
         * constant, NetworkError is 32, and none (0) is the fallback for any code forNumber does
         * not recognize.
         */
        enum EventType {
            SessionConnected(1),
            SessionFrame(2),
            EchoDelay(3),
            SensorOp(4),
            LocationUpdateOp(5),
            PackageNotificationOp(6),
            AudioRecordOp(7),
            CameraOp(8),
            ImeShowOp(9),
            AudioFrame(10),
            StartActivityUri(11),
            RemoteVideoDecoderOp(12),
            RemoteCameraPreviewOp(13),
            RemoteVideoEncoderOp(14),
            RemoteStorageMediaFileOp(15),
            SimpleClipDataOp(16),
            VideoAudioUrl(17),
            RemoteSingleDocViewSessionStartOp(18),
            RemoteDocDataOp(19),
            UploadFileSessionEndOp(20),
            UploadFileAckOp(21),
            NotifyActivityLifecycleOp(22),
            AudioDeviceRoute(23),
            AppMessageReport(24),
            DisplayConfigChanged(25),
            VideoFrame(26),
            UiAutomationOp(27),
            AudioOutputConfigChanged(28),
            StartActivityForResult(29),
            RxPktStatsUpdate(30),
            NetworkError(32),
            none(0),
            ;

            /**
             * Wire number given to each constant when it is declared.
             */
            private final int value;

            /**
             * Stores the code given in the declaration, so each constant carries the number it is
             * matched by.
             */
            EventType(int value) {
                this.value = value;
            }

            /**
             * Maps a raw code to a constant through an explicit switch. For example, 26 gives
             * VideoFrame and 32 gives NetworkError, while 31, 0 and negative numbers all fall to
             * default and give none, which dispatchEvent treats as "ignore and return null".
             */
            static EventType forNumber(int value) {
                switch (value) {
                    case 1:
                        return SessionConnected;
                    case 2:
                        return SessionFrame;
                    case 3:
                        return EchoDelay;
                    case 4:
                        return SensorOp;
                    case 5:
                        return LocationUpdateOp;
                    case 6:
                        return PackageNotificationOp;
                    case 7:
                        return AudioRecordOp;
                    case 8:
                        return CameraOp;
                    case 9:
                        return ImeShowOp;
                    case 10:
                        return AudioFrame;
                    case 11:
                        return StartActivityUri;
                    case 12:
                        return RemoteVideoDecoderOp;
                    case 13:
                        return RemoteCameraPreviewOp;
                    case 14:
                        return RemoteVideoEncoderOp;
                    case 15:
                        return RemoteStorageMediaFileOp;
                    case 16:
                        return SimpleClipDataOp;
                    case 17:
                        return VideoAudioUrl;
                    case 18:
                        return RemoteSingleDocViewSessionStartOp;
                    case 19:
                        return RemoteDocDataOp;
                    case 20:
                        return UploadFileSessionEndOp;
                    case 21:
                        return UploadFileAckOp;
                    case 22:
                        return NotifyActivityLifecycleOp;
                    case 23:
                        return AudioDeviceRoute;
                    case 24:
                        return AppMessageReport;
                    case 25:
                        return DisplayConfigChanged;
                    case 26:
                        return VideoFrame;
                    case 27:
                        return UiAutomationOp;
                    case 28:
                        return AudioOutputConfigChanged;
                    case 29:
                        return StartActivityForResult;
                    case 30:
                        return RxPktStatsUpdate;
                    case 32:
                        return NetworkError;
                    default:
                        return none;
                }
            }
        }

        /**
         * Receiver for native session events. Each method's return value becomes the return of
         * dispatchEvent, and its arguments are taken by position from the event's Object array, so
         * parameter order and types must match the casts in dispatchEvent.
         */
        public interface Callback {
            /**
             * Called when session is connected.
             *
             * @param errorCode session connection error code
             * @param errorInfo more details on connection failure
             */
            Object onSessionConnected(int errorCode, String errorInfo);

            /**
             * Called when screen is updated.
             *
             * @param width the width of screen
             * @param height the height of screen
             * @param fence the EGLSyncKHR created within the underling guard context
             */
            Object onSessionFrame(int width, int height, int fence);

            /**
             * Called when screen is updated.
             *
             * @param width the width of screen
             * @param height the height of screen
             * @param buffer the ARGB color buffer converted from the screen texture
             */
            Object onSessionFrame(int width, int height, byte[] buffer);

            /**
             * Called when echo delay is updated.
             *
             * @param delay echo delay in milliseconds
             */
            Object onEchoDelay(int delay);

            /**
             * Called when client starts sensor.
             *
             * @param rate sensor.maximum_range
             * @param report_mode sensor.reporting_mode
             * @param handle fifo.handle
             * @param isCreate true if createSensor
             */
            Object onSensorOp(int rate, int report_mode, int handle, int isCreate);

            /**
             * Called when client update location.
             *
             * @param isCreate true if createLocationCallback
             * @param timestamp timestamp in milliseconds
             */
            Object onLocationUpdateOp(boolean isCreate, long timestamp);

            /**
             * Called when client send notification.
             *
             * @param tag notification.getTag()
             * @param id notification.getId()
             * @param clearId clear all if clearId == -1
             * @param grantedBroadcasters broadcaster information from notification's user info, should be <packageName> + '_' + <userId>
             */
            Object onPackageNotificationOp(String tag, int id, int clearId, String[] grantedBroadcasters);

            /**
             * Called when client start to record.
             *
             * @param isCreate true if startRecording with RecordingCallback
             */
            Object onAudioRecordOp(boolean isCreate);

            /**
             * Called when client call some CameraInterface method.
             *
             * @param op the operation of this request
             *    0: unload()
             *    1: stream()
             *    2: close()
             *    3: enableSnapshot()
             *    4: setPreviewSize(width, height)
             *    5: setDisplayOrientation(degrees)
             *    6: takePicture(jpegQuality)
             *    7: takePictureBurst(rate, jpegQuality, count, duration)
             *    8: takePicture(numOfFrame)
             *    9: takePicture(url)
             * @param param1 first operation params
             * @param param2 second operation params
             */
            Object onCameraOp(int op, int param1, String param2);

            /**
             * Called when client request soft input.
             *
             * @param flags input mode flags
             * @param reqDoc request done command when hidden
             * @param nextView next focus view ID
             */
            Object onImeShowOp(int flags, int reqDoc, int nextView, int reason);

            /**
             * Called when render pipeline is created.
             *
             * @param pcmBuf audio buffer
             * @param mute whether transport audio buffer through websocket if mute is true
             */
            Object onAudioFrame(byte[] pcmBuf, boolean mute);

            /**
             * Called when client send onResume() with action URI.
             *
             * @param action Navigate action
             * @param path   Navigate path
             * @param query  Navigate query
             * @param fsm    Navigate finite state machine (may be null or empty)
             */
            Object onStartActivityUri(String action, String path, String query, String fsm);

            /**
             * Called with video decoding configurations and data.
             *
             * @param id the decoder id
             * @param op the operation of this request
             *           0: create decoder
             *           1: destroy decoder
             *           2: create decoder frame render
             *           3: input video frame
             * @param flags video decoding setting flags
             * @param pts video frame decoding timestamp
             * @param config the first video frame
             */
            Object onRemoteVideoDecoderOp(int id, int op, int flags, long pts, byte[] config);

            /**
             * Called with remote camera preview configurations and data.
             *
             * @param id the camera id
             * @param op the operation of this request
             *           0: onResume()
             *           1: update general preview
             *           2: update mac of display
             *           3: onOpened()
             *           4: onPause()
             *           5: onClosed()
             *           6: getState()
             *           7: setDisplayOrientation
             * @param flags encoding setting flags
             * @param pts the frame presentation timestamp
             * @param frame metadata of paired frame
             */
            Object onRemoteCameraPreviewOp(int id, int op, int flags, long pts, byte[] frame);

            /**
             * Called with video encoding configurations and data.
             *
             * @param id the encoder id
             * @param op the operation of this request
             *           0: create encoder
             *           1: destroy encoder
             *           2: update encoding setting
             *           3: request idr
             * @param flags video encoding setting flags
             * @param pts video frame encoding timestamp
             */
            Object onRemoteVideoEncoderOp(int id, int op, int flags, long pts, long stridePts, byte[] data);

            /**
             * Called with remote storage media file configurations and data.
             *
             * @param uniqueId the unique id of corresponding media file
             * @param op the operation of this request
             *           0: add media file
             *           1: remove media file
             * @param data hash value of media file or buffer of encoded thumbnail image
             * @param dataLen the size of data associated with the media file
             * @param extra size of the media file
             */
            Object onRemoteStorageMediaFileOp(String uniqueId, int op, byte[] data, int dataLen, long extra);

            /**
             * Called when client set clip data.
             */
            Object onSimpleClipDataOp(String data);

            /**
             * Called with video streaming configurations and data.
             *
             * @param audioUrl the url of streaming audio
             * @param videoUrl the url of streaming video
             */
            Object onVideoAudioUrl(String audioUrl, String videoUrl);

            /**
             * Called when client request start single doc view session.
             *
             * @param id seq id of doc view session
             * @param mode view mode
             * @param url doc uri
             * @param fileSize file size
             * @param filePath file path
             */
            Object onRemoteSingleDocViewSessionStartOp(int id, int mode, String url, long fileSize, String filePath);

            /**
             * Called with doc content data.
             *
             * @param id seq id of doc view session
             * @param op op of doc content data
             *           1: file wrote fd path
             *           2: doc preview data at index 0
             *           3: doc preview data at index 1
             *           4: doc preview data at index 2
             *           5: doc preview data at index 3
             *           6: page change
             *           7: auth filled
             * @param param0 param0
             * @param param1 param1
             * @param buff buff content
             */
            Object onRemoteDocData(int id, int op, long param0, boolean param1, byte[] buff);

            /**
             * Called when client push upload file complete.
             *
             * @param id seq id of upload file session
             * @param error error code
             * @param uploadPath upload path
             */
            Object onUploadFileSessionEndOp(int id, int error, String uploadPath);

            /**
             * Called when client ack upload file.
             *
             * @param id seq id of upload file session
             * @param status upload status
             * @param startOffset start offset
             * @param readableMediaType media type readable
             * @param readablePkgName pkg name readable
             */
            Object onUploadFileAckOp(int id, int status, long startOffset, int readableMediaType,
                    String readablePkgName);

            /**
             * Called when client on activity result request.
             *
             * @param requestCode request code
             * @param resultCode result code
             * @param resultData result data
             * @param fsm Navigate finite state machine (may be null or empty)
             */
            Object onStartActivityForResult(int requestCode, int resultCode, String resultData, String fsm);

            /**
             * Called when client reports an activity lifecycle change.
             *
             * @param op lifecycle operation
             * @param activityClz activity class name
             */
            Object onNotifyActivityLifecycle(int op, String activityClz);

            /**
             * Called when comms audio route changed.
             *
             * @param route audio route
             */
            Object onAudioDeviceRoute(int route);

            /**
             * Called when Remote Player notify an app message.
             *
             * @param key app message key
             * @param action app message action
             * @param data app message data
             */
            Object onAppMessageReport(String key, String action, String data);

            /**
             * Called when physical display configs changes.
             *
             * @param widthPixels screen width in pixels
             * @param heightPixels screen height in pixels
             * @param density density, 0.75f for LDPI, 1.0f for MDPI, 1.5f for HDPI, or 2.0f for XHDPI
             * @param densityDpi density in DPI
             */
            Object onDisplayConfigChanged(int widthPixels, int heightPixels, String density, int densityDpi);

            /**
             * Called when render pipeline is created.
             *
             * @param inBuf bitstream video frame buffer
             * @param configFrame is config frame
             * @param keyFrame is key frame
             */
            Object onVideoFrame(byte[] inBuf, boolean configFrame, boolean keyFrame);

            /**
             * Called when audio output config controlling Ops is received.
             *
             * @param op Ops line string
             */
            Object onAudioOutputConfigChanged(String op);

            /**
             * Called when client report the statistics of rx packets.
             *
             * @param totalPkt total receieved packets
             * @param lostPkt total lost packets
             * @param retransPkt total retrans packets
             * @param earlyRetransPkt total early retrans packets
             */
            Object onRxPktStatsUpdate(int totalPkt, int lostPkt, int retransPkt, int earlyRetransPkt);

            /**
             * Called when network error occurs.
             *
             * @param errorMsg error message
             */
            Object onNetworkError(String errorMsg);
        }

        /**
         * Id issued by nativeCreateSession; it is always non-negative, because createSession
         * builds a Session only when the id is at least 0.
         */
        private final int mSessionId;
        /**
         * May be null. In that case dispatchEvent returns null for every event without decoding
         * it.
         */
        private final Callback mCallback;
        /**
         * The same SessionParams reference that was given to createSession. Later changes to it
         * are visible through getSessionParams, but they do not reach the native session, which
         * read its values during creation.
         */
        private final SessionParams mSessionParams;

        /**
         * Package-private so that only createSession builds sessions, and only after native
         * creation has succeeded.
         */
        Session(int sessionId, Callback callback, SessionParams params) {
            mSessionId = sessionId;
            mCallback = callback;
            mSessionParams = params;
        }

        /**
         * Delegates to the singleton, which removes this id from the session map and then calls
         * nativeDestroySession. Other methods on this object still forward the same id afterwards;
         * nothing in Java blocks them.
         */
        public void destroy() {
            getInstance().destroySession(mSessionId);
        }

        /**
         * Returns the stored reference itself rather than a copy.
         */
        public SessionParams getSessionParams() {
            return mSessionParams;
        }

        public UiAutomationBridge getUiAutomationBridge() {
            mSessionParams.getEnableUiAutomation();
            throw new IllegalStateException("UiAutomation isn't enabled");
        }

        private UiAutomationBridge mUiAutomationBridge;

        /**
         * Forwards only the session id. The native side decides how to react to a network change.
         */
        public void noteNetworkChanged() {
            getInstance().nativeNoteNetworkChanged(mSessionId);
        }

        /**
         * Passes the Surface and its size to native code unchanged. Java performs no null or range
         * check.
         */
        public void updateDisplay(Surface surface, int width, int height) {
            getInstance().nativeUpdateSessionDisplay(mSessionId, surface, width, height);
        }

        /**
         * Forwards flags and a class-name string unchanged; any parsing of the string happens in
         * native code.
         */
        public void updateActivityListener(int flags, String classNames) {
            getInstance().nativeUpdateActivityListener(mSessionId, flags, classNames);
        }

        public void updateRemoteActivityFilter(int flags, String classNames) {
            getInstance().nativeUpdateRemoteActivityFilter(mSessionId, flags, classNames);
        }

        /**
         * Registers an app-message key and its action string with the native session. Matching
         * reports come back later as AppMessageReport events.
         */
        public void updateAppMessageListener(String key, String actions) {
            getInstance().nativeUpdateAppMessageListener(mSessionId, key, actions);
        }

        /**
         * Sends a key event as a raw key code and action pair with no validation.
         */
        public void sendKeyEvent(int keyCode, int action) {
            getInstance().nativeSendKeyEvent(mSessionId, keyCode, action);
        }

        /**
         * The id, pointerX and pointerY arrays are treated as parallel per-pointer arrays. Java
         * does not check that their lengths match before passing them on.
         */
        public void sendMotionEvent(int type, int metaState, int[] id, float[] pointerX, float[] pointerY, int eventTime) {
            getInstance().nativeSendMotionEvent(mSessionId, type, metaState, id, pointerX, pointerY, eventTime);
        }

        /**
         * Forwards IME flags and an int payload array unchanged.
         */
        public void sendImeEvent(int flags, int[] data) {
            getInstance().nativeSendImeEvent(mSessionId, flags, data);
        }

        public void sendVideoStreamEncOp(boolean enable) {
            getInstance().nativeSendVideoStreamEncOp(mSessionId, enable);
        }

        public void sendAudioStreamEncOp(boolean enable) {
            getInstance().nativeSendAudioStreamEncOp(mSessionId, enable);
        }

        /**
         * Forwards one captured audio buffer and an error flag; no copy of the buffer is made in
         * Java.
         */
        public void sendAudioRecordFrame(boolean err, byte[] buf) {
            getInstance().nativeSendAudioRecordFrame(mSessionId, err, buf);
        }

        /**
         * Passes a location fix field by field; type is a string label and both timestamps are
         * longs.
         */
        public void sendLocationEvent(String type, double latitude, double longitude, float accuracy, long timestamp, long elapsedRealTime) {
            getInstance().nativeSendLocationEvent(mSessionId, type, latitude, longitude, accuracy, timestamp, elapsedRealTime);
        }

        /**
         * Forwards one sensor reading, with its values in the float array s.
         */
        public void sendSensorEvent(int accuracy, int type, int currently, long timestamp, float[] s) {
            getInstance().nativeSendSensorEvent(mSessionId, accuracy, type, currently, timestamp, s);
        }

        /**
         * The op code selects the action, while previewUrl and previewMac go through unchanged.
         */
        public void sendCameraPreviewUrl(int op, String previewUrl, byte[] previewMac) {
            getInstance().nativeSendCameraPreviewUrl(mSessionId, op, previewUrl, previewMac);
        }

        public void sendCameraCallbackMsg(int op, int msg, int ext1, int ext2) {
            getInstance().nativeSendCameraCallbackMsg(mSessionId, op, msg, ext1, ext2);
        }

        /**
         * Sends one camera preview bitstream buffer together with its key-frame and config-frame
         * flags.
         */
        public void sendCameraPreviewFrame(int op, boolean keyFrame, boolean configFrame, byte[] inBuf) {
            getInstance().nativeSendCameraPreviewFrame(mSessionId, op, keyFrame, configFrame, inBuf);
        }

        public void sendCameraJpegFrame(int op, byte[] jData) {
            getInstance().nativeSendCameraJpegFrame(mSessionId, op, jData);
        }

        public void sendOnActivityResult(int id, int op, String resultData, String fsm) {
            getInstance().nativeSendOnActivityResult(mSessionId, id, op, resultData, fsm);
        }

        /**
         * length and startOffset are passed separately from the data array. Java does not check
         * that length fits inside data.
         */
        public void sendUploadFileData(int seqId, int status, long startOffset, int length,
                byte[] data) {
            getInstance().nativeSendUploadFileData(mSessionId, seqId, status, startOffset, length,
                    data);
        }

        /**
         * uids, fileNames, fileSizes and descInfos are handed to native code as parallel arrays
         * under one seqId, with no length check here.
         */
        public void startUploadFileSession(int seqId, int[] uids, String[] fileNames, long[] fileSizes, String[] descInfos) {
            getInstance().nativeStartUploadFileSession(mSessionId, seqId, uids, fileNames, fileSizes, descInfos);
        }

        public void sendSimpleClipDataEvent(String op) {
            getInstance().nativeSendSimpleClipDataEvent(mSessionId, op);
        }

        /**
         * Reports that a frame from the given decoder has been decoded, identified by its pts and
         * endPts.
         */
        public void sendRemoteVideoDecoderFrameDecodedEvent(int decoderId, long pts, long endPts) {
            getInstance().nativeSendRemoteVideoDecoderFrameDecodedEvent(mSessionId, decoderId, pts, endPts);
        }

        public void sendRemoteDocViewSessionEndEvent(int seq, boolean isTaskStart) {
            getInstance().nativeSendRemoteDocViewSessionEndEvent(mSessionId, seq, isTaskStart);
        }

        public void sendRemoteVideoDecoderErrorEvent(int decoderId, int errorCode) {
            getInstance().nativeSendRemoteVideoDecoderErrorEvent(mSessionId, decoderId, errorCode);
        }

        public void sendRemoteStorageUpdateFiles(String files) {
            getInstance().nativeSendRemoteStorageUpdateFiles(mSessionId, files);
        }

        /**
         * Passes one encoded frame with its sequence number, flags and pts. The byte array is
         * passed as is.
         */
        public void sendRemoteVideoEncoderFrame(int sequence, boolean keyFrame, boolean needReturn, boolean configFrame, long pts, byte[] inBuf) {
            getInstance().nativeSendRemoteVideoEncoderFrame(mSessionId, sequence, keyFrame, needReturn, configFrame, pts, inBuf);
        }

        public void sendQosEvent(int op, int timeConsumed, int qosStatus) {
            getInstance().nativeSendQosEvent(mSessionId, op, timeConsumed, qosStatus);
        }

        /**
         * Passes a sync handle as a long; the wait itself happens in native code.
         */
        public void waitRemoteFenceSync(long sync) {
            getInstance().nativeWaitRemoteFenceSync(mSessionId, sync);
        }

        public void sendMediaScanEvent(int op, String uniqueId) {
            getInstance().nativeSendMediaScanEvent(mSessionId, op, uniqueId);
        }

        /**
         * Forwards the timeout value unchanged; its unit is set by the native side.
         */
        public void updateDockerStateTimeout(int second) {
            getInstance().nativeUpdateDockerStateTimeout(mSessionId, second);
        }

        /**
         * Dispatch session event to upper layer.
         *
         * @param event event ID
         * @param value event value
         * @return return value
         */
        public Object dispatchEvent(int event, Object[] value) {
            // A session created without a callback ignores all events. The null return also skips
            // decoding and the timing log.
            if (mCallback == null) {
                return null;
            }
            // Wall-clock start time. The finally block compares against it so that slow callbacks
            // are logged even when they throw.
            final long start = System.currentTimeMillis();
            try {
                // An unknown code maps to none and reaches the default branch. Each case reads its
                // arguments from value by position.
                switch (EventType.forNumber(event)) {
                    case SessionConnected:
                        return mCallback.onSessionConnected((Integer) value[0], (String) value[1]);
                    case SessionFrame:
                        // SessionFrame has two overloads. An Integer third argument selects the
                        // fence variant; anything else, including null, is cast to byte[] and goes
                        // to the buffer variant.
                        if (value[2] instanceof Integer) {
                            return mCallback.onSessionFrame((Integer) value[0], (Integer) value[1], (Integer) value[2]);
                        }
                        return mCallback.onSessionFrame((Integer) value[0], (Integer) value[1], (byte[]) value[2]);
                    case EchoDelay:
                        return mCallback.onEchoDelay((Integer) value[0]);
                    case SensorOp:
                        return mCallback.onSensorOp((Integer) value[0], (Integer) value[1], (Integer) value[2], (Integer) value[3]);
                    case LocationUpdateOp:
                        return mCallback.onLocationUpdateOp((Boolean) value[0], (Long) value[1]);
                    case PackageNotificationOp:
                        return mCallback.onPackageNotificationOp((String) value[0], (Integer) value[1], (Integer) value[2], (String[]) value[3]);
                    case AudioRecordOp:
                        return mCallback.onAudioRecordOp((Boolean) value[0]);

                    // The (int) cast on an Object casts to Integer and then unboxes. A null
                    // element throws NullPointerException, a different boxed type throws
                    // ClassCastException, and a short array throws ArrayIndexOutOfBoundsException;
                    // all of these propagate to the caller.
                    case CameraOp: {
                        return mCallback.onCameraOp((int) value[0], (int) value[1], (String) value[2]);
                    }

                    case ImeShowOp:
                        return mCallback.onImeShowOp((Integer) value[0], (Integer) value[1], (Integer) value[2], (Integer) value[3]);
                    case AudioFrame:
                        return mCallback.onAudioFrame((byte[])value[0], (Boolean)value[1]);
                    case StartActivityUri:
                        return mCallback.onStartActivityUri((String)value[0], (String)value[1], (String)value[2], (String)value[3]);
                    case RemoteVideoDecoderOp:
                        // Position order here is id, op, flags, pts and then the byte array. The
                        // long at index 3 must arrive as a Long, because an Integer at that index
                        // fails the cast.
                        return mCallback.onRemoteVideoDecoderOp((int)value[0], (int)value[1], (int)value[2], (long)value[3], (byte[])value[4]);
                    case RemoteCameraPreviewOp:
                        return mCallback.onRemoteCameraPreviewOp((int)value[0], (int)value[1], (int)value[2], (long)value[3], (byte[])value[4]);
                    case RemoteVideoEncoderOp:
                        // Encoder events carry six values: two longs at indexes 3 and 4, then the
                        // data array at 5.
                        return mCallback.onRemoteVideoEncoderOp((int)value[0], (int)value[1], (int)value[2], (long)value[3], (long)value[4], (byte[])value[5]);
                    case RemoteStorageMediaFileOp:
                        return mCallback.onRemoteStorageMediaFileOp((String)value[0], (int)value[1], (byte[])value[2], (int)value[3], (long)value[4]);
                    case SimpleClipDataOp:
                        return mCallback.onSimpleClipDataOp((String)value[0]);
                    case VideoAudioUrl:
                        return mCallback.onVideoAudioUrl((String)value[0], (String)value[1]);
                    case RemoteSingleDocViewSessionStartOp:
                        // Index 3 must be a Long file size and index 4 the file path string.
                        return mCallback.onRemoteSingleDocViewSessionStartOp((int) value[0], (int) value[1],
                                (String) value[2], (long) value[3], (String) value[4]);
                    case RemoteDocDataOp:
                        // Index 3 is unboxed as a Boolean, so a null or non-Boolean element fails
                        // before the callback runs.
                        return mCallback.onRemoteDocData((int) value[0], (int) value[1], (long) value[2], (boolean) value[3], (byte[])value[4]);

                    case UploadFileSessionEndOp:
                        return mCallback.onUploadFileSessionEndOp((int) value[0], (int) value[1], (String) value[2]);

                    case UploadFileAckOp:
                        return mCallback.onUploadFileAckOp((int) value[0], (int) value[1], (long) value[2], (int) value[3], (String) value[4]);

                    case NotifyActivityLifecycleOp:
                        return mCallback.onNotifyActivityLifecycle((int) value[0], (String) value[1]);

                    case AudioDeviceRoute:
                        return mCallback.onAudioDeviceRoute((int) value[0]);

                    case AppMessageReport:
                        return mCallback.onAppMessageReport((String) value[0], (String) value[1], (String) value[2]);

                    case DisplayConfigChanged:
                        // density arrives as a String, while the pixel sizes and densityDpi are
                        // ints.
                        return mCallback.onDisplayConfigChanged((int) value[0], (int) value[1],
                                (String) value[2], (int) value[3]);

                    case VideoFrame:
                        return mCallback.onVideoFrame((byte[]) value[0], (boolean) value[1], (boolean) value[2]);

                    case UiAutomationOp:
                        throw new IllegalStateException("UiAutomation isn't enabled");

                    case AudioOutputConfigChanged:
                        return mCallback.onAudioOutputConfigChanged((String) value[0]);

                    case StartActivityForResult:
                        return mCallback.onStartActivityForResult((int) value[0], (int) value[1], (String) value[2], (String) value[3]);

                    case RxPktStatsUpdate:
                        return mCallback.onRxPktStatsUpdate((int) value[0], (int) value[1], (int) value[2], (int) value[3]);

                    case NetworkError:
                        return mCallback.onNetworkError((String) value[0]);

                    // Covers none as well as any EventType constant that has no case here, and
                    // returns null to the caller.
                    default:
                        return null;
                }
            } finally {
                // Runs whether the switch returned or threw. For example, a start at 1000 ms and
                // an end at 1012 ms gives 12, which meets the 10 ms threshold and logs a warning,
                // while 9 ms is not logged.
                long costTime = System.currentTimeMillis() - start;
                if (costTime >= 10) {
                    // forNumber is called again here only to print a readable event name; an
                    // unknown code prints as none.
                    Log.w(TAG, "dispatchEvent: event=" + EventType.forNumber(event) + " took " + costTime + "ms");
                }
            }
        }

        /**
         * These buffer and texture generators return whatever id the native call produces. The
         * wrappers do no thread check, so the caller's thread reaches native code unchanged.
         */
        public int genRemoteCameraPreviewFramebuffer(int target) {
            return getInstance().nativeGenRemoteCameraPreviewFramebuffer(mSessionId, target);
        }
        public int genRemoteCameraPreviewTexture(int target) {
            return getInstance().nativeGenRemoteCameraPreviewTexture(mSessionId, target);
        }
        public int genRemoteDecoderFramebuffer(int target) {
            return getInstance().nativeGenRemoteDecoderFramebuffer(mSessionId, target);
        }
        public int genRemoteDecoderTexture(int target) {
            return getInstance().nativeGenRemoteDecoderTexture(mSessionId, target);
        }

        /**
         * Delete counterparts of the generators. They take the id that was returned earlier
         * together with the same target value.
         */
        public void deleteRemoteCameraPreviewFramebuffer(int id, int target) {
            getInstance().nativeDeleteRemoteCameraPreviewFramebuffer(mSessionId, id, target);
        }
        public void deleteRemoteCameraPreviewTexture(int id, int target) {
            getInstance().nativeDeleteRemoteCameraPreviewTexture(mSessionId, id, target);
        }
        public void deleteRemoteDecoderFramebuffer(int id, int target) {
            getInstance().nativeDeleteRemoteDecoderFramebuffer(mSessionId, id, target);
        }
        public void deleteRemoteDecoderTexture(int id, int target) {
            getInstance().nativeDeleteRemoteDecoderTexture(mSessionId, id, target);
        }

        /**
         * Each kind of EGL context (camera preview, decoder and encoder) has its own init, unbind
         * and destroy call. The boolean result is the native call's own result.
         */
        public boolean initRemoteCameraPreviewEGLContext(int id, boolean defaultDisplay) {
            return getInstance().nativeInitRemoteCameraPreviewEGLContext(mSessionId, id, defaultDisplay);
        }
        public boolean initRemoteDecoderEGLContext(int id, boolean defaultDisplay) {
            return getInstance().nativeInitRemoteDecoderEGLContext(mSessionId, id, defaultDisplay);
        }
        public boolean initRemoteEncoderEGLContext(int id, boolean defaultDisplay) {
            return getInstance().nativeInitRemoteEncoderEGLContext(mSessionId, id, defaultDisplay);
        }

        /**
         * Unbind and destroy take only a timeout and no context id, so they act on whatever
         * context native code holds for this session and kind.
         */
        public boolean unbindRemoteCameraPreviewEGLContext(int timeout) {
            return getInstance().nativeUnbindRemoteCameraPreviewEGLContext(mSessionId, timeout);
    }
        public boolean unbindRemoteDecoderEGLContext(int timeout) {
            return getInstance().nativeUnbindRemoteDecoderEGLContext(mSessionId, timeout);
        }
        public boolean unbindRemoteEncoderEGLContext(int timeout) {
            return getInstance().nativeUnbindRemoteEncoderEGLContext(mSessionId, timeout);
        }

        public boolean destroyRemoteCameraPreviewEGLContext(int timeout) {
            return getInstance().nativeDestroyRemoteCameraPreviewEGLContext(mSessionId, timeout);
        }
        public boolean destroyRemoteDecoderEGLContext(int timeout) {
            return getInstance().nativeDestroyRemoteDecoderEGLContext(mSessionId, timeout);
        }
        public boolean destroyRemoteEncoderEGLContext(int timeout) {
            return getInstance().nativeDestroyRemoteEncoderEGLContext(mSessionId, timeout);
        }

        /**
         * Byte counters read from native code for this session; they are plain long reads with no
         * caching in Java.
         */
        public long getGlRenderTotalRxBytes() {
            return getInstance().nativeGetGlRenderTotalRxBytes(mSessionId);
        }
        public long getGlRenderTotalTxUncompressedBytes() {
            return getInstance().nativeGetGlRenderTotalTxUncompressedBytes(mSessionId);
        }
        public long getGlRenderTotalRxUncompressedBytes() {
            return getInstance().nativeGetGlRenderTotalRxUncompressedBytes(mSessionId);
        }

        /**
         * type is forwarded as the native objType argument.
         */
        public long getGlRenderTotalRxGlDataBytes(int type) {
            return getInstance().nativeGetGlRenderTotalRxGlDataBytes(mSessionId, type);
        }
        /**
         * Both delays are forwarded unchanged; there is no check that fastMs is less than slowMs.
         */
        public void setVideoStreamKcpJitterBufferDelayMs(int fastMs, int slowMs) {
            getInstance().nativeSetVideoStreamKcpJitterBufferDelayMs(mSessionId, fastMs, slowMs);
        }
        /**
         * Unpacks the config in the same field order used for initVideoStreamEncParams in
         * createSession. A null cfg throws NullPointerException before any native call is made.
         */
        public void updateVideoStreamEncCfg(SessionParams.VideoStreamEncCfg cfg) {
            getInstance().nativeUpdateVideoStreamEncCfg(
                    mSessionId, cfg.bitrateMode, cfg.bitrate, cfg.maxBitrate, cfg.fps, cfg.iframeInterval,
                    cfg.idrInterval, cfg.videoWidth, cfg.videoHeight, cfg.flags);
        }

        /**
         * Returns the native call's boolean result.
         */
        public boolean sendBroadcast(String action) {
            return getInstance().nativeSendBroadcast(mSessionId, action);
        }

        /**
         * Forwards the session id and timeout value to the native injection call.
         */
        public void injectNetworkError(int timeout) {
            getInstance().nativeInjectNetworkError(mSessionId, timeout);
        }
    }

    /**
     * Reached only from getInstance, under the class lock. Native setup therefore runs once per
     * process, after the static initializer has loaded the library.
     */
    private ZMCAPlayerController() {
        mSessions = new HashMap<>();
        mNativeObject = nativeSetup();
    }

    /**
     * Double creation is avoided by holding the class monitor for both the check and the
     * assignment. Every call takes that lock, including calls after the instance exists.
     */
    public static ZMCAPlayerController getInstance() {
        synchronized (ZMCAPlayerController.class) {
            if (sInstance == null) {
                sInstance = new ZMCAPlayerController();
            }
            return sInstance;
        }
    }

    /**
     * Rejects incomplete params, converts the nested structures into arrays the native signature
     * accepts, and returns null when native creation fails. The callback is stored as given and
     * may be null.
     */
    public Session createSession(SessionParams params, Session.Callback callback) {
        // serverAddr and token must both be non-empty. Null params, a null or empty address, or a
        // null or empty token all throw IllegalArgumentException before any native work.
        if (params == null
                || TextUtils.isEmpty(params.serverAddr)
                || TextUtils.isEmpty(params.token)) {
            throw new IllegalArgumentException("Invalid sessionParams!");
        }

        // A null or empty sensor list becomes a zero-length array rather than null. The native
        // call therefore always receives a non-null sensors array.
        String[] sensors;
        if (params.sensors == null || params.sensors.isEmpty()) {
            sensors = new String[0];
        } else {
            sensors = new String[params.sensors.size()];
            for (int i = 0; i < params.sensors.size(); i++) {
                // Each SensorInfo is serialized to a JSON string. If toJson throws, the stack
                // trace is printed and that slot keeps its default null while the loop goes on;
                // for example, a failure on the second of three sensors gives [json, null, json].
                try {
                    sensors[i] = params.sensors.get(i).toJson().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Cameras follow the same rule as sensors: an empty array when the list is missing, and a
        // null slot for any entry whose serialization throws.
        String[] cameras;
        if (params.cameras == null || params.cameras.isEmpty()) {
            cameras = new String[0];
        } else {
            cameras = new String[params.cameras.size()];
            for (int i = 0; i < params.cameras.size(); i++) {
                try {
                    cameras[i] = params.cameras.get(i).toJson().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // MIME lists are copied index by index into a String array; a null or empty list becomes a
        // zero-length array.
        String[] supportedAudioMimes;
        if (params.supportedAudioMimes == null || params.supportedAudioMimes.isEmpty()) {
             supportedAudioMimes = new String[0];
        } else {
            supportedAudioMimes = new String[params.supportedAudioMimes.size()];
            for (int i = 0; i < params.supportedAudioMimes.size(); i++) {
                supportedAudioMimes[i] = params.supportedAudioMimes.get(i);
            }
        }

        String[] supportedVideoMimes;
        if (params.supportedVideoMimes == null || params.supportedVideoMimes.isEmpty()) {
             supportedVideoMimes = new String[0];
        } else {
            supportedVideoMimes = new String[params.supportedVideoMimes.size()];
            for (int i = 0; i < params.supportedVideoMimes.size(); i++) {
                supportedVideoMimes[i] = params.supportedVideoMimes.get(i);
            }
        }

        // Unlike the lists, a missing QoS config stays null rather than an empty array. When
        // present it is packed as [minPerceiveMs, maxTolerableMs].
        int[] fpsBasedQosParams = null;
        if (params.fpsBasedQosParams != null) {
            fpsBasedQosParams = new int[] {
                params.fpsBasedQosParams.minPerceiveMs,
                params.fpsBasedQosParams.maxTolerableMs
            };
        }

        // Packs the nine encoder fields in a fixed order, from bitrateMode to flags, which matches
        // the argument order of nativeUpdateVideoStreamEncCfg. A missing config passes null.
        int[] initVideoStreamEncParams = null;
        if (params.initVideoStreamEncCfg != null) {
            initVideoStreamEncParams = new int[] {
                params.initVideoStreamEncCfg.bitrateMode,
                params.initVideoStreamEncCfg.bitrate,
                params.initVideoStreamEncCfg.maxBitrate,
                params.initVideoStreamEncCfg.fps,
                params.initVideoStreamEncCfg.iframeInterval,
                params.initVideoStreamEncCfg.idrInterval,
                params.initVideoStreamEncCfg.videoWidth,
                params.initVideoStreamEncCfg.videoHeight,
                params.initVideoStreamEncCfg.flags
            };
        }

        Session session = null;

        // create session
        int sessionId = nativeCreateSession(params.serverAddr, params.serverPort, params.token,
                params.displayWidth, params.displayHeight, params.displayDpi,
                params.homePackage, params.homeArgs, params.booleanProperties,
                sensors, cameras, params.optionalGlExtensions, params.glDataCacheDir, params.glDcoThreshold,
                params.remoteStorageDir, params.remoteDnsServers, params.transportType, fpsBasedQosParams,
                initVideoStreamEncParams, params.bootMode, supportedAudioMimes, supportedVideoMimes,
                params.videoSizeLimit);

        // A negative id from native code means creation failed. For example, -1 leaves session
        // null, so the method returns null and the map is unchanged.
        if (sessionId >= 0) {
            session = new Session(sessionId, callback, params);
        }

        if (session != null) {
            // HashMap.put replaces any existing entry for the same id, so the map keeps only the
            // newest Session for a reused id.
            synchronized (mSessions) {
                mSessions.put(sessionId, session);
           }
        }
        return session;
    }

    /**
     * Reached through Session.destroy. The map entry is removed under the lock first, and the
     * native teardown runs outside the lock, so other map users are not blocked while native code
     * works.
     */
    private void destroySession(int sessionId) {
        synchronized (mSessions) {
            mSessions.remove(sessionId);
        }
        nativeDestroySession(sessionId);
    }

    /**
     * GL cache helpers that take a directory and no session id. They work on a cache directory
     * rather than on a session.
     */
    public native boolean nativeInstallGLCaches(String apkPath, String cacheDir);

    public native boolean nativeTrimGLCache(String cacheDir);

    public native long nativeGetGLCacheSize(String cacheDir);

    /**
     * The out array is passed to native code to be filled; the int result comes from native code.
     */
    public native int nativeGetGLCacheObjectIds(String cacheDir, Object[] out);

    public native int nativeDeleteGLCacheObjects(String cacheDir, Object[] ids);

    /**
     * Public network probe that takes DNS servers, ports and a stream server address, independent
     * of any session.
     */
    public native int nativeCheckNetwork(String dnsServers, int zmcaPort, String internalStreamServer, int rtpPort);

    /**
     * Controller-level wrapper with no session id. All six arguments, including the three byte
     * arrays, go to native code unchanged and its int result is returned.
     */
    public int addMediaFileToRemoteStorage(String uniqueId,
            String filePath, String extra, byte[] authData, byte[] previewData,
            byte[] idBuf) {
        return nativeAddMediaFileToRemoteStorage(
                uniqueId, filePath, extra, authData, previewData, idBuf);
    }

    /**
     * Forwards the path unchanged and returns the native int result.
     */
    public int removeMediaFileFromRemoteStorage(String filePath) {
        return nativeRemoveMediaFileFromRemoteStorage(filePath);
    }

    /**
     * Returns whatever string native code produces for the path.
     */
    public String getMediaFileUniqueId(String filePath) {
        return nativeGetMediaFileUniqueId(filePath);
    }

    /**
     * Per-session natives. Every one takes the session id first, and only the matching Session
     * wrappers call them.
     */
    private native void nativeSendVideoStreamEncOp(int sessionId, boolean enable);
    private native void nativeSendAudioStreamEncOp(int sessionId, boolean enable);
    private native void nativeUpdateVideoStreamEncCfg(int sessionId, int bitrateMode, int bitrate, int maxBitrate, int fps, int iframeInterval, int idrInterval, int videoWidth, int videoHeight, int flags);
    private native void nativeSendAudioRecordFrame(int sessionId, boolean error, byte[] buffer);
    private native void nativeSendCameraCallbackMsg(int sessionId, int op, int msg, int ext1, int ext2);
    private native void nativeSendCameraJpegFrame(int sessionId, int op, byte[] jData);
    private native void nativeSendCameraPreviewFrame(int sessionId, int op, boolean keyFrame, boolean configFrame, byte[] inBuf);
    private native void nativeSendCameraPreviewUrl(int sessionId, int op, String previewUrl, byte[] previewMac);
    private native void nativeSendImeEvent(int sessionId, int flags, int[] data);
    private native void nativeSendKeyEvent(int sessionId, int keyCode, int action);
    private native void nativeSendLocationEvent(int sessionId, String type, double latitude, double longitude, float accuracy, long timestamp, long elapsedRealTime);
    private native void nativeSendMotionEvent(int sessionId, int type, int metaState, int[] id, float[] pointerX, float[] pointerY, int eventTime);
    private native void nativeSendOnActivityResult(int sessionId, int id, int op, String resultData, String fsm);
    private native void nativeUpdateSessionDisplay(int sessionId, Surface surface, int width, int height);
    private native void nativeUpdateActivityListener(int sessionId, int flags, String classNames);
    private native void nativeUpdateRemoteActivityFilter(int sessionId, int flags, String classNames);
    private native void nativeUpdateDockerStateTimeout(int sessionId, int second);
    private native void nativeUpdateAppMessageListener(int sessionId, String key, String actions);
    private native void nativeSendSensorEvent(int sessionId, int accuracy, int type, int currently, long timestamp, float[] s);
    private native void nativeSendSimpleClipDataEvent(int sessionId, String op);
    private native void nativeSendUploadFileData(int sessionId, int seqId, int status, long startOffset,
            int length, byte[] data);
    private native void nativeStartUploadFileSession(int sessionId, int seqId, int[] uids,
            String[] fileNames, long[] fileSizes, String[] descInfos);
    private native void nativeSendRemoteVideoDecoderFrameDecodedEvent(int sessionId, int decoderId, long pts, long endPts);
    private native void nativeSendRemoteDocViewSessionEndEvent(int sessionId, int seq, boolean isTaskStart);
    private native void nativeSendRemoteVideoDecoderErrorEvent(int sessionId, int decoderId, int errorCode);
    private native void nativeSendRemoteStorageUpdateFiles(int sessionId, String files);
    private native void nativeSendRemoteVideoEncoderFrame(int sessionId, int sequence, boolean keyFrame, boolean needReturn, boolean configFrame, long pts, byte[] inBuf);
    private native void nativeSendQosEvent(int sessionId, int op, int timeConsumed, int qosStatus);
    private native void nativeWaitRemoteFenceSync(int sessionId, long sync);
    private native boolean nativeSendBroadcast(int sessionId, String action);
    private native void nativeSendMediaScanEvent(int sessionId, int op, String uniqueId);
    private native void nativeSetVideoStreamKcpJitterBufferDelayMs(int sessionId, int fastMs, int slowMs);
    private native void nativeNoteNetworkChanged(int sessionId);
    private native byte[] nativeUiAutomationCall(int sessionId, byte[] request);
    private native void nativeInjectNetworkError(int sessionId, int second);

    // IMPORTANT: These apis can only be call from zframework's render thread. especially
    //       opengl thread.
    private native int  nativeGenRemoteCameraPreviewFramebuffer(int sessionId, int target);
    private native int  nativeGenRemoteCameraPreviewTexture(int sessionId, int target);
    private native int  nativeGenRemoteDecoderFramebuffer(int sessionId, int target);
    private native int  nativeGenRemoteDecoderTexture(int sessionId, int target);
    private native void nativeDeleteRemoteCameraPreviewFramebuffer(int sessionId, int id, int target);
    private native void nativeDeleteRemoteCameraPreviewTexture(int sessionId, int id, int target);
    private native void nativeDeleteRemoteDecoderFramebuffer(int sessionId, int id, int target);
    private native void nativeDeleteRemoteDecoderTexture(int sessionId, int id, int target);


    // opengl-egl
    private native boolean nativeInitRemoteCameraPreviewEGLContext(int sessionId, int id, boolean defaultDisplay);
    private native boolean nativeInitRemoteDecoderEGLContext(int sessionId, int id, boolean defaultDisplay);
    private native boolean nativeInitRemoteEncoderEGLContext(int sessionId, int id, boolean defaultDisplay);
    private native boolean nativeUnbindRemoteCameraPreviewEGLContext(int sessionId, int timeout);
    private native boolean nativeUnbindRemoteDecoderEGLContext(int sessionId, int timeout);
    private native boolean nativeUnbindRemoteEncoderEGLContext(int sessionId, int timeout);
    private native boolean nativeDestroyRemoteCameraPreviewEGLContext(int sessionId, int timeout);
    private native boolean nativeDestroyRemoteDecoderEGLContext(int sessionId, int timeout);
    private native boolean nativeDestroyRemoteEncoderEGLContext(int sessionId, int timeout);

    /**
     * Traffic counters per session, read by the getGlRender wrappers in Session.
     */
    private native long nativeGetGlRenderTotalRxBytes(int sessionId);
    private native long nativeGetGlRenderTotalTxUncompressedBytes(int sessionId);
    private native long nativeGetGlRenderTotalRxUncompressedBytes(int sessionId);
    private native long nativeGetGlRenderTotalRxGlDataBytes(int sessionId, int objType);

    /**
     * Called once from the private constructor; its result is stored in mNativeObject.
     */
    private native long nativeSetup();
    /**
     * Argument order must match the call in createSession. booleanProperties arrives here as prop,
     * and the optional QoS and encoder arrays may be null while the string arrays never are.
     */
    private native int nativeCreateSession(String serverAddr, int serverPort, String token,
            int displayWidth, int displayHeight, int displayDpi, String homePackage, String homeArgs, int prop,
            String[] sensors, String[] cameras, String optionalGlExtensions, String glDataCacheDir, int glDcoThreshold,
            String remoteStorageDir, String remoteDnsServers, int transportType, int[] fpsBasedQosParams,
            int[] initialVideoStreamEncCfg, int bootMode, String[] supportedAudioMimes, String[] supportedVideoMimes,
            int videoSizeLimit);
    /**
     * Called by destroySession after the map entry has been removed.
     */
    private native void nativeDestroySession(int sessionId);

    /**
     * Backs the public media-file helpers above; these natives take no session id.
     */
    private native int nativeAddMediaFileToRemoteStorage(String uniqueId,
            String filePath, String extra, byte[] authData, byte[] previewData, byte[] idBuf);
    private native int nativeRemoveMediaFileFromRemoteStorage(String id);
    private native String nativeGetMediaFileUniqueId(String id);

    /**
     * Mutable bag of session settings, read once by createSession. Only serverAddr and token are
     * required, and the on/off options are packed as bits into booleanProperties.
     */
    public static class SessionParams {
        /**
         * Each property is a distinct single bit, from 1 (bit 0) up to 32768 (bit 15), so any
         * combination of them fits in booleanProperties without overlap.
         */
        private static final int PROPERTY_REMOTE_RENDER = 1;
        private static final int PROPERTY_REMOTE_IME = 2;
        private static final int PROPERTY_REMOTE_NETPROXY = 4;
        private static final int PROPERTY_ENABLE_UIAUTOMATION = 8;
        private static final int PROPERTY_SHARED_CAMERA_PREVIEW = 16;
        private static final int PROPERTY_DISABLE_AUDIO_ENCODE_ON_START = 32;
        private static final int PROPERTY_ENABLE_AM_BROADCAST = 64;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_NACK_MODE = 128;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_RS_FEC = 256;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_PACE_SEND_MODE = 512;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_JITTER_BUFFER = 1024;
        private static final int PROPERTY_ENABLE_KCP_PACKET_LOSS_BASED_QOS = 2048;
        private static final int PROPERTY_ENABLE_LOW_DELAY_MODE = 4096;
        private static final int PROPERTY_ENABLE_RENDER_STREAM_KCP_NACK_MODE = 8192;
        private static final int PROPERTY_ENABLE_VIDEO_DROP = 16384;
        private static final int PROPERTY_ENABLE_AUDIO_DROP = 32768;

        /**
         * Must be non-empty or createSession throws.
         */
        public String serverAddr;
        public int serverPort;
        /**
         * Must be non-empty or createSession throws.
         */
        public String token;
        public int displayWidth;
        public int displayHeight;
        public int displayDpi;
        public String homePackage;
        public String homeArgs;
        /**
         * Optional. null or empty sends an empty array, and each entry is turned into JSON through
         * toJson.
         */
        public List<SensorInfo> sensors;
        public List<CameraInfo> cameras;
        /**
         * Bit set built by the setters below and sent as is to nativeCreateSession. Callers may
         * also assign it directly, which replaces every bit at once.
         */
        public int booleanProperties;
        public String optionalGlExtensions;
        public String glDataCacheDir;
        public int glDcoThreshold;
        public String remoteStorageDir;
        public String remoteDnsServers;
        public int transportType;
        /**
         * Optional. When null, createSession passes null instead of a two-element array.
         */
        public FpsBasedQosParams fpsBasedQosParams;
        /**
         * Optional initial encoder settings; the same class carries later updates through
         * Session.updateVideoStreamEncCfg.
         */
        public VideoStreamEncCfg initVideoStreamEncCfg;
        public int bootMode;
        /**
         * Copied element by element into a String array; may be null or empty.
         */
        public List<String> supportedAudioMimes;
        public List<String> supportedVideoMimes;
        public int videoSizeLimit;

        /**
         * True only when every bit of property is set. With booleanProperties 9 (1|8), asking for
         * 8 gives 9 & 8 = 8, which is true, while asking for 2 gives 0, which is false.
         */
        private boolean getBooleanProperty(int property) {
            return (this.booleanProperties & property) == property;
        }

        /**
         * Sets or clears only the given bits and leaves the rest unchanged. Starting from 9,
         * enabling 2 gives 11, and then disabling 8 gives 11 & ~8 = 3.
         */
        private void setBooleanProperty(int property, boolean value) {
            this.booleanProperties = value ?
                    this.booleanProperties | property :
                    this.booleanProperties & ~property;
        }

        /**
         * Reads bit 8 of booleanProperties.
         */
        public boolean getEnableUiAutomation() {
            return  getBooleanProperty(PROPERTY_ENABLE_UIAUTOMATION);
        }

        /**
         * Each setter below sets or clears one bit through setBooleanProperty, so calls can be
         * made in any order and a later call for the same bit wins.
         */
        public void setCameraSharedPreview(boolean value) {
            setBooleanProperty(PROPERTY_SHARED_CAMERA_PREVIEW, value);
        }

        public void setDisableAudioEncodeOnStart(boolean value) {
            setBooleanProperty(PROPERTY_DISABLE_AUDIO_ENCODE_ON_START, value);
        }

        public void setEnableAmBroadcast(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_AM_BROADCAST, value);
        }

        public void setEnableAudioDrop(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_AUDIO_DROP, value);
        }

        public void setEnableKcpPacketLossBasedQos(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_KCP_PACKET_LOSS_BASED_QOS, value);
        }

        public void setEnableLowDelayMode(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_LOW_DELAY_MODE, value);
        }

        public void setEnableRenderStreamKcpNackMode(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_RENDER_STREAM_KCP_NACK_MODE, value);
        }

        public void setEnableUiAutomation(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_UIAUTOMATION, value);
        }

        public void setEnableVideoDrop(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_DROP, value);
        }

        public void setEnableVideoStreamKcpJitterBuffer(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_JITTER_BUFFER, value);
        }

        public void setEnableVideoStreamKcpNackMode(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_NACK_MODE, value);
        }

        public void setEnableVideoStreamKcpPaceSendMode(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_PACE_SEND_MODE, value);
        }

        public void setEnableVideoStreamKcpRsFec(boolean value) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_RS_FEC, value);
        }

        public void setRemoteIme(boolean value) {
            setBooleanProperty(PROPERTY_REMOTE_IME, value);
        }

        public void setRemoteNetProxy(boolean value) {
            setBooleanProperty(PROPERTY_REMOTE_NETPROXY, value);
        }

        public void setRemoteRender(boolean value) {
            setBooleanProperty(PROPERTY_REMOTE_RENDER, value);
        }

        // Rethrows a checked exception unchanged, without wrapping it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so no runtime check happens. At a call site
            // such as throw sneakyThrow(e), T is inferred as RuntimeException, so the compiler
            // requires no throws clause, and the RuntimeException return type lets the statement
            // read as a terminating throw.
            throw (T) thrown;
        }

        /**
         * Two timing values packed into an int array by createSession. The fields are
         * package-private, so they are set only through the constructor.
         */
        public static class FpsBasedQosParams {
            int minPerceiveMs;
            int maxTolerableMs;

            public FpsBasedQosParams(int minPerceiveMs, int maxTolerableMs) {
                this.minPerceiveMs = minPerceiveMs;
                this.maxTolerableMs = maxTolerableMs;
            }
        }

        /**
         * Nine public int fields read in declaration order by createSession and by
         * Session.updateVideoStreamEncCfg; nothing is validated in Java.
         */
        public static class VideoStreamEncCfg {
            public int bitrateMode;
            public int bitrate;
            public int maxBitrate;
            public int fps;
            public int iframeInterval;
            public int idrInterval;
            public int videoWidth;
            public int videoHeight;
            public int flags;
        }

        /**
         * Snapshot of a platform Sensor's properties plus the caller's handle, sent to native code
         * as a JSON string.
         */
        public static class SensorInfo {
            private String mName;
            private String mVendor;
            private int mVersion;
            private int mHandle;
            private int mType;
            private float mMaxRange;
            private float mResolution;
            private float mPower;
            private int mMinDelay;
            private int mFifoReservedEventCount;
            private int mFifoMaxEventCount;
            private String mStringType; // Build.VERSION.SDK_INT >= 21
            private int mMaxDelay; // Build.VERSION.SDK_INT >= 21

            /**
             * Copies each getter value at build time, so later changes on the Sensor are not
             * reflected. handle comes from the caller, not from the sensor.
             */
            public static SensorInfo build(Sensor sensor, int handle) {
                SensorInfo o = new SensorInfo();
                o.mName = sensor.getName();
                o.mVendor = sensor.getVendor();
                o.mVersion = sensor.getVersion();
                o.mHandle = handle;
                o.mType = sensor.getType();
                o.mMaxRange = sensor.getMaximumRange();
                o.mResolution = sensor.getResolution();
                o.mPower = sensor.getPower();
                o.mMinDelay = sensor.getMinDelay();
                o.mFifoReservedEventCount = sensor.getFifoReservedEventCount();
                o.mFifoMaxEventCount = sensor.getFifoMaxEventCount();
                // getStringType and getMaxDelay exist from API 21. On older systems these fields
                // keep their defaults, null and 0.
                if (Build.VERSION.SDK_INT >= 21) {
                    o.mStringType = sensor.getStringType();
                    o.mMaxDelay = sensor.getMaxDelay();
                }
                return o;
            }

            /**
             * Writes each field under a fixed snake_case key; the floats are widened to double. If
             * a JSON write throws, for example when a float is NaN or infinite, sneakyThrow
             * rethrows it, and the loop in createSession catches it and leaves a null slot.
             */
            public JSONObject toJson() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("name", mName);
                    json.put("vendor", mVendor);
                    json.put("version", mVersion);
                    json.put("handle", mHandle);
                    json.put("type", mType);
                    json.put("maximum_range", mMaxRange);
                    json.put("resolution", mResolution);
                    json.put("power", mPower);
                    json.put("min_delay", mMinDelay);
                    json.put("fifo_reserved_event_count", mFifoReservedEventCount);
                    json.put("fifo_max_event_count", mFifoMaxEventCount);
                    // org.json removes a key when given a null value, so on systems before API 21
                    // the output has no string_type key, while max_delay is still written as 0.
                    json.put("string_type", mStringType);
                    json.put("max_delay", mMaxDelay);
                    return json;
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
            }
        }

        /**
         * Camera description sent to native code as JSON. The values are passed into build by the
         * caller rather than read from a camera object.
         */
        public static class CameraInfo {
            private int mCameraId;
            private int mFacing;
            private int mOrientation;
            private String mParameters;

            /**
             * Stores the arguments unchanged; parameters may be null.
             */
            public static CameraInfo build(int cameraId, int facing, int orientation, String parameters) {
                CameraInfo o = new CameraInfo();
                o.mCameraId = cameraId;
                o.mFacing = facing;
                o.mOrientation = orientation;
                o.mParameters = parameters;
                return o;
            }

            /**
             * Produces {camera_id, camera_info: {facing, orientation}, camera_parameters}, with
             * facing and orientation nested one level down. A null parameters string leaves out
             * the camera_parameters key.
             */
            public JSONObject toJson() {
                try {
                    JSONObject cameraInfo = new JSONObject();
                    {
                        cameraInfo.put("facing", mFacing);
                        cameraInfo.put("orientation", mOrientation);
                    }

                    JSONObject json = new JSONObject();
                    json.put("camera_id", mCameraId);
                    json.put("camera_info", cameraInfo);
                    json.put("camera_parameters", mParameters);

                    return json;
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
            }
        }
    }
}
