/*
 * Runs on a thread of its own: turns the pixels read back from one rendered frame into a bitmap of
 * the proxy's output size, rotates it if needed, and compresses it to JPEG at the requested
 * quality. It then posts the bytes, with the session and request id, to the proxy's handler as a
 * shared JPEG message, so delivery to the session listener happens on the handler thread.
 */
package com.galtenor.yungame.client;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;

class JpegCompressTask implements Runnable {
  final SharedPictureCallback owner;
  final Buffer buffer;

  JpegCompressTask(SharedPictureCallback owner, Buffer buffer) {
    this.owner = owner;
    this.buffer = buffer;
  }

  @Override
  public void run() {
    long start = System.currentTimeMillis();
    Log.i("CameraProxy", "start compress shared camera take picture jpeg" +
        ", rotation=" + owner.rotation + ", quality=" + owner.jpegQuality);
    Bitmap bitmap = Bitmap.createBitmap(owner.proxy.previewWidth, owner.proxy.previewHeight, Bitmap.Config.ARGB_8888);
    // The buffer must hold at least width x height x 4 bytes for ARGB_8888; for 1280x720 that is
    // 3,686,400 bytes.
    bitmap.copyPixelsFromBuffer(buffer);
    if (owner.rotation != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(owner.rotation);
      // For a rotation of 90 or 270 degrees, the new bitmap has width and height swapped.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, owner.jpegQuality, baos);
    CameraProxy.PictureData pictureData = owner.proxy.new PictureData(null, baos.toByteArray(), owner.session, owner.requestId);
    owner.proxy.handler.sendMessage(owner.proxy.handler.obtainMessage(
        CameraProxy.CameraHandler.MSG_HANDLE_SHARED_JPEG_CALLBACK, pictureData));
    Log.i("CameraProxy", "end compress shared camera take picture jpeg, cost " +
        (System.currentTimeMillis() - start) + "ms");
  }
}
