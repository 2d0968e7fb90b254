/*
 * Passed to the renderer by takePictureShared, it keeps the rotation, quality, session and request
 * id of one picture request. When the renderer hands over the read-back pixels, it starts a new
 * JpegCompressTask thread so that compression runs off the calling thread.
 */
package com.galtenor.yungame.client;

import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

import java.nio.Buffer;

class SharedPictureCallback implements PreviewRenderer.RenderFrameListener {
  final CameraProxy proxy;
  final int rotation;
  final int jpegQuality;
  final ZMCAPlayerController.Session session;
  final int requestId;

  SharedPictureCallback(CameraProxy proxy, int rotation, int jpegQuality, ZMCAPlayerController.Session session, int requestId) {
    this.proxy = proxy;
    this.rotation = rotation;
    this.jpegQuality = jpegQuality;
    this.session = session;
    this.requestId = requestId;
  }

  @Override
  public void onPixelsRead(Surface surface, Buffer buffer) {
    new Thread(new JpegCompressTask(this, buffer)).start();
  }
}
