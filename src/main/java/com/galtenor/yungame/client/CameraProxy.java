/*
 * Runs remote camera commands on one local device and streams its preview as H.264. Commands
 * arrive as integer codes through handleRemoteMessage, become CameraHandler messages, and run one
 * at a time on a private HandlerThread that owns the Camera, the PreviewRenderer, the MediaCodec
 * encoder and their flags. Camera frames go into the renderer's SurfaceTexture and are drawn onto
 * the encoder's input surface or a RemotePreview surface. EncodeThread drains the encoded buffers
 * and sendFrame passes them either to the MessageListener (per-instance mode) or to an RTMP muxer
 * (shared mode). In shared mode, reached through getInstance, each session keeps its own
 * CameraState, and updateSharedState turns the highest of those states into open, preview and
 * close calls on the single physical camera. Public methods throw IllegalStateException when
 * called in the wrong mode, and static device info is cached under a lock that callers may also
 * take through lockCamera and unlockCamera.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.octiplex.android.rtmp.H264VideoFrame;
import com.octiplex.android.rtmp.RtmpConnectionListener;
import com.octiplex.android.rtmp.RtmpMuxer;
import com.octiplex.android.rtmp.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CameraProxy {
  private static final String TAG = "CameraProxy";
  /**
   * Size of the frames the renderer outputs and the encoder encodes, which can differ from the
   * camera capture size below. openCamera resets it to the target size, and in per-instance mode
   * filterParameters overwrites it with the remote-requested size. startEncoder and startPreview
   * read it when they build the encoder and renderer. It is package-visible because
   * JpegCompressTask sizes its bitmap from it.
   */
  int previewWidth = 1280;   // output width, may be changed by remote requested parameters
  int previewHeight = 720;

  /**
   * The thread whose looper runs every CameraHandler message, so all camera, renderer and encoder
   * calls below happen in queue order on this one thread. destroy ends it with quitSafely.
   */
  private HandlerThread handlerThread;

  /**
   * Package-visible so JpegCompressTask can post finished pictures back onto the handler thread.
   */
  Handler handler;
  private Camera camera;
  private PreviewRenderer renderer;
  private MediaCodec encoder;
  private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

  private Context context;
  /**
   * True from the end of a successful startPreview until stopCurrentPreview. Auto focus, picture,
   * sync-frame, stream and blit requests check it and are refused or ignored while it is false.
   */
  private boolean previewing = false;
	/**
	 * Set when camera.takePicture is issued and cleared when the JPEG is handled or the picture is
	 * cancelled. While it is set, a second takePicture is ignored, and a JPEG that arrives after
	 * it is cleared is dropped.
	 */
	private boolean takingPicture = false;
  /**
   * Set after a picture is delivered or cancelled, because the Android camera stops its preview
   * when taking a picture. The next startPreview then only calls camera.startPreview instead of
   * rebuilding the whole pipeline.
   */
  private boolean previewPaused = false;
  /**
   * Lets handleAutoFocusCallback drop results that arrive after cancelAutoFocus has cleared it.
   */
  private boolean autoFocusing = false;
  /**
   * Does not handle the JPEG here. It posts the bytes, together with the Camera that produced
   * them, to the handler thread so that handleJpegData runs in order with the other operations and
   * can check that the camera is still the current one.
   */
  private PictureCallback pictureCallback = new PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      Log.i(TAG, "receive jpeg pic");
      handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_HANDLE_JPEG_CALLBACK,
          new PictureData(camera, data)));
    }
  };
  /**
   * Packs success into arg1 as 1 or 0 and the reporting Camera into obj for
   * handleAutoFocusCallback.
   */
  private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      Log.i(TAG, "receive auto focus callback");
      handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_HANDLE_AUTO_FOCUS_CALLBACK,
          (success ? 1 : 0), 0, camera));
    }
  };

  /**
   * Drains the encoder's output on its own thread while the handler thread keeps serving commands.
   * It is started together with the encoder and stopped through stopThread before the encoder is
   * released.
   */
  class EncodeThread extends Thread {
    private boolean stopRequested = false;
    private boolean stopped = false;

    /**
     * Waits up to 50000 microseconds (50 ms) for an output buffer. A negative index, which covers
     * a timeout and the codec's informational codes, returns true so that run simply polls again.
     * As written it never returns false, so the loop ends only through stopRequested.
     */
    private boolean encodeNextFrame() {
      int outIndex = encoder.dequeueOutputBuffer(bufferInfo, 50000);
      if (outIndex < 0) {
        return true;
      }
      ByteBuffer outputBuffer = null;
      // API 21 and later fetch the single buffer by index; older releases index into the codec's
      // buffer array.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        outputBuffer = encoder.getOutputBuffer(outIndex);
      } else {
        outputBuffer = encoder.getOutputBuffers()[outIndex];
      }

      if (outputBuffer != null) {
        // Narrows the buffer to exactly offset..offset+size and copies it into a new array. The
        // bytes must outlive releaseOutputBuffer below, after which the codec may reuse the
        // buffer.
        outputBuffer.position(bufferInfo.offset);
        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
        byte[] frameData = new byte[bufferInfo.size];
        outputBuffer.get(frameData, 0, bufferInfo.size);

        // A codec-config buffer carries the AVC stream header rather than a picture. In shared
        // mode sendFrame keeps the first one for startPreviewShared.
        boolean header = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        boolean keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // restore buffer position
        outputBuffer.position(bufferInfo.offset);
        CameraProxy.this.sendFrame(frameData, header, keyframe);
      }

      // The buffer is returned to the codec even when no ByteBuffer was obtained; otherwise the
      // codec would run out of output buffers and stop producing frames.
      encoder.releaseOutputBuffer(outIndex, false);
      return true;
    }

    /**
     * Blocks the caller, in practice the handler thread inside stopCurrentPreview, until run has
     * left its loop and set stopped. That can take up to one 50 ms dequeue plus one sendFrame.
     * Interrupts are swallowed and the wait resumes. Calling it a second time throws.
     */
    public void stopThread() {
      synchronized (this) {
        if (stopRequested) {
          throw new IllegalStateException("call destroyThread twice");
        }
        stopRequested = true;
        while (!stopped) {
          try {
            this.wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }

    @Override
    public void run() {
      setName("CameraProxyEncodeThread");
      // stopRequested is checked once per polled buffer, so a stop request takes effect within one
      // dequeue timeout.
      while (!stopRequested) {
        if (!encodeNextFrame()) {
          break;
        }
      }
      // Publishes the exit under the same monitor that stopThread waits on, so the waiting caller
      // wakes.
      synchronized (this) {
        stopped = true;
        this.notifyAll();
      }
    }
  }
  /**
   * Non-null only while a drain thread is running. It is created lazily next to the encoder and
   * cleared by stopCurrentPreview.
   */
  private EncodeThread encodeThread;
  /**
   * Input surface created from the encoder. The renderer draws preview frames into it, and it is
   * released together with the encoder in releaseEncoder.
   */
  private Surface encoderSurface;

  /**
   * Size actually configured on the camera. filterParameters and startPreview always force it
   * back, so remote requests change only the output size and never the capture size.
   */
  private int targetWidth = 1280;    // preview size set on the camera
  private int targetHeight = 720;

  /**
   * Encoder settings used by startEncoder: 2 Mbit/s target, 4 Mbit/s ceiling, 30 fps, a sync frame
   * every 10 seconds, and variable bitrate.
   */
  private int bitRate = 2000000;
  private int maxBitRate = 4000000;
  private int frameRate = 30;
  private int iFrameInterval = 10;
  private int bitRateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;

  /**
   * Remote operation codes 1 to 13, with NONE for anything else. The constructor ignores its
   * argument, so the code-to-constant mapping exists only in fromCode.
   */
  public static enum CameraOperation {
    CAMERA_OPEN(1),
    CAMERA_RELEASE(2),
    CAMERA_CLOSE(3),
    CAMERA_START_PREVIEW(4),
    CAMERA_STOP_PREVIEW(5),
    CAMERA_SET_PARAMETERS(6),
    CAMERA_TAKE_PICTURE(7),
    CAMERA_CANCEL_PICTURE(8),
    CAMERA_AUTO_FOCUS(9),
    CAMERA_CANCEL_AUTO_FOCUS(10),
    CAMERA_PREVIEW_SYNC_FRAME(11),
    CAMERA_PREVIEW_ENABLE_STREAM(12),
    CAMERA_PREVIEW_DISABLE_STREAM(13),
    NONE(0);

    CameraOperation(int i) {
    }

    /**
     * Any code outside 1 to 13, including 0 and negatives, maps to NONE, which both
     * handleRemoteMessage variants log and then ignore.
     */
    public static CameraOperation fromCode(int code) {
      switch (code) {
        case 1:
          return CAMERA_OPEN;
        case 2:
          return CAMERA_RELEASE;
        case 3:
          return CAMERA_CLOSE;
        case 4:
          return CAMERA_START_PREVIEW;
        case 5:
          return CAMERA_STOP_PREVIEW;
        case 6:
          return CAMERA_SET_PARAMETERS;
        case 7:
          return CAMERA_TAKE_PICTURE;
        case 8:
          return CAMERA_CANCEL_PICTURE;
        case 9:
          return CAMERA_AUTO_FOCUS;
        case 10:
          return CAMERA_CANCEL_AUTO_FOCUS;
        case 11:
          return CAMERA_PREVIEW_SYNC_FRAME;
        case 12:
          return CAMERA_PREVIEW_ENABLE_STREAM;
        case 13:
          return CAMERA_PREVIEW_DISABLE_STREAM;
        default:
          return NONE;
      }
    }
  }

  /**
   * to get operation's payload (like session)
   */
  private static class SessionPayload {
    /**
     * A Message carries only one obj, so operations that need both a payload (for example a
     * parameter string) and the session wrap the two here. The camera id travels separately in
     * arg1.
     */
    public Object payload;
    public Object session;

    public SessionPayload(Object payload, Object session) {
      this.payload = payload;
      this.session = session;
    }
  }

  // base of the message codes used in shared preview mode
  private static final int CAMERA_BASE = 0x0100;

  /**
   * One entry per (session, camera id) pair in sharedCameraStates. The state constants are ordered
   * 0 < 1 < 2 so that updateSharedState can take the highest one as the state the physical camera
   * must be in.
   */
  private static class CameraState {
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_PREVIEWING = 2;
    public ZMCAPlayerController.Session session;
    public int cameraId;
    public int state;
    public CameraState(ZMCAPlayerController.Session session, int cameraId) {
      this.session = session;
      this.cameraId = cameraId;
      this.state = STATE_CLOSED;
    }
  }

  /**
   * define message listener interface
   */
  public interface MessageListener {
    /**
     * Receives results in per-instance mode through messageListener, and per session in shared
     * mode through sessionListeners. Only onPreviewFrame's return value is used, as sendFrame's
     * result.
     */
    boolean onPreviewFrame(int cameraIndex, boolean header, boolean keyframe, byte[] frame);
    boolean onAutoFocusResult(int cameraIndex, int state, int success, int error);
    boolean onPictureTaken2(int cameraIndex, byte[] picture);
  }
  /**
   * Per-instance mode only; setMessageListener refuses it in shared mode.
   */
  private MessageListener messageListener;

  public interface SharedPreviewCallback {
    /**
     * notify error while setup shared preview
     * @param session the session fail to setup shared preview
     * @param what type of error
     * @param msg detail information about the error
     * @param extra extra information about the error, such as the camera id
     */
    void onSharedPreviewError(ZMCAPlayerController.Session session, int what, String msg, Bundle extra);
  }
  /**
   * Shared mode only. It is told when the RTMP connection does not settle within 2 s in
   * startPreview, or when a session asks to preview a disabled camera.
   */
  private SharedPreviewCallback sharedCallback;

  /**
   * Validates a remote parameter set and returns it ready to apply, or null when it must not be
   * applied (null input, invalid size, or any exception). For example, a requested 640x480 passes
   * isValidPreviewSize, so in per-instance mode the output becomes 640x480 while the camera keeps
   * capturing at 1280x720. A requested 1920x1080 fails the check and nothing is applied.
   */
  private Parameters filterParameters(Parameters params) {
    if (params == null) {
      return null;
    }
    try {
      if (!isValidPreviewSize(params.getPreviewSize())) {
        Log.w(TAG, "invalid remote requested preview size:" +
            ((params.getPreviewSize() == null) ? "null" : params.getPreviewSize().toString()));
        return null;
      }
      // In shared mode one stream serves every session, so no single session may change the output
      // size.
      if (!sharedMode) {
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;
      }
      // Forces the capture size back to the target size, so the renderer always receives
      // target-sized frames and scales them to the output size.
      params.setPreviewSize(targetWidth, targetHeight);
      return params;
    } catch (Exception e) {
      Log.w(TAG, "failed to filter remote camera parameters:" + e.toString());
      return null;
    }
  }

  /**
   * Static, so it guards the static device cache below across all instances. It is reentrant, so a
   * caller already holding it through lockCamera can still call getCameraInfo and the other static
   * getters on the same thread.
   */
  private static final ReentrantLock cameraLock = new ReentrantLock();
  /**
   * Filled once by initCameraInfo. The arrays stay null when the device reports no cameras, and an
   * entry stays null when that camera could not be opened.
   */
  private static boolean cameraInfoLoaded = false;
  private static CameraInfo[] cameraInfos = null;
  private static Parameters[] cameraParameters = null;

  /**
   * Info for the camera currently open, filled by openCameraDevice. startPreview reads facing from
   * it to mirror front-camera frames.
   */
  private CameraInfo cameraInfo = new CameraInfo();
  private SharedPreferences preferences;

  /**
   * Created by startPreview in remote preview mode, or lazily by handleBlitRequest as an extra
   * renderer output. stopCurrentPreview releases it.
   */
  private RemotePreview remotePreview = null;

  /**
   * Reset to false by every startPreview and toggled only by enablePreviewStream.
   */
  private boolean previewStreamEnabled = false;

  private boolean remotePreviewMode = false;   // render preview to a RemotePreview, the encoded stream is enabled on demand

  /**
   * True only for the getInstance singleton; every mode check in the public methods reads it.
   */
  private boolean sharedMode = false;
  /**
   * This field and the three below are set by parseRtmpUrl and read when the muxer is started and
   * when the preview URL is built.
   */
  private String streamApp;

  private String rtmpHost;

  private String rtmpPort;

  private String streamName;


  /**
   * A null map means remote ids are used unchanged.
   */
  private int[] sharedCameraIdMap = null;   // maps remote camera ids to local camera ids
  private int[] disabledCameraIds = null;
  /**
   * The session given to the public constructor, passed on to RemotePreview.create. getInstance
   * passes null.
   */
  private ZMCAPlayerController.Session session;
  private RtmpMuxer rtmpMuxer = null;
  /**
   * streamReady is set by signalStreamReady whether the RTMP setup succeeded or failed. rtmpError
   * tells the two apart, and while it is set sendFrame and postVideoFrame drop frames.
   */
  private final Object streamLock = new Object();
  private boolean streamReady = false;
  private boolean rtmpError = false;
  /**
   * The aggregate state last applied to the physical camera. updateSharedState compares it with
   * the new maximum to decide whether the camera must change.
   */
  private int sharedState = CameraState.STATE_CLOSED;
  private final Object codecConfigLock = new Object();
  /**
   * The first codec-config buffer since the last clear, written by sendFrame on the encode thread
   * and waited for under codecConfigLock. startPreviewShared sends it to the session together with
   * the stream URL.
   */
  private byte[] codecConfigData = null;

  /**
   * Drives RTMP setup: a connection leads to createStream, and readiness signals waiters. Every
   * failure sets rtmpError and also signals, so startPreview does not have to wait out its full 2
   * s timeout.
   */
  private RtmpConnectionListener rtmpListener = new RtmpConnectionListener() {

    @Override
    public void onConnected() {
      Log.i(TAG, "onConnected");
      try {
        rtmpMuxer.createStream(getStreamName());
      } catch (IOException e) {
        Log.w(TAG, "failed to create stream:" + e.toString());
        rtmpError = true;
        signalStreamReady();
      }
    }

    @Override
    public void onConnectionError(IOException e) {
      Log.w(TAG, "onConnectionError:" + e.toString());
      rtmpError = true;
      signalStreamReady();
    }

    @Override
    public void onReadyToPublish() {
      Log.i(TAG, "onReadyToPublish");
      signalStreamReady();
    }
  };

  /**
   * Read and changed only by methods that CameraHandler dispatches, so all access happens on the
   * handler thread.
   */
  private final List<CameraState> sharedCameraStates = new ArrayList<CameraState>();

  /**
   * Written by callers of setSessionListener on their own threads and read on the handler thread,
   * hence the synchronized blocks on the map.
   */
  private final Map<ZMCAPlayerController.Session, MessageListener> sessionListeners =
      new HashMap<ZMCAPlayerController.Session, MessageListener>();

  /**
   * Creates a per-instance proxy; the shared variant is only reachable through getInstance.
   */
  public CameraProxy(Context context, ZMCAPlayerController.Session session, boolean remotePreviewMode) {
    this(context, session, remotePreviewMode, false);
  }

  /**
   * Starts a dedicated HandlerThread and binds the handler to its looper, so every posted
   * operation runs there in the order it was sent.
   */
  private CameraProxy(Context context, ZMCAPlayerController.Session session, boolean remotePreviewMode, boolean sharedMode) {
    this.context = context;
    this.session = session;
    this.remotePreviewMode = remotePreviewMode;
    this.sharedMode = sharedMode;
    this.handlerThread = new HandlerThread("CameraProxy HandlerThread");
    handlerThread.start();
    this.handler = new CameraHandler(handlerThread.getLooper());
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

	private static CameraProxy instance = null;
  /**
   * The first caller's Context creates the shared singleton; the Context passed on later calls is
   * ignored.
   */
  public static CameraProxy getInstance(Context context) {
		synchronized (CameraProxy.class) {
			if (instance == null) {
				instance = new CameraProxy(context, null, false, true);
}
		}
		return instance;
	}

  /**
   * Requires a non-null camera. Setting openCameraId to -1 makes later id checks report a mismatch
   * until the next openCamera.
   */
  private void releaseCameraInstance() {
    camera.stopPreview();
    camera.release();
		camera = null;
    openCameraId = -1;
  }

  /**
   * handle shared state changed event
   * @param cameraId
   * @param oldState
   * @param newState
   */
  private void changeCameraState(int cameraId, int oldState, int newState) {
    // Translates a change of the aggregate shared state into device calls. For example, CLOSED to
    // PREVIEWING opens and then starts preview, and PREVIEWING to OPENED goes through
    // releaseCamera, which stops preview but keeps the device open. An unchanged state returns
    // here; any state outside 0 to 2 throws.
    if (oldState == newState) {
      return;
    }
    switch (oldState) {
    case CameraState.STATE_CLOSED:
      switch (newState) {
      case CameraState.STATE_OPENED:
        openCamera(cameraId);
        break;
      case CameraState.STATE_PREVIEWING:
        openCamera(cameraId);
        startPreview(cameraId);
        break;
      default:
        throw new IllegalStateException("invalid new state:" + newState);
      }
      break;
    case CameraState.STATE_OPENED:
      switch (newState) {
      case CameraState.STATE_CLOSED:
        closeCamera(cameraId);
        break;
      case CameraState.STATE_PREVIEWING:
        startPreview(cameraId);
        break;
      default:
        throw new IllegalStateException("invalid new state:" + newState);
      }
      break;
    case CameraState.STATE_PREVIEWING:
      switch (newState) {
      case CameraState.STATE_CLOSED:
        closeCamera(cameraId);
        break;
      case CameraState.STATE_OPENED:
        releaseCamera(cameraId);
        break;
      default:
        throw new IllegalStateException("invalid new state:" + newState);
      }
      break;
    default:
      throw new IllegalStateException("invalid old state:" + oldState);
    }
  }

  /**
   * take a picture on shared preview camera
   * @param cameraId
   */
  private void takePictureShared(int cameraId, final int requestId, final ZMCAPlayerController.Session session) {
    // Reads the picture back from the rendered stream instead of calling camera.takePicture, so
    // the shared preview is not interrupted. requestId is arg2, which handleRemoteMessage fills
    // with the remote camera index, and sendJpegToSession later reports the JPEG under that index.
    // getCameraState throws if this session never opened this camera.
    Log.i(TAG, "handleTakePictureShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to take picture on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    CameraState state = getCameraState(session, cameraId);
    if (state.state != CameraState.STATE_PREVIEWING) {
      Log.w(TAG, "try to take picture while not preview on camera " + cameraId);
      return;
    }
    Camera.Parameters parameters = camera.getParameters();
    int rotation = 0;
    try {
      // Rotation and JPEG quality come from the camera's current parameters; if either lookup
      // throws, 0 and 90 are used.
      rotation = parameters.getInt("rotation");
    } catch (Exception e) {
      Log.w(TAG, "failed to get jpeg rotation:" + e.toString());
    }
    int jpegQuality = 90;
    try {
      jpegQuality = parameters.getJpegQuality();
    } catch (Exception e) {
      Log.w(TAG, "failed to get jpeg quality:" + e.toString());
    }
    // The renderer hands the pixels of a frame drawn to the encoder surface to a
    // SharedPictureCallback. That callback compresses them on another thread and posts the result
    // back as MSG_HANDLE_SHARED_JPEG_CALLBACK.
    renderer.setPixelCallback(encoderSurface, new SharedPictureCallback(this, rotation, jpegQuality,
        session, requestId));
  }

  /**
   * handle auto focus callback
   * @param success
   * @param camera
   */
  private void handleAutoFocusCallback(int success, Camera camera) {
    // Delivers a focus result only while a focus is pending and only from the camera that is
    // currently open. A result from a camera that has since been released or reopened, or one that
    // arrives after a cancel, is logged and dropped.
    String msg = null;
    if (!autoFocusing) {
      msg = "auto focus has been canceled, ignore auto focus callback";
    } else if (this.camera != camera) {
      msg = "auto focus callback camera not match with current opened camera";
    } else {
      autoFocusing = false;
      if (messageListener == null) {
        Log.w(TAG, "no mMsgListener, drop auto focus callback msg");
      } else {
        // Reports under openCameraId with the fixed state value 2 and error 0.
        messageListener.onAutoFocusResult(openCameraId, 2, success, 0);
      }
      return;
    }
    Log.w(TAG, msg);
  }

  /**
   * handle auto focus callback of shared camera
   * @param cameraId
   * @param camera
   * @param session
   */
  private void handleAutoFocusCallbackShared(int cameraId, Camera camera, ZMCAPlayerController.Session session) {
    throw new IllegalStateException("handleAutoFocusCallbackShared not supported");
  }

  /**
   * auto focus at shared preview camera
   * @param cameraId
   */
  private void autoFocusShared(int cameraId, ZMCAPlayerController.Session session) {
    // Only validates the camera and the session's state; no focus is started in shared mode.
    Log.i(TAG, "handleAutoFocusShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to auto focus on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    CameraState state = getCameraState(session, cameraId);
    if (state.state != CameraState.STATE_PREVIEWING) {
      Log.w(TAG, "try to auto focus while not preview on camera " + cameraId);
      return;
    }
    Log.e(TAG, "auto focus on shared camera not supported");
  }

  /**
   * set parameters for shared preview camera
   * @param cameraId
   * @param params
   */
  private void setCameraParametersShared(int cameraId, String params, ZMCAPlayerController.Session session) {
    // Same flow as setCameraParameters, except that a camera-id mismatch stops it here. Because
    // sharedMode is set, filterParameters leaves the output size unchanged.
    Log.i(TAG, "handleSetParametersShared(cameraId=" + cameraId + ", prams=" + params);
    if (TextUtils.isEmpty(params)) {
      Log.w(TAG, "empty parameters, ignore");
      return;
    }
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to set parameters on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    if (camera == null) {
      return;
    }
    try {
      Camera.Parameters cameraParams = camera.getParameters();
      // Parses the remote "key=value;..." string into the fetched parameter object before it is
      // validated.
      cameraParams.unflatten(params);
      Camera.Parameters filtered = filterParameters(cameraParams);
      if (filtered == null) {
        Log.w(TAG, "invalid remote requested parameters:" + cameraParams.flatten());
      } else {
        camera.setParameters(filtered);
      }
    } catch (Exception e) {
      Log.w(TAG, "failed to set parameters:" + e.toString());
    }
  }

  /**
   * enable or disable preview stream
   * @param cameraId
   * @param enable
   */
  private void enablePreviewStream(int cameraId, boolean enable) {
    // Has a real effect only in remote preview mode. There, enabling starts the encoder and its
    // drain thread on demand and adds the encoder surface as a second renderer output; disabling
    // only removes that surface and leaves the encoder running until stopCurrentPreview. In the
    // other mode the encoder is already the renderer's only output, so only the flag changes. A
    // camera-id mismatch is logged but does not stop the call.
    Log.i(TAG, "handlePreviewEnableStream(enable=" + enable + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to handlePreviewEnableStream on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    String msg = null;
    if (!previewing) {
      msg = "try to handlePreviewEnableStream while no current preview session exist";
    } else if (enable == previewStreamEnabled) {
      msg = "mEnablePreviewStream=" + previewStreamEnabled + ", enable=" + enable;
    } else {
      previewStreamEnabled = enable;
      if (remotePreviewMode) {
        if (enable) {
          if (encoder == null) {
            startEncoder();
          }
          // renderer is non-null here because previewing was checked above.
          renderer.addSurface(encoderSurface, previewWidth, previewHeight);
          if (encodeThread == null) {
            encodeThread = new EncodeThread();
            encodeThread.start();
          }
        } else {
          renderer.removeSurface(encoderSurface);
        }
      }
      return;
    }
    Log.w(TAG, msg);
  }

  /**
   * enable or disable preview stream for shared preview camera
   * @param cameraId
   * @param enable
   */
  private void enablePreviewStreamShared(int cameraId, boolean enable, ZMCAPlayerController.Session session) {
    // Only logs mismatches. In shared mode the stream is always sent over RTMP, so there is
    // nothing to switch.
    Log.i(TAG, "handlePreviewEnableStreamShared(enable=" + enable + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to handlePreviewEnableStream on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    CameraState state = getCameraState(session, cameraId);
    if (state.state != CameraState.STATE_PREVIEWING) {
      Log.w(TAG, "try to handlePreviewEnableStream while no current preview session exist");
    }
  }

  /**
   * handle jpeg data callback
   * @param pictureData
   */
  private void handleJpegData(PictureData pictureData) {
    // Drops the JPEG if the camera was reopened since the shot or the picture was cancelled. After
    // delivery, previewPaused is set because the camera stopped its preview for the shot.
    Log.i(TAG, "handleJpegCallback()");
    if (camera != pictureData.camera) {
      Log.w(TAG, "jpeg callback camera not match with current opened camera");
      return;
    }
    if (!takingPicture) {
      Log.w(TAG, "no taking picture, drop jpeg frame");
      return;
    }
    if (messageListener == null) {
      Log.w(TAG, "no mMsgListener, drop jpeg frame");
    } else {
      messageListener.onPictureTaken2(openCameraId, pictureData.data);
    }
    takingPicture = false;
    previewPaused = true;
  }

  /**
   * Passes requestId (the remote camera index) as the camera index. The JPEG is silently dropped
   * when the session has no listener.
   */
  private void sendJpegToSession(PictureData pictureData, ZMCAPlayerController.Session session) {
    MessageListener listener = getSessionListener(session);

    if (listener != null) {
      listener.onPictureTaken2(pictureData.requestId, pictureData.data);
    }
  }

  /**
   * handle RemoteCameraPreviewBlitRequest
   * @param request
   */
  private void handleBlitRequest(RemotePreview.BlitRequest request) {
    // Answers with finish(false) when nothing is previewing, so the caller's await returns at once
    // instead of timing out. The RemotePreview is created on first use and added as an extra
    // renderer output at the current output size.
    Log.i(TAG, "handleRemoteCameraPreviewBlitToTexture");
    if (!previewing) {
      Log.w(TAG, "try to handleRemoteCameraPreviewBlitToTexture while no current preview session exist");
      request.finish(false);
      return;
    }
    if (remotePreview == null) {
      Log.i(TAG, "mRemoteCameraPreview not exist, create on demand");
      remotePreview = RemotePreview.create(context, session, openCameraId, previewWidth, previewHeight);
      renderer.addSurface(remotePreview.getSurface(), previewWidth, previewHeight);
    }
    remotePreview.blit(request);
  }

  /**
   * close rtmp muxer
   * @param rtmpMuxer
   */
  private void closeRtmpMuxer(RtmpMuxer rtmpMuxer) {
    // Deletes the stream and stops the muxer in separate try blocks, so a failed delete still lets
    // stop run.
    if (rtmpMuxer != null) {
      try {
        rtmpMuxer.deleteStream();
      } catch (Exception e) {
        Log.e(TAG, "failed to delete stream:" + e.toString());
      }
      try {
        rtmpMuxer.stop();
      } catch (Exception e) {
        Log.e(TAG, "failed to stop muxer:" + e.toString());
      }
    }
  }

  /**
   * Returns true once the RTMP setup has settled, which includes a failed setup with rtmpError
   * set. The loop recomputes the remaining time after each wake-up. For example, with a 2000 ms
   * timeout and a wake-up at 500 ms without readiness, it waits at most 1500 ms more. A timeout of
   * 0 returns false without waiting.
   */
  private boolean waitForStream(long timeout) {
    if (streamReady) {
      return true;
    }
    long endTime = System.currentTimeMillis() + timeout;
    if (timeout == 0) {
      return false;
    }
    synchronized (streamLock) {
      while (!streamReady) {
        try {
          streamLock.wait(timeout);
        } catch (InterruptedException e) {
        }
        long now = System.currentTimeMillis();
        if (now >= endTime) {
          break;
        }
        timeout = endTime - now;
      }
      return streamReady;
    }
  }

  /**
   * Accepts sizes up to 1280x720 whose sides are both multiples of 16. For example, 1280x720
   * passes (720 = 45 x 16), while 640x360 fails because 360 % 16 = 8.
   */
  private boolean isValidPreviewSize(Camera.Size size) {
    if (size == null) {
      return false;
    }
    return (size.width > 0 && size.width <= 1280 &&
        size.height > 0 && size.height <= 720 &&
        size.width % 16 == 0 && size.height % 16 == 0);
  }

  /**
   * send preview frame
   * @param frame
   * @param header
   * @param keyframe
   */
  private boolean sendFrame(byte[] frame, boolean header, boolean keyframe) {
    // Called on the encode thread for every encoded buffer. In shared mode it returns false when
    // the frame is dropped or posting fails; otherwise it returns the listener's answer, or false
    // when no listener is set.
    if (sharedMode) {
      if (header) {
        // Only the first header since the last clearCodecConfig is kept, and notifyAll wakes
        // waitForCodecConfig on the handler thread. This runs before the rtmpError check, so the
        // header is captured even when RTMP has failed.
        synchronized (codecConfigLock) {
          if (codecConfigData == null) {
            codecConfigData = frame;
            codecConfigLock.notifyAll();
          }
        }
      }
      if (rtmpError) {
        Log.e(TAG, "error in rtmp, ignore preview frame");
        return false;
      }
      try {
        postVideoFrame(frame, header, keyframe);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "failed to send preview on rtmp:" + e.toString());
        return false;
      }
    } else {
      if (messageListener == null) {
        Log.w(TAG, "no mMsgListener, drop preview frame");
        return false;
      }
      return messageListener.onPreviewFrame(openCameraId, header, keyframe, frame);
    }
  }

  /**
   * post an encoded frame to the rtmp muxer
   * @param frame
   * @param header
   * @param keyframe
   * @throws IOException
   */
  private int postVideoFrame(final byte[] frame, final boolean header, final boolean keyframe) throws IOException {
    // Wraps the encoded bytes in an H264VideoFrame for the muxer. Returns -1 without posting when
    // there is no muxer or RTMP has failed, and 0 once the frame is posted. A header buffer is
    // never reported as a keyframe.
    if (rtmpMuxer != null && !rtmpError) {
      rtmpMuxer.postVideo(new H264VideoFrame() {
        @Override
        public long getTimestamp() {
          return 0;
        }
        @Override
        public boolean isHeader() {
          return header;
        }
        @Override
        public boolean isKeyframe() {
          return keyframe && !header;
        }

        @Override
        public byte[] getData() {
          return frame;
        }
      });
    } else {
      Log.e(TAG, "no rtmp muxer");
      return -1;
    }
    return 0;
  }

  /**
   * Returns 0 when no cameras exist. The first call to this or the other static getters opens
   * every camera once through initCameraInfo.
   */
  public static int getCameraCount() {
		lockCamera();
    initCameraInfo();
	  int count = (cameraInfos != null) ? cameraInfos.length : 0;
		unlockCamera();
	  return count;
	}

  /**
   * get CameraInfo at specified camera index
   * @param cameraIndex
   * @return CameraInfo, null if no available cameras
   */
  public static CameraInfo getCameraInfo(int cameraIndex) {
		// Returns null when the device has no cameras, and may also return a null entry for a
		// camera that failed to open. An index outside the array throws, and the lock is released
		// in finally on every path.
		lockCamera();
    try {
      initCameraInfo();
      if (cameraInfos == null) {
        return null;
      }
      if (cameraIndex < 0 || cameraIndex >= cameraInfos.length) {
        throw new IllegalArgumentException("invalid cameraId " + cameraIndex);
      }
      return cameraInfos[cameraIndex];
    } finally {
      unlockCamera();
    }
	}

  /**
   * Same rules as getCameraInfo, but for the Parameters cached when each camera was probed.
   */
  public static Parameters getCameraParameters(int cameraIndex) {
	  lockCamera();
    try {
      initCameraInfo();
      if (cameraParameters == null) {
        return null;
      }
      if (cameraIndex < 0 || cameraIndex >= cameraParameters.length) {
        throw new IllegalArgumentException("invalid cameraId " + cameraIndex);
      }
      return cameraParameters[cameraIndex];
    } finally {
      unlockCamera();
    }
	}

  /**
   * release encoder (and input surface)
   */
  private void releaseEncoder() {
    // Stop failures are logged and the codec is still released. The input surface is released with
    // it, so the renderer must no longer draw into it. stopCurrentPreview stops the drain thread
    // first, so nothing dequeues from the released codec.
    if (encoder == null) {
      return;
    }

    try {
      encoder.stop();
    } catch (Exception e) {
      Log.w(TAG, "failed to stop mEncoder:" + e.toString());
    }
    encoder.release();
    encoder = null;

    encoderSurface.release();
    encoderSurface = null;
  }

  /**
   * cancel auto focus at shared preview camera
   * @param cameraId
   */
  private void cancelAutoFocusShared(int cameraId, ZMCAPlayerController.Session session) {
    // Only checks the camera id; nothing is cancelled in shared mode.
    Log.i(TAG, "handleCancelAutoFocusShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to cancel auto focus on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    Log.e(TAG, "cancel auto focus on shared camera not supported");
  }

  /**
   * convert camera id of camera in shared preview mode
   * @param cameraId
   * @return
   */
  private int getSharedCameraId(int cameraId) {
    // Maps a remote camera id to a local one under the same monitor as setSharedCameraIdMap. For
    // example, with the map {1, 0}, remote 0 becomes local 1, and remote 2 returns -1, which
    // handleRemoteMessage rejects.
    synchronized(this) {
      if (sharedCameraIdMap == null) {
        return cameraId;
      }
      if (cameraId < 0 || cameraId >= sharedCameraIdMap.length) {
        Log.e(TAG, "invalid cameraId " + cameraId +
            " in shared preview mode, with mSharedPreviewCameraIdMap.length=" + sharedCameraIdMap.length);
        return -1;
      }
      return sharedCameraIdMap[cameraId];
    }
  }

  /**
   * create and start encoder. a input surface will be created
   */
  private void startEncoder() {
    // Builds an AVC encoder at the current output size that takes its input from a surface.
    // createInputSurface has to be called between configure and start, which is the order
    // MediaCodec requires.
    if (encoder != null) {
      releaseEncoder();
    }

    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, previewWidth, previewHeight);
		format.setInteger(
				MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger("max-bitrate", maxBitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
    format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitRateMode);
    try {
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    } catch (IOException e) {
      Log.w(TAG, "failed to init mEncoder:" + e.toString());
    }
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    // Create an encoder-side surface associated with the encoder.
    encoderSurface = encoder.createInputSurface();
    encoder.start();
  }

  /**
   * cancel picture at shared preview camera
   * @param cameraId
   */
  private void cancelPictureShared(int cameraId, ZMCAPlayerController.Session session) {
    // Only checks the camera id; nothing is cancelled in shared mode.
    Log.i(TAG, "handleCancelPictureShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to cancel picture on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    Log.e(TAG, "cancel picture on shared camera not supported");
  }

  /**
   * destroy all session related camera state
   * @param session
   */
  private void destroySessionShared(ZMCAPlayerController.Session session) {
    // Walks the list backwards so each removal does not shift entries not yet visited. It then
    // recomputes the aggregate, which closes or stops the camera if no remaining session still
    // needs it.
    Log.i(TAG, "handleDestroySessionShared");
    for (int i = sharedCameraStates.size() - 1; i >= 0; --i) {
      if (sharedCameraStates.get(i).session == session) {
        sharedCameraStates.remove(i);
			}
		}
    updateSharedState();
	}

  /**
   * do auto focus
   * @param cameraId
   */
  private void autoFocus(int cameraId) {
    // A camera-id mismatch is only logged. The flag is set after the request, but the callback is
    // queued through the handler and so runs only after this method has returned.
    Log.i(TAG, "handleAutoFocus(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to auto focus on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (!previewing) {
      Log.w(TAG, "no preview session, cannot auto focus");
      return;
    }
    camera.autoFocus(autoFocusCallback);
    autoFocusing = true;
  }

	/**
	 * Id of the camera last opened: 0 before any open and -1 after a release. Most operations
	 * compare the requested id against it.
	 */
	private int openCameraId;
  /**
   * destroy posts this operation. Preview is torn down before the device is stopped and released.
   */
  private void closeCamera(int cameraId) {
    Log.i(TAG, "handleCloseCamera(" + cameraId + ")");
    if (camera == null) {
      Log.w(TAG, "no camera opened");
      return;
    }
    stopCurrentPreview();
		releaseCameraInstance();
  }

  /**
   * close shared preview camera
   * @param cameraId
   */
  private void closeCameraShared(int cameraId, ZMCAPlayerController.Session session) {
    // Marks this session's entry closed. The device closes only when no other session's entry
    // keeps the aggregate above CLOSED. Throws if the session never opened this camera.
    Log.i(TAG, "handleCloseCameraShared(" + cameraId + ")");
    CameraState state = getCameraState(session, cameraId);
    state.state = CameraState.STATE_CLOSED;
    updateSharedState();
  }

  /**
   * cancel auto focus
   * @param cameraId
   */
  private void cancelAutoFocus(int cameraId) {
    // Unlike autoFocus, this needs only an open camera, not an active preview.
    Log.i(TAG, "handleCancelAutoFocus(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to cancel auto focus on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    // A call with no open camera is logged and ignored.
    if (camera == null) {
      Log.w(TAG, "no camera opened");
      return;
    }
    camera.cancelAutoFocus();
    autoFocusing = false;
  }

  /**
   * cancel taking picture
   * @param cameraId
   */
  private void cancelPicture(int cameraId) {
    // Does not call into the camera. Clearing takingPicture makes handleJpegData drop the JPEG
    // when it arrives, and previewPaused makes the next startPreview restart the stopped preview.
    Log.i(TAG, "handleCancelPicture(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to cancel picture on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (!takingPicture) {
      Log.w(TAG, "no taking picture");
      return;
    }
    takingPicture = false;
    previewPaused = true;
  }

  /**
   * stop preview of shared preview camera
   * @param cameraId
   */
  private void stopPreviewShared(int cameraId, ZMCAPlayerController.Session session) {
    // Drops this session's entry to OPENED. The physical preview stops only if no other session's
    // entry on the open camera is still PREVIEWING.
    Log.i(TAG, "handleStopPreviewShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to stop preview on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    CameraState state = getCameraState(session, cameraId);
    state.state = CameraState.STATE_OPENED;
    updateSharedState();
  }

  /**
   * force sync frame while encoding preview
   * @return true if request sent, false if no encoder exist or encoder have been released
   */
  private boolean requestSyncFrame() {
    // Asks the running encoder to emit a sync frame soon. It returns false when there is no
    // encoder, or when setParameters throws IllegalStateException because the codec has been
    // released.
    boolean requested = false;
    MediaCodec encoder0 = encoder;
    if (encoder0 == null) {
      return false;
    }
    Bundle params = new Bundle();
    Log.i(TAG, "start force sync frame");
    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
    try {
      encoder0.setParameters(params);
      requested = true;
    } catch (IllegalStateException e) {
      // encoder0 has been released
    }
    Log.i(TAG, "end force sync frame");
    return requested;
  }

  /**
   * request a sync frame of the preview stream
   * @param cameraId
   */
  private void previewSyncFrame(int cameraId) {
    // A camera-id mismatch is logged, but the request is still made. When nothing is previewing it
    // returns quietly.
    Log.i(TAG, "handlePreviewSyncFrame(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to sync preview frame on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (!previewing) {
      return;
    }
    if (!requestSyncFrame()) {
      Log.w(TAG, "failed to sync frame");
    }
  }

  /**
   * request a sync frame of the shared preview stream
   * @param cameraId
   */
  private void previewSyncFrameShared(int cameraId, ZMCAPlayerController.Session session) {
    // Unlike previewSyncFrame, a camera-id mismatch ends the request, and getCameraState throws if
    // this session never opened the camera.
    Log.i(TAG, "handlePreviewSyncFrameShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to sync preview frame on camera " + cameraId +
          " while current open camera is " + openCameraId);
      return;
    }
    if (getCameraState(session, cameraId).state != CameraState.STATE_PREVIEWING) {
      return;
    }
    if (!requestSyncFrame()) {
      Log.w(TAG, "failed to sync frame");
    }
  }

  /**
   * take picture
   * @param cameraId
   */
  private void takePicture(int cameraId) {
    // Requests only the JPEG callback (no shutter or raw callback). A camera-id mismatch is only
    // logged, and a second request while one is pending is ignored.
    Log.i(TAG, "handleTakePicture(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to take picture on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (!previewing) {
      Log.w(TAG, "no preview session, cannot take picture");
      return;
    }
    if (takingPicture) {
      Log.w(TAG, "camera is taking picture");
      return;
    }
    camera.takePicture(null, null, pictureCallback);
    takingPicture = true;
  }

  /**
   * open shared preview camera
   * @param cameraId
   */
	private void openCameraShared(int cameraId, ZMCAPlayerController.Session session) {
		// Creates the session's entry on first use and marks it OPENED, even if that session was
		// already previewing. updateSharedState opens the device only when the aggregate rises
		// from CLOSED.
		Log.i(TAG, "handleOpenCameraShared(" + cameraId + ")");
    findCameraState(session, cameraId, true).state = CameraState.STATE_OPENED;
		updateSharedState();
	}

  /**
   * set camera parameters
   * @param cameraId
   * @param params
   */
  private void setCameraParameters(int cameraId, String params) {
    // A camera-id mismatch is only logged. The parameters are applied only after filterParameters
    // accepts them, and any failure is logged without changing the camera.
    Log.i(TAG, "handleSetParameters(cameraId=" + cameraId + ", prams=" + params);
    if (TextUtils.isEmpty(params)) {
      Log.w(TAG, "empty parameters, ignore");
      return;
    }
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to set parameters on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (camera == null) {
      return;
    }
    try {
      Camera.Parameters cameraParams = camera.getParameters();
      cameraParams.unflatten(params);
      Camera.Parameters filtered = filterParameters(cameraParams);
      if (filtered == null) {
        Log.w(TAG, "invalid remote requested parameters:" + cameraParams.flatten());
      } else {
        camera.setParameters(filtered);
      }
    } catch (Exception e) {
      Log.w(TAG, "failed to set parameters:" + e.toString());
    }
  }

  /**
   * start preview of shared preview camera
   * @param cameraId
   */
	private void startPreviewShared(int cameraId, ZMCAPlayerController.Session session) {
		// A session that is already previewing returns without the URL being sent again. Otherwise
		// updateSharedState may run the full startPreview, which waits for RTMP and the codec
		// header, and then the session gets the stream URL and that header. It throws if no header
		// has been captured.
		Log.i(TAG, "handleStartPreviewShared(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to start preview on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    CameraState state = getCameraState(session, cameraId);
    if (state.state == CameraState.STATE_PREVIEWING) {
      Log.i(TAG, "camera " + cameraId + " in session " + session +
          " already in preview state, ignore handleStartPreviewShared");
      return;
    }
    state.state = CameraState.STATE_PREVIEWING;
    updateSharedState();
    byte[] codec = codecConfigData;
    if (codec == null) {
      throw new IllegalStateException("codec config data not exist");
    }
    session.sendCameraPreviewUrl(cameraId, getRtmpUrl(), codec);
	}

  /**
   * start preview
   * @param cameraId
   */
  private void startPreview(int cameraId) {
    // Builds the whole preview pipeline: camera size and orientation, a renderer with one output
    // surface, the encoder in the non-remote mode, then the camera preview. In shared mode it
    // first connects RTMP, and at the end it blocks until the encoder has produced its header.
    Log.i(TAG, "handleStartPreview(" + cameraId + ")");
    if (camera == null) {
      Log.w(TAG, "no camera opened, cannot start preview");
      return;
    }
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to start preview on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (previewing) {
      // After a picture, only the camera's stopped preview needs restarting; the renderer and
      // encoder are still in place.
      if (previewPaused) {
        previewPaused = false;
        camera.startPreview();
        return;
      }
      Log.w(TAG, "camera preview has been started");
    }
    if (sharedMode) {
      // Each connection attempt clears the previous error before starting.
      if (!streamReady) {
        rtmpError = false;
        // The muxer is started on its own thread because this handler thread blocks in
        // waitForStream right after, and the listener callbacks release that wait.
        new Thread(new Runnable() {
          @Override
          public void run() {
            startRtmpMuxer();
          }
        }).start();
        long start = System.currentTimeMillis();
        // wait for at most 2 seconds
        if (!waitForStream(2000)) {
          // On timeout the error is reported with the camera id and no session, and preview setup
          // continues anyway.
          if (sharedCallback != null) {
            Bundle extra = new Bundle();
            extra.putInt("camera_id", cameraId);
            sharedCallback.onSharedPreviewError(null, 0, "Rtmp connection establish error", extra);
          } else {
            Log.e(TAG, "no mSharedPreviewCameraProxyCallback exist, lost rtmp connection establish error notify");
          }
        } else {
          // Reached also when the connection failed, since streamReady is set on errors too;
          // frames are then dropped in sendFrame.
          Log.i(TAG, "waiting for rtmp connection establishment cost " +
              (System.currentTimeMillis() - start) + "ms");
        }
      }
    }

    // setup camera parameters
    try {
      Camera.Parameters params = camera.getParameters();
      params.setPreviewSize(targetWidth, targetHeight);
      camera.setParameters(params);
      // Display orientation comes from the "pref_camera_orientation" preference and defaults to 0.
      camera.setDisplayOrientation(preferences.getInt("pref_camera_orientation", 0));
    } catch (Exception e) {
      Log.w(TAG, "failed to setup camera:" + e.toString());
    }

    Surface[] outputSurfaces = new Surface[1];
    previewStreamEnabled = false;
    // In remote preview mode the renderer draws only to the RemotePreview surface, and the encoder
    // stays off until enablePreviewStream turns it on. Otherwise the encoder surface is the only
    // output and the drain thread starts here.
    if (remotePreviewMode) {
      remotePreview = RemotePreview.create(context, session, openCameraId, previewWidth, previewHeight);
      outputSurfaces[0] = remotePreview.getSurface();
    } else {
      if (encoder == null) {
        startEncoder();
      }
      outputSurfaces[0] = encoderSurface;
      if (encodeThread == null) {
        encodeThread = new EncodeThread();
        encodeThread.start();
      }
    }
    int[] outputWidths = new int[] { previewWidth };
    int[] outputHeights = new int[] { previewHeight };
    // The camera delivers frames at the target size, and the renderer scales them to the single
    // output size.
    renderer = PreviewRenderer.createRenderer(context, outputSurfaces, outputWidths, outputHeights,
        targetWidth, targetHeight, true);
    // Front-camera frames are mirrored by the renderer.
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      renderer.setFlipped(true);
    }
    try {
      camera.setPreviewTexture(renderer.getSurfaceTexture());
    } catch (IOException e) {
      Log.w(TAG, "failed to setPreviewDisplay:" + e.toString());
    }
    renderer.resume();
    camera.startPreview();
    previewing = true;
    if (sharedMode) {
      // Blocks up to 2 s for the encoder's first header, so that startPreviewShared has codec
      // config to send.
      waitForCodecConfig();
    }
  }

  /**
   * start rtmp muxer to stream data to remote node
   */
  private void startRtmpMuxer() {
    // Connects with the host, port and app taken from parseRtmpUrl. Progress and failures come
    // back through rtmpListener. getRtmpPort parses the port string as an integer.
    rtmpMuxer = new RtmpMuxer(getRtmpHost(), getRtmpPort(), new Time() {
      @Override
      public long getCurrentTimestamp()
      {
        return System.currentTimeMillis();
      }
    });
    rtmpMuxer.start(rtmpListener, getStreamApp(), null, null);
  }

  /**
   * stop preview
   * @param cameraId
   */
  private void stopPreview(int cameraId) {
    // A camera-id mismatch is only logged; with no preview running it returns quietly.
    Log.i(TAG, "handleStopPreview(" + cameraId + ")");
    if (openCameraId != cameraId) {
      Log.w(TAG, "try to stop preview on camera " + cameraId +
          " while current open camera is " + openCameraId);
    }
    if (!previewing) {
      return;
    }
    stopCurrentPreview();
  }

	/**
	 * Each call must be matched by unlockCamera on the same thread, since ReentrantLock counts
	 * holds per thread.
	 */
	public static void lockCamera() {
		cameraLock.lock();
	}

  /**
   * mark the rtmp stream as ready (or failed) and wake up waiters
   */
  private void signalStreamReady() {
    // Marks the setup as settled whether it succeeded or failed, and wakes waitForStream.
    synchronized (streamLock) {
      streamReady = true;
      streamLock.notifyAll();
    }
  }

  /**
   * release camera
   * @param cameraId
   */
  private void releaseCamera(int cameraId) {
    // Stops preview but keeps the device open, so a later startPreview can reuse it.
    Log.i(TAG, "handleReleaseCamera(" + cameraId + ")");
    stopCurrentPreview();
  }

  /**
   * release shared preview camera
   * @param cameraId
   */
  private void releaseCameraShared(int cameraId, ZMCAPlayerController.Session session) {
    // Same effect as stopPreviewShared, but without the camera-id check.
    Log.i(TAG, "handleReleaseCameraShared(" + cameraId + ")");
    CameraState state = getCameraState(session, cameraId);
    state.state = CameraState.STATE_OPENED;
    updateSharedState();
  }

	/**
	 * Opening while a camera is already open first tears down its preview and releases it. It then
	 * resets the picture flags and the output size to the target size, which discards any earlier
	 * remote-requested size. If the open fails, camera stays null but openCameraId still holds the
	 * new id.
	 */
	private void openCamera(int cameraId) {
    Log.i(TAG, "handleOpenCamera(" + cameraId + ")");
    if (camera != null) {
      stopCurrentPreview();
      releaseCameraInstance();
    }
    openCameraId = cameraId;
		openCameraDevice();
    takingPicture = false;
		previewPaused = false;
    previewWidth = targetWidth;
    previewHeight = targetHeight;
	}

  /**
   * Failures are only logged, leaving camera null, so later operations see "no camera opened".
   */
  private void openCameraDevice() {
		try {
			camera = Camera.open(openCameraId);
      Camera.getCameraInfo(openCameraId, cameraInfo);
		} catch (Exception e) {
      Log.w(TAG, "failed to open camera " + openCameraId + ":" + e.toString());
    }
	}

  /**
   * Releases one hold taken by lockCamera; the calling thread must hold the lock.
   */
  public static void unlockCamera() {
    cameraLock.unlock();
  }

  /**
   * Called only with cameraLock held. It opens each camera briefly to read its parameters, and a
   * camera that fails to open leaves null entries. The loaded flag is set even when no cameras
   * exist, so the scan runs at most once per process.
   */
  private static void initCameraInfo() {
    if (cameraInfoLoaded) {
      return;
    } else {
	    int cameraCount = Camera.getNumberOfCameras();
	    if (cameraCount > 0) {
        cameraInfos = new CameraInfo[cameraCount];
        cameraParameters = new Parameters[cameraCount];
	      for (int i = 0; i < cameraCount; ++i) {
          Camera camera = null;
          CameraInfo cameraInfo0 = null;
          Parameters parameters0 = null;
          try {
            cameraInfo0 = new CameraInfo();
            Camera.getCameraInfo(i, cameraInfo0);
            camera = Camera.open(i);
            parameters0 = camera.getParameters();
          } catch (Exception e){
            Log.w(TAG, "failed to get camera info for camera " + i);
            continue;
          } finally {
            if (camera != null) {
              camera.release();
            }
          }
          // camera is non-null here only when the open succeeded. The handle is already released
          // and serves only as a success marker.
          if (camera != null) {
            cameraInfos[i] = cameraInfo0;
            cameraParameters[i] = parameters0;
          }
        }
      }
      cameraInfoLoaded = true;
	  }
	}

  /**
   * Clearing under the lock makes the next preview wait for a fresh header from the new encoder.
   */
  private void clearCodecConfig() {
    synchronized (codecConfigLock) {
      codecConfigData = null;
    }
  }

  /**
   * The order matters: the camera stops producing frames, the renderer is destroyed, and the drain
   * thread is stopped before the encoder it reads from is released. In shared mode the muxer and
   * stream flags are also reset, so the next start reconnects.
   */
  private void stopCurrentPreview() {
    if (!previewing) {
      return;
    }
    camera.stopPreview();
    renderer.destroy();
    renderer = null;
    if (remotePreview != null) {
      remotePreview.release();
      remotePreview = null;
    }
    if (encodeThread != null) {
      encodeThread.stopThread();
      encodeThread = null;
    }
    releaseEncoder();
    previewing = false;
    if (sharedMode) {
      closeRtmpMuxer(rtmpMuxer);
      rtmpMuxer = null;
      streamReady = false;
      rtmpError = false;
      clearCodecConfig();
    }
  }

  /**
   * Takes the highest state among the entries, counting only the open camera's entries while one
   * is open; the first entry reaching that highest state gives the camera id. For example, with
   * camera 0 open, A previewing 0 and B opened on 1, the maximum is 2 from A. If A then closes,
   * the maximum drops to 0 and camera 0 closes. B's entry takes effect only at a later update.
   */
  private void updateSharedState() {
    int validCameraId = -1;
    int maxState = CameraState.STATE_CLOSED;
    for (CameraState state : sharedCameraStates) {
      if (camera != null && state.cameraId != openCameraId) {
        continue;        // ignore all other cameras if camera is opened
      }
      if (state.state > maxState) {
        validCameraId = state.cameraId;
        maxState = state.state;
      }
    }
    if (sharedState != maxState) {
      Log.i(TAG, "shared camera state changed from " + sharedState + " to " + maxState);
      int oldState = sharedState;
      sharedState = maxState;
      changeCameraState((camera != null) ? openCameraId : validCameraId, oldState, maxState);
    }
  }

  /**
   * Waits once for up to 2 s for sendFrame to store the header. If it is still missing afterwards,
   * a RuntimeException is thrown on the handler thread.
   */
  private void waitForCodecConfig() {
    synchronized (codecConfigLock) {
      if (codecConfigData == null) {
        try {
          codecConfigLock.wait(2000);
        } catch (InterruptedException e) {
        }
      }
      if (codecConfigData == null) {
        throw new RuntimeException("timeout in waiting for codec config data");
      }
    }
  }

	/**
	 * Session teardown is queued on the handler thread like every other operation, so it runs
	 * after the session's earlier requests.
	 */
	public void destroySession(ZMCAPlayerController.Session session) {
		if (!sharedMode) {
      throw new IllegalStateException("call destroy with session param in non-shared mode");
		}
    handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_DESTROY_SESSION, 0, 0, session));
  }

  /**
   * Replaces any listener the session already had.
   */
  public void setSessionListener(ZMCAPlayerController.Session session, MessageListener listener) {
    if (!sharedMode) {
      throw new IllegalStateException("call setMessageListener with session param in non-shared mode");
    }
    synchronized (sessionListeners) {
      sessionListeners.put(session, listener);
    }
  }

  public void setMessageListener(MessageListener listener) {
    if (sharedMode) {
      throw new IllegalStateException("call setMessageListener without session param in shared mode");
    }
    messageListener = listener;
  }

  public void setSharedCallback(SharedPreviewCallback callback) {
    if (!sharedMode) {
      throw new IllegalStateException("call setSharedPreviewCameraProxyCallback on non-shared preview CameraProxy");
    }
    sharedCallback = callback;
  }

  public void parseRtmpUrl(String rtmpUrl) {
    if (TextUtils.isEmpty(rtmpUrl) || rtmpUrl.length() <= 7) {
      return;
    }
    String str = rtmpUrl.substring(7);
    String[] sa = str.split("/");
    if (sa == null || sa.length != 3) {
      return;
    }
    // rtmp url format rtmp://host:port/app/stream
    String[] hp = sa[0].split(":");
    if (hp != null && hp.length == 2) {
      rtmpHost = hp[0];
      rtmpPort = hp[1];
    }
    streamApp = sa[1];
    streamName = sa[2];
  }

  /**
   * disable cameras in shared preview mode
   * @param disabledCameraIds
   */
  public void disableCamerasInSharedPreview(int[] disabledCameraIds) {
    // The ids are local ids, since handleRemoteMessage checks them after mapping through
    // sharedCameraIdMap.
    synchronized(this) {
      if (!sharedMode) {
        throw new IllegalStateException("call disableCamerasInSharedPreviewMode on non shared preview CameraProxy");
      }
      this.disabledCameraIds = disabledCameraIds;
    }
  }

	/**
	 * Only queues the operation for the handler thread, with the camera index in arg1 and strVal
	 * used only for SET_PARAMETERS. It returns true even for unknown codes, which are just logged.
	 */
	public boolean handleRemoteMessage(int msgType, int cameraIndex, String strVal) {
		if (sharedMode) {
			throw new IllegalStateException("call handleRemoteMessage without session param in shared mode");
		}
		Message msg = null;
		switch (CameraOperation.fromCode(msgType)) {
			case CAMERA_OPEN:
				msg = handler.obtainMessage(CameraHandler.MSG_OPEN_CAMERA, cameraIndex, 0);
				break;
			case CAMERA_RELEASE:
				msg = handler.obtainMessage(CameraHandler.MSG_RELEASE_CAMERA, cameraIndex, 0);
				break;
			case CAMERA_CLOSE:
				msg = handler.obtainMessage(CameraHandler.MSG_CLOSE_CAMERA, cameraIndex, 0);
				break;
			case CAMERA_START_PREVIEW:
				msg = handler.obtainMessage(CameraHandler.MSG_START_PREVIEW, cameraIndex, 0);
				break;
			case CAMERA_STOP_PREVIEW:
				msg = handler.obtainMessage(CameraHandler.MSG_STOP_PREVIEW, cameraIndex, 0);
				break;
			case CAMERA_PREVIEW_SYNC_FRAME:
				msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_SYNC_FRAME, cameraIndex, 0);
				break;
			case CAMERA_TAKE_PICTURE:
				msg = handler.obtainMessage(CameraHandler.MSG_TAKE_PICTURE, cameraIndex, 0);
				break;
			case CAMERA_CANCEL_PICTURE:
				msg = handler.obtainMessage(CameraHandler.MSG_CANCEL_PICTURE, cameraIndex, 0);
				break;
			case CAMERA_AUTO_FOCUS:
				msg = handler.obtainMessage(CameraHandler.MSG_AUTO_FOCUS, cameraIndex, 0);
				break;
			case CAMERA_CANCEL_AUTO_FOCUS:
				msg = handler.obtainMessage(CameraHandler.MSG_CANCEL_AUTO_FOCUS, cameraIndex, 0);
				break;
			case CAMERA_SET_PARAMETERS:
				msg = handler.obtainMessage(CameraHandler.MSG_SET_CAMERA_PARAMETERS, cameraIndex, 0, strVal);
				break;
			case CAMERA_PREVIEW_ENABLE_STREAM:
				msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_ENABLE_STREAM, cameraIndex, 0);
				break;
			case CAMERA_PREVIEW_DISABLE_STREAM:
				msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_DISABLE_STREAM, cameraIndex, 0);
				break;
			default:
				Log.w(TAG, "invalid camera operation msg type:" + msgType);
				return true;
		}
		handler.sendMessage(msg);
		return true;
	}

  /**
   * Maps the remote id to a local one and drops messages for invalid or disabled cameras. It
   * always returns true once the mode check has passed.
   */
  public boolean handleRemoteMessage(int msgType, int cameraIndex, String params, ZMCAPlayerController.Session session) {
    if (!sharedMode) {
      throw new IllegalStateException("call handleRemoteMessage with session param in non-shared mode");
    }
    int sharedCameraId = getSharedCameraId(cameraIndex);
    if (sharedCameraId < 0) {
      Log.e(TAG, "invalid camera id " + sharedCameraId + " in shared preview mode, ignore remote message");
      return true;
    }
    if (isCameraDisabled(sharedCameraId)) {
      Log.w(TAG, "camera " + sharedCameraId + " disabled in shared preview mode, drop remote message");
      SharedPreviewCallback callback = sharedCallback;
      CameraOperation cameraOperation = CameraOperation.fromCode(msgType);
      // Only START_PREVIEW on a disabled camera gets an answer: an error callback plus an empty
      // URL with a one-byte config, so the remote side is not left waiting. Other operations are
      // dropped silently.
      switch (cameraOperation) {
        case CAMERA_START_PREVIEW:
          if (callback != null) {
            Bundle extra = new Bundle();
            extra.putInt("camera_id", sharedCameraId);
            callback.onSharedPreviewError(session, 1,
                "camera disabled in shared preview mode", extra);
          } else {
            Log.w(TAG, "no SharedPreviewCameraProxyCallback exist");
          }
          session.sendCameraPreviewUrl(sharedCameraId, "", new byte[1]);
          break;
        default:
          // no other remote message handling
      }
      return true;
    }
    Message msg;
    switch (CameraOperation.fromCode(msgType)) {
      case CAMERA_OPEN:
        msg = handler.obtainMessage(CameraHandler.MSG_OPEN_CAMERA_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_RELEASE:
        msg = handler.obtainMessage(CameraHandler.MSG_RELEASE_CAMERA_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_CLOSE:
        msg = handler.obtainMessage(CameraHandler.MSG_CLOSE_CAMERA_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_START_PREVIEW:
        msg = handler.obtainMessage(CameraHandler.MSG_START_PREVIEW_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_STOP_PREVIEW:
        msg = handler.obtainMessage(CameraHandler.MSG_STOP_PREVIEW_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_PREVIEW_SYNC_FRAME:
        msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_SYNC_FRAME_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_TAKE_PICTURE:
        // arg2 keeps the original remote index, which takePictureShared receives as requestId and
        // the JPEG is reported under.
        msg = handler.obtainMessage(CameraHandler.MSG_TAKE_PICTURE_SHARED, sharedCameraId, cameraIndex, session);
        break;
      case CAMERA_CANCEL_PICTURE:
        msg = handler.obtainMessage(CameraHandler.MSG_CANCEL_PICTURE_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_AUTO_FOCUS:
        msg = handler.obtainMessage(CameraHandler.MSG_AUTO_FOCUS_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_CANCEL_AUTO_FOCUS:
        msg = handler.obtainMessage(CameraHandler.MSG_CANCEL_AUTO_FOCUS_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_SET_PARAMETERS:
        msg = handler.obtainMessage(CameraHandler.MSG_SET_CAMERA_PARAMETERS_SHARED, sharedCameraId, 0,
            new SessionPayload(params, session));
        break;
      case CAMERA_PREVIEW_ENABLE_STREAM:
        msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_ENABLE_STREAM_SHARED, sharedCameraId, 0, session);
        break;
      case CAMERA_PREVIEW_DISABLE_STREAM:
        msg = handler.obtainMessage(CameraHandler.MSG_PREVIEW_DISABLE_STREAM_SHARED, sharedCameraId, 0, session);
        break;
      default:
        Log.w(TAG, "invalid camera operation msg type:" + msgType);
        return true;
    }
    handler.sendMessage(msg);
    return true;
  }

  /**
   * May return null when the session never registered a listener; callers handle that.
   */
  public MessageListener getSessionListener(ZMCAPlayerController.Session session) {
    if (!sharedMode) {
      throw new IllegalStateException("call getMessageListenerWithSession with session param in non-shared mode");
    }
    if (session == null) {
      throw new IllegalArgumentException("session is null");
    }
    synchronized (sessionListeners) {
      return sessionListeners.get(session);
    }
  }

	/**
	 * blit current frame to specified destination texture
	 * @param destTex
	 * @param extra extra parameters
	 */
	public void blitRemotePreviewToTexture(int destTex, String extra) {
		// Blocks the calling thread for up to 1000 ms while the handler thread performs the blit.
		// A timeout or a failed blit is only logged.
		if (sharedMode) {
			throw new IllegalStateException("onRemoteCameraPreviewBlitToTexture not supported in shared preview mode");
		}
		Log.i(TAG, "onRemoteCameraPreviewBlitToTexture(destTex=" + destTex + ", extra=" + extra + ")");

		RemotePreview.BlitRequest req = new RemotePreview.BlitRequest(destTex, extra);
		handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_HANDLE_REMOTE_PREVIEW_BLIT, req));
		if (!req.await(1000)) {
			Log.e(TAG, "timeout in waiting for RemoteCameraPreviewBlitRequest to be handled");
		} else if (!req.success) {
			Log.w(TAG, "RemoteCameraPreviewBlitRequest to tex " + destTex + " not blitted successfully");
		}
	}

	/**
	 * The array is kept as passed, so changing it afterwards changes the mapping; a null map means
	 * ids pass through unchanged.
	 */
	public void setSharedCameraIdMap(int[] cameraIdMap) {
    synchronized(this) {
      if (!sharedMode) {
        throw new IllegalStateException("call setSharedPreviewCameraIdMap on non shared preview CameraProxy");
      }
      this.sharedCameraIdMap = cameraIdMap;
    }
	}

  private String getStreamApp() {
    return streamApp;
  }

  private String getRtmpHost() {
    return rtmpHost;
  }

  private String getRtmpUrl() {
    return "rtmp://" + getRtmpHost() + ":" + getRtmpPort() + "/" + getStreamApp() + "/" + getStreamName();
  }

  private int getRtmpPort() {
    return Integer.parseInt(rtmpPort);
  }

  private String getStreamName() {
    return streamName;
  }

  private CameraState getCameraState(ZMCAPlayerController.Session session, int cameraId) {
    return findCameraState(session, cameraId, false);
  }

  /**
   * Matches on session identity and camera id with a linear scan. With create false, a missing
   * entry throws IllegalStateException, so shared operations on a camera the session never opened
   * fail on the handler thread.
   */
  private CameraState findCameraState(ZMCAPlayerController.Session session, int cameraId, boolean create) {
    if (!sharedMode) {
      throw new IllegalStateException("call getCameraStateWithSession in non-shared mode");
    }
    for (CameraState state : sharedCameraStates) {
      if (state.session == session && cameraId == state.cameraId) {
        return state;
      }
    }
    if (!create) {
      throw new IllegalStateException("invalid state: no CameraState exist for session:" + session);
    }
    CameraState state = new CameraState(session, cameraId);
    sharedCameraStates.add(state);
    return state;
  }

  /**
   * The camera id 0 in the close message is only used for logging by closeCamera. quitSafely lets
   * messages already queued, including this close, run before the looper stops; messages posted
   * afterwards are not handled.
   */
  public void destroy() {
    if (sharedMode) {
      throw new IllegalStateException("call destroy without session param in shared mode");
    }
    Log.i(TAG, "start destroy CameraProxy");
    handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_CLOSE_CAMERA, 0, 0));
    handlerThread.quitSafely();
    Log.i(TAG, "end destroy CameraProxy");
  }

  /**
   * Uses the same monitor as disableCamerasInSharedPreview; a null list means no camera is
   * disabled.
   */
  private boolean isCameraDisabled(int cameraId) {
    synchronized(this) {
      if (disabledCameraIds == null) {
        return false;
      }
      for (int id : disabledCameraIds) {
        if (cameraId == id) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Holds camera only on the takePicture path, where handleJpegData compares it with the current
   * camera. The shared path passes a null camera and uses session and requestId instead.
   */
  class PictureData {
    public Camera camera;
    public byte[] data;
    public ZMCAPlayerController.Session session;
    public int requestId;
		public PictureData(Camera camera, byte[] data) {
      this(camera, data, null, 0);
    }

    public PictureData(Camera camera, byte[] data, ZMCAPlayerController.Session session, int requestId) {
      this.camera = camera;
      this.data = data;
      this.session = session;
      this.requestId = requestId;
    }
  }

  /**
   * The message codes need only be distinct; their order has no meaning.
   */
  class CameraHandler extends Handler {
		public static final int MSG_OPEN_CAMERA = 1;
		public static final int MSG_RELEASE_CAMERA = 2;
		public static final int MSG_CLOSE_CAMERA = 3;
		public static final int MSG_START_PREVIEW = 6;
		public static final int MSG_STOP_PREVIEW = 7;
		public static final int MSG_SET_CAMERA_PARAMETERS = 5;
		public static final int MSG_TAKE_PICTURE = 8;
		public static final int MSG_CANCEL_PICTURE = 11;
		public static final int MSG_HANDLE_JPEG_CALLBACK = 9;
		public static final int MSG_PREVIEW_SYNC_FRAME = 10;
		public static final int MSG_AUTO_FOCUS = 12;
		public static final int MSG_CANCEL_AUTO_FOCUS = 13;
		public static final int MSG_HANDLE_AUTO_FOCUS_CALLBACK = 14;
		public static final int MSG_PREVIEW_ENABLE_STREAM = 15;
		public static final int MSG_PREVIEW_DISABLE_STREAM = 16;
		public static final int MSG_HANDLE_REMOTE_PREVIEW_BLIT = 32;
    // shared preview messages are offset by CAMERA_BASE from their non-shared counterparts
    public static final int MSG_OPEN_CAMERA_SHARED = CAMERA_BASE + MSG_OPEN_CAMERA;
    public static final int MSG_RELEASE_CAMERA_SHARED = CAMERA_BASE + MSG_RELEASE_CAMERA;
    public static final int MSG_CLOSE_CAMERA_SHARED = CAMERA_BASE + MSG_CLOSE_CAMERA;
    public static final int MSG_START_PREVIEW_SHARED = CAMERA_BASE + MSG_START_PREVIEW;
    public static final int MSG_STOP_PREVIEW_SHARED = CAMERA_BASE + MSG_STOP_PREVIEW;
    public static final int MSG_SET_CAMERA_PARAMETERS_SHARED = CAMERA_BASE + MSG_SET_CAMERA_PARAMETERS;
    public static final int MSG_TAKE_PICTURE_SHARED = CAMERA_BASE + MSG_TAKE_PICTURE;
    public static final int MSG_HANDLE_SHARED_JPEG_CALLBACK = CAMERA_BASE + MSG_HANDLE_JPEG_CALLBACK;
    public static final int MSG_PREVIEW_SYNC_FRAME_SHARED = CAMERA_BASE + MSG_PREVIEW_SYNC_FRAME;
    public static final int MSG_CANCEL_PICTURE_SHARED = CAMERA_BASE + MSG_CANCEL_PICTURE;
    public static final int MSG_AUTO_FOCUS_SHARED = CAMERA_BASE + MSG_AUTO_FOCUS;
    public static final int MSG_HANDLE_AUTO_FOCUS_CALLBACK_SHARED = CAMERA_BASE + MSG_HANDLE_AUTO_FOCUS_CALLBACK;
    public static final int MSG_CANCEL_AUTO_FOCUS_SHARED = CAMERA_BASE + MSG_CANCEL_AUTO_FOCUS;
    public static final int MSG_PREVIEW_ENABLE_STREAM_SHARED = CAMERA_BASE + MSG_PREVIEW_ENABLE_STREAM;
    public static final int MSG_PREVIEW_DISABLE_STREAM_SHARED = CAMERA_BASE + MSG_PREVIEW_DISABLE_STREAM;

    /**
     * 0x0111 is 273, which none of the shared codes reaches: they run from 257 (256 + 1) to 272
     * (256 + 16).
     */
    public static final int MSG_DESTROY_SESSION = 0x0111;

    public CameraHandler(Looper looper) {
      super(looper);
    }

    /**
     * Casts msg.obj according to how each message was built: a Session, a SessionPayload,
     * PictureData, a BlitRequest or a Camera.
     */
    @Override
    public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_OPEN_CAMERA:
					openCamera(msg.arg1);
					break;
				case MSG_CLOSE_CAMERA:
					closeCamera(msg.arg1);
					break;
				case MSG_RELEASE_CAMERA:
					releaseCamera(msg.arg1);
					break;
				case MSG_START_PREVIEW:
					startPreview(msg.arg1);
					break;
				case MSG_STOP_PREVIEW:
					stopPreview(msg.arg1);
					break;
				case MSG_SET_CAMERA_PARAMETERS:
					setCameraParameters(msg.arg1, (String) msg.obj);
					break;
				case MSG_TAKE_PICTURE:
					takePicture(msg.arg1);
					break;
				case MSG_HANDLE_JPEG_CALLBACK:
					handleJpegData((PictureData) msg.obj);
					break;
				case MSG_CANCEL_PICTURE:
					cancelPicture(msg.arg1);
					break;
				case MSG_CANCEL_AUTO_FOCUS:
					cancelAutoFocus(msg.arg1);
					break;
				case MSG_PREVIEW_SYNC_FRAME:
					previewSyncFrame(msg.arg1);
					break;
				case MSG_AUTO_FOCUS:
					autoFocus(msg.arg1);
					break;
				case MSG_HANDLE_AUTO_FOCUS_CALLBACK:
					handleAutoFocusCallback(msg.arg1, (Camera) msg.obj);
					break;
				case MSG_PREVIEW_ENABLE_STREAM:
					enablePreviewStream(msg.arg1, true);
					break;
				case MSG_PREVIEW_DISABLE_STREAM:
					enablePreviewStream(msg.arg1, false);
					break;
				case MSG_HANDLE_REMOTE_PREVIEW_BLIT:
					handleBlitRequest((RemotePreview.BlitRequest) msg.obj);
					break;
        case MSG_OPEN_CAMERA_SHARED:
          openCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_RELEASE_CAMERA_SHARED:
          releaseCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
				case MSG_CLOSE_CAMERA_SHARED:
					closeCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
					break;
        case MSG_START_PREVIEW_SHARED:
          startPreviewShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_STOP_PREVIEW_SHARED:
          stopPreviewShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_SET_CAMERA_PARAMETERS_SHARED:
          SessionPayload payload = (SessionPayload) msg.obj;
          setCameraParametersShared(msg.arg1, (String) payload.payload, (ZMCAPlayerController.Session) payload.session);
          break;
        case MSG_TAKE_PICTURE_SHARED:
          takePictureShared(msg.arg1, msg.arg2, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_HANDLE_SHARED_JPEG_CALLBACK:
          PictureData pictureData = (PictureData) msg.obj;
          sendJpegToSession(pictureData, pictureData.session);
          break;
        case MSG_PREVIEW_SYNC_FRAME_SHARED:
          previewSyncFrameShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_CANCEL_PICTURE_SHARED:
          cancelPictureShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_AUTO_FOCUS_SHARED:
          autoFocusShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_CANCEL_AUTO_FOCUS_SHARED:
          cancelAutoFocusShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_HANDLE_AUTO_FOCUS_CALLBACK_SHARED:
          payload = (SessionPayload) msg.obj;
          handleAutoFocusCallbackShared(msg.arg1, (Camera) payload.payload,
              (ZMCAPlayerController.Session) payload.session);
          break;
        case MSG_PREVIEW_ENABLE_STREAM_SHARED:
          enablePreviewStreamShared(msg.arg1, true, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_PREVIEW_DISABLE_STREAM_SHARED:
          enablePreviewStreamShared(msg.arg1, false, (ZMCAPlayerController.Session) msg.obj);
          break;
        case MSG_DESTROY_SESSION:
          destroySessionShared((ZMCAPlayerController.Session) msg.obj);
          break;
				default:
					Log.w(TAG, "unknown msg type:" + msg.what);
					break;
			}
    }
  }
}
