/*
 * Routes remote video encoder commands, keyed by integer handle, to RemoteVideoEncoder objects
 * held in one map. The first Control message for a handle creates the encoder from the size and
 * MIME type it contains. Later Control messages go to that encoder, and Encode messages make it
 * read a frame on the calling thread. Map access is synchronized on the map, while encoder calls
 * are made outside the lock.
 */
package com.galtenor.yungame.weiduan.model;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.client.RemoteVideoEncoder;
import com.galtenor.yungame.weiduan.beans.game.RemoteVideoEncoderOp;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;
import com.galtenor.yungame.weiduan.utils.ParamParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频编码代理类
 */
public class RemoteVideoEncoderController {

    public RemoteVideoEncoderController(GamePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 处理远端视频编码器消息
     * @param subOp MediaCodec控制消息，如创建、销毁、编码等
     * @param handle 编码器句柄
     * @param controlArg 编码时传给编码器的参数
     * @param frameIndex 帧索引
     * @param frameTimeMicros 帧时间戳
     * @param controlMsg 控制消息内容
     */
    public void handleEncoderMessage(int subOp, int handle, int controlArg, long frameIndex, long frameTimeMicros, byte[] controlMsg) {
        switch (RemoteVideoEncoderOp.fromCode(subOp)) {
            // Create does nothing here; encoders are built by the first Control message.
            case Create:
                break;
            case Destroy: {
                // Tell to destroy this encoder.
                synchronized (encoders) {
                    // remove both looks up and drops the entry in one step, so a repeated Destroy
                    // finds nothing and only logs.
                    RemoteVideoEncoder encoder = encoders.remove(handle);
                    if (encoder != null)
                        encoder.destroy();
                    else
                        Log.w("lbclda:RemoteVideoEnc", "try to destroy remote video encoder " + handle + " that not exist");
                }
                break;
            }
            case Control: {
                // Tell to create an encoder with specified parameters, or pass the message to an existing one.
                RemoteVideoEncoder encoder;
                synchronized (encoders) {
                    encoder = encoders.get(handle);
                    // Unlike the decoder controller, invalid parameters here throw
                    // IllegalArgumentException to the caller, and no encoder is stored.
                    if (encoder == null) {
                        final Point dimen = new Point(0, 0);
                        final String ctrlMsg = new String(controlMsg, StandardCharsets.UTF_8);
                        ParamParser.parseSize(ctrlMsg, dimen);
                        String mime = ParamParser.parseMime(ctrlMsg);
                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime))
                            throw new IllegalArgumentException("invalid control message:" + ctrlMsg);

                        Log.i("lbclda:RemoteVideoEnc", "create remote video encoder " + handle + ", dimen " + dimen.x + "x" + dimen.y + ", mime " + mime);
                        encoder = new RemoteVideoEncoder(presenter.getStreamController().getSession(), handle, dimen.x, dimen.y, mime);
                        encoders.put(handle, encoder);
                        // This break makes the creating Control message only build the encoder; it
                        // is not also passed to handleControlMessage.
                        break;
                    }
                }
                // Later Control messages are handled outside the lock, using the encoder looked up
                // above.
                encoder.handleControlMessage(new String(controlMsg, StandardCharsets.UTF_8));
                break;
            }
            case Encode: {
                // Tell to encode the frame.
                RemoteVideoEncoder encoder;
                synchronized (encoders) {
                    encoder = encoders.get(handle);
                }

                // The lookup holds the lock only briefly. The blit then runs on the caller's
                // thread, so this call returns only once the blit has finished.
                if (encoder != null) {
                    // Use the caller thread to blit frame data.
                    encoder.blitFromTextureSync(controlArg, frameIndex, frameTimeMicros);
                } else {
                    Log.w("lbclda:RemoteVideoEnc", "try to encode with non-exist remote video encoder " + handle);
                }
                break;
            }
            default:
                // Codes that map to no handled operation raise IllegalArgumentException.
                throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp " + subOp);
        }
    }

    /** 释放所有视频编码器 */
    public void releaseAll() {
        // Every stored value is an encoder built in the Control branch, so each is destroyed
        // before the map is cleared.
        synchronized (encoders) {
            for (RemoteVideoEncoder encoder : encoders.values()) {
                encoder.destroy();
            }
            encoders.clear();
        }
    }

    private final GamePresenter presenter;

    /** 编码器缓存池 */
    private final Map<Integer, RemoteVideoEncoder> encoders = new HashMap<>();
}
