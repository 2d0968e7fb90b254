/*
 * Routes remote video decoder commands, keyed by integer handle, to decoder objects created on
 * demand. A decoder is created by the first Control message for a handle, and its size, MIME type
 * and sync mode are read from that message. Frames that arrive before their decoder exists are
 * buffered in pendingFrames and replayed, in order, ahead of the next frame for that handle. Two
 * maps are used, each guarded by its own lock, and the locks are never held together. Decoder
 * methods are called outside the locks.
 */
package com.galtenor.yungame.weiduan.model;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.client.RemoteDecoderBase;
import com.galtenor.yungame.client.RemoteVideoDecoder;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.weiduan.beans.game.EncodedFrame;
import com.galtenor.yungame.weiduan.beans.game.RemoteVideoDecoderOp;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;
import com.galtenor.yungame.weiduan.utils.ParamParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频解码器控制器
 */
public class RemoteVideoDecoderController {
    public RemoteVideoDecoderController(GamePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 客户端MediaCodec解码控制
     * @param subOp MediaCodec控制消息，如创建、销毁、解码等
     * @param handle 解码器句柄
     * @param controlArg 解码时传给解码器的参数；视频帧消息时为关键帧/结束帧标志位
     * @param timeStamp 帧时间戳
     * @param encodedFrame 视频帧数据，或控制消息内容（包括分辨率和MIME）
     */
    public void handleDecoderMessage(int subOp, int handle, int controlArg, long timeStamp, byte[] encodedFrame) {
        switch (RemoteVideoDecoderOp.fromCode(subOp)) {
            // Create does nothing here, because the decoder is only built once a Control message
            // carries its parameters.
            case Create:
                break;
            case Destroy: {
                // Tell to destroy this decoder.
                synchronized (decoders) {
                    // The entry is removed even when its value is null, so a later Control for the
                    // same handle builds a new decoder.
                    if (decoders.containsKey(handle)) {
                        RemoteDecoderBase decoder = decoders.get(handle);
                        if (decoder != null)
                            decoder.destroy();
                        decoders.remove(handle);
                    } else {
                        Log.w("lbclda:RemoteVideoDec", "try to destroy remote video decoder " + handle + " that not exist");
                    }
                }
                break;
            }
            case Control: {
                // Tell to create a decoder with specified parameters.
                synchronized (decoders) {
                    RemoteDecoderBase decoder = decoders.get(handle);
                    // The first Control for a handle creates the decoder; later ones are passed to
                    // the existing decoder through handleControlMessage.
                    if (decoder == null) {
                        final Point dimen = new Point(0, 0);
                        final String controlMsg = new String(encodedFrame, StandardCharsets.UTF_8);
                        ParamParser.parseSize(controlMsg, dimen);
                        String mime = ParamParser.parseMime(controlMsg);
                        boolean sync = ParamParser.isSyncMode(controlMsg);
                        // On invalid parameters no decoder is stored, so later VideoFrame messages
                        // for this handle are buffered in pendingFrames and Decode messages are
                        // only logged.
                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime)) {
                            Log.e("lbclda:RemoteVideoDec", "invalid control message:" + controlMsg +
                                    ", decoder " + handle + " destroyed ?");
                        } else {
                            Log.i("lbclda:RemoteVideoDec", "create remote video decoder " + handle + ", dimen " + dimen.x + "x" + dimen.y + ", mime " + mime +
                                    ", isSyncMode=" + sync);
                            // Sync mode selects VideoDecoder; otherwise RemoteVideoDecoder is
                            // used. Both are given the current session and the parsed size, for
                            // example 1280x720.
                            decoder = sync
                                    ? new VideoDecoder(presenter.getStreamController().getSession(), handle, dimen.x, dimen.y, mime)
                                    : new RemoteVideoDecoder(presenter.getStreamController().getSession(), handle, dimen.x, dimen.y, mime);
                            decoders.put(handle, decoder);
                        }
                    } else {
                        decoder.handleControlMessage(new String(encodedFrame, StandardCharsets.UTF_8));
                    }
                }
                break;
            }
            case Decode: {
                // Tell to decode the frame.
                RemoteDecoderBase decoder;
                // The lock is held only for the lookup. blitToTexture runs unlocked, so a slow
                // decode does not block other handles' messages.
                synchronized (decoders) {
                    decoder = decoders.get(handle);
                }

                if (decoder != null) {
                    // controlArg is passed on unchanged as the decoder's argument for this blit.
                    decoder.blitToTexture(controlArg);
                } else {
                    Log.w("lbclda:RemoteVideoDec", "try to decode with non-exist remote video decoder " + handle);
                }
                break;
            }
            case VideoFrame: {
                // Tell to queue the frame.
                RemoteDecoderBase decoder;
                synchronized (decoders) {
                    decoder = decoders.get(handle);
                }

                if (decoder != null) {
                    // Queue pending frames if any.
                    List<EncodedFrame> frames;
                    // The buffered list is taken and removed under its own lock, so it is replayed
                    // only once.
                    synchronized (pendingFrames) {
                        frames = pendingFrames.get(handle);
                        if (frames != null)
                            pendingFrames.remove(handle);
                    }
                    // Buffered frames are queued in arrival order before the current frame, so the
                    // decoder sees frames in the order they were sent.
                    if (frames != null && frames.size() > 0) {
                        for (EncodedFrame frame : frames)
                            decoder.queueFrame(frame.data, frame.keyFrame, frame.lastFrame, frame.timestamp);
                    }

                    // Queue current frame.
                    decoder.queueFrame(encodedFrame, (controlArg & 0x01) != 0, (controlArg & 0x02) != 0, timeStamp);
                } else {
                    Log.w("lbclda:RemoteVideoDec", "try to queue video frame data with non-exist remote video decoder " + handle);

                    // We have no idea when remote decoder would be created, queue this frame and
                    // post it into decoder when it created.
                    synchronized (pendingFrames) {
                        List<EncodedFrame> frames = pendingFrames.get(handle);
                        if (frames == null) {
                            frames = new ArrayList<>();
                            pendingFrames.put(handle, frames);
                        }

                        EncodedFrame frame = new EncodedFrame(encodedFrame, (controlArg & 0x01) != 0,
                                (controlArg & 0x02) != 0, timeStamp);
                        frames.add(frame);
                    }
                }
                break;
            }
            // Codes that map to no handled operation raise IllegalArgumentException, which reaches
            // the caller.
            default:
                throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp " + subOp);
        }
    }

    /** 释放所有视频解码器 */
    public void releaseAll() {
        // Release the decoders.
        synchronized (decoders) {
            // Each decoder is destroyed under the lock, then the map is cleared. A later Control
            // would create decoders again from scratch.
            if (!decoders.isEmpty()) {
                for (Map.Entry<Integer, RemoteDecoderBase> e : decoders.entrySet()) {
                    RemoteDecoderBase decoder = e.getValue();
                    if (decoder == null)
                        Log.w("lbclda:RemoteVideoDec", "null RemoteVideoDecoder for handle " + e.getKey());
                    else
                        decoder.destroy();
                }
            }
            decoders.clear();
        }
    }

    /**
     * The presenter supplies the session that each new decoder is given when it is created.
     */
    private final GamePresenter presenter;

    /** 解码器尚未创建时暂存的视频帧列表 */
    private final Map<Integer, List<EncodedFrame>> pendingFrames = new HashMap<>();

    /** 解码器缓存池 */
    private final Map<Integer, RemoteDecoderBase> decoders = new HashMap<>();
}
