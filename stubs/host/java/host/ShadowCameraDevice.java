/*
 * Gives Robolectric camera hardware with less than a phone. If no camera was registered,
 * getNumberOfCameras registers a back camera 0 and a front camera 1. Preview frames are only
 * frame-available events on the preview texture, with no image, and they come only after
 * startPreview with a texture set. Autofocus always succeeds. A picture is a solid-colour JPEG,
 * one colour for camera 0 and another for any other id.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * Host stand-in for the phone's camera hardware (android.hardware.Camera), on top of Robolectric's
 * ShadowCamera. The device has a back camera 0 and a front camera 1 unless a test adds its own;
 * opening a camera it does not have fails as on a phone. While previewing into a SurfaceTexture it
 * delivers a frame every 33 ms (the texture's frame-available event); autofocus succeeds; a
 * picture is a JPEG of the picture size in one colour per camera, all delivered on the looper of
 * the thread that opened the camera.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject
    private Camera camera;
    private int cameraId;
    private Handler handler;
    private volatile SurfaceTexture previewTexture;
    private volatile Thread frameThread;

    @Implementation
    protected static int getNumberOfCameras() {
        int count = ShadowCamera.getNumberOfCameras();
        if (count == 0) {
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
            count = 2;
        }
        return count;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ShadowCameraDevice device = (ShadowCameraDevice) org.robolectric.shadow.api.Shadow.extract(camera);
        device.cameraId = cameraId;
        device.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        return camera;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (frameThread != null || previewTexture == null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (frameThread == Thread.currentThread()) {
                    SurfaceTexture texture = previewTexture;
                    if (texture != null) {
                        // The texture gets this event about every 33 ms while previewing, but its
                        // contents never change.
                        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                                ReflectionHelpers.ClassParameter.from(WeakReference.class,
                                        new WeakReference<SurfaceTexture>(texture)));
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "CameraDevice-" + cameraId);
        frameThread = thread;
        thread.start();
    }

    @Implementation
    protected void stopPreview() {
        frameThread = null;
        super.stopPreview();
    }

    @Implementation
    protected void release() {
        frameThread = null;
        super.release();
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAutoFocus(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPictureSize() != null ? parameters.getPictureSize() : parameters.getPreviewSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(cameraId == 0 ? Color.rgb(40, 120, 200) : Color.rgb(220, 140, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, parameters.get("jpeg-quality") != null
                ? parameters.getJpegQuality() : 90, out);
        final byte[] data = out.toByteArray();
        // the preview stops for a picture, as on a phone
        frameThread = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }
}
