/*
 * Decodes encoded video frames onto a Surface using Android MediaCodec. Callers push frames with
 * queueFrame into a shared list. An input thread takes the head frame, copies it into a codec
 * input buffer and then removes it, while an output thread drains decoded buffers and renders
 * non-empty ones to the surface. onConfigChanged must run first to create and start the codec and
 * both threads. destroy blocks until that configuration has finished, then destroys the threads
 * and releases the codec. A RuntimeException on either thread goes to the ErrorListener when one
 * was given.
 */
package com.galtenor.yungame.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.galtenor.yungame.utils.PausableDecodeThread;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder2 {

    public interface ErrorListener {
        void onError(Exception exception);
    }

    /**
     * Queue length at which queueFrame starts logging a warning; frames beyond it are still
     * accepted.
     */
    private static int maxPendingFrames = 5;

    private final Surface surface;
    /**
     * Pending encoded frames in arrival order, shared by queueFrame callers and the input thread;
     * every access locks the list itself, which is also the monitor takeFrame waits on for new
     * frames.
     */
    private final List<Frame> frames = new ArrayList<>();

    private MediaCodec codec;
    private InputThread inputThread;
    private OutputThread outputThread;
    /**
     * Filled only below Lollipop, where feedInput indexes it with the dequeued input buffer index;
     * newer APIs fetch each buffer by index instead.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private String mimeType;
    private int width;
    private int height;
    private int rotation;

    private boolean destroyed = false;
    private int frameCount = 0;
    /**
     * Sum of the lengths of all non-null frames ever queued; updateBitrate measures the rate from
     * the growth since lastSampleBytes.
     */
    private long totalBytes = 0;
    private long lastSampleTime = 0;
    private long lastSampleBytes = 0;
    private int bitrate = 0;
    private int maxBitrate = 0;

    private final ErrorListener errorListener;
    /**
     * Set once onConfigChanged has finished, even if decoder setup threw; destroy waits on this
     * flag under the object's monitor.
     */
    private boolean configured = false;

    private Releaser releaser;

    public VideoDecoder2(Surface surface, ErrorListener listener) {
        this.surface = surface;
        this.errorListener = listener;
    }

    /**
     * A failing stop() is only logged so that release() still runs and the codec reference is
     * cleared.
     */
    private void releaseCodec() {
        MediaCodec theCodec = codec;
        if (theCodec == null) {
            return;
        }

        try {
            theCodec.stop();
        } catch (Exception e) {
            Log.w("VideoDecoder", "failed to stop video decoder:" + e.toString());
        }
        codec.release();
        codec = null;
    }

    /**
     * Peeks at the head frame without removing it, waiting up to 50 ms for queueFrame's notify
     * when the list is empty, and returns null if it is still empty. The frame stays queued until
     * removeFirstFrame, so a frame that found no free input buffer is retried on the next pass.
     */
    private Frame takeFrame() {
        synchronized (frames) {
            if (frames.size() == 0) {
                try {
                    frames.wait(50);
                } catch (InterruptedException e) {

                }
            }
            if (frames.size() == 0) {
                return null;
            }
            return frames.get(0);
        }
    }

    /**
     * Creates a decoder for the stored mime type, configures it to render into the surface, starts
     * it, then starts the output thread before the input thread. A second call while a codec
     * exists throws IllegalStateException.
     */
    private void initDecoder() {
        Log.d("VideoDecoder", "initVideoDecoder mDisplayRotation:" + rotation + " mWidth:" +
                width + " mHeight:" + height);
        if (codec != null) {
            throw new IllegalStateException("mCodec has created");
        }
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
        } catch (IOException e) {
            throw new RuntimeException("failed to create codec for mime " + mimeType +
                    ", caused by:" + e.toString());
        }

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Rotation codes 1, 2 and 3 become 270, 180 and 90 degrees; any other value, including 0,
        // leaves KEY_ROTATION unset.
        switch (rotation) {
            case 1:
                format.setInteger(MediaFormat.KEY_ROTATION, 270);
                break;
            case 2:
                format.setInteger(MediaFormat.KEY_ROTATION, 180);
                break;
            case 3:
                format.setInteger(MediaFormat.KEY_ROTATION, 90);
                break;
        }
        codec.configure(format, surface, null, 0);
        codec.start();
        // Below Lollipop the buffer arrays must be fetched after start(); feedInput reads
        // inputBuffers there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
            codec.getOutputBuffers();
        }

        outputThread = new OutputThread();
        outputThread.start();
        outputThread.resumeThread();

        inputThread = new InputThread();
        inputThread.start();
        inputThread.resumeThread();
    }

    private void removeFirstFrame() {
        synchronized (frames) {
            if (frames.size() == 0) {
                Log.w("VideoDecoder", "call removeFirstFrame while mVideoFrameList is empty");
                return;
            }
            frames.remove(0);
        }
    }

    /**
     * Computes bits per second from the bytes queued since the previous sample, at most once per
     * second. The first call only records a baseline and leaves bitrate at 0. Example: 250,000
     * bytes over 2,000 ms gives 250000*8*1000/2000 = 1,000,000.
     */
    private void updateBitrate() {
        long time = System.currentTimeMillis();
        if (lastSampleTime != 0) {
            long dur = time - lastSampleTime;
            // Calls less than a second apart keep the previous bitrate and do not move the sample
            // window.
            if (dur < 1000) {
                return;
            }
            long dataSize = totalBytes - lastSampleBytes;
            long rate = (dataSize * 8 * 1000) / dur;
            bitrate = (int) rate;
            if (rate > maxBitrate) {
                maxBitrate = bitrate;
            }
        }
        lastSampleTime = time;
        lastSampleBytes = totalBytes;
    }

    /**
     * Waits until onConfigChanged has completed at least once, so the threads it tears down have
     * been created. A repeated call only logs and returns. Teardown order is input thread, output
     * thread, then the codec.
     */
    public void destroy() {
        synchronized (this) {
            while (!configured) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            if (destroyed) {
                Log.w("VideoDecoder", "call destroy multiple time");
                return;
            }
            destroyed = true;
        }

        if (inputThread != null) {
            inputThread.destroyThread();
            inputThread = null;
        }
        if (outputThread != null) {
            outputThread.destroyThread();
            outputThread = null;
        }

        if (releaser != null) {
            releaser.release();
            throw null;
        }

        releaseCodec();
    }

    /**
     * Stores the stream parameters and builds the decoder. The finally block marks the decoder
     * configured and wakes destroy even when initDecoder throws, so a waiting destroy is not left
     * blocked.
     */
    public void onConfigChanged(int rotation, int width, int height, String mimeType) {
        Log.d("lbclda:VideoDecoder", "onConfigChanged:" + rotation + " width:" + width +
                " height:" + height);
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        try {
            initDecoder();
        } finally {
            synchronized (this) {
                configured = true;
                notifyAll();
            }
        }
    }

    /**
     * Appends the frame under the list lock and wakes a takeFrame that is waiting. frameCount and
     * totalBytes also count frames that feedInput later drops for having no data.
     */
    public void queueFrame(byte[] data, boolean configFrame, boolean keyFrame) {
        Frame frame = new Frame(data, configFrame, keyFrame);
        synchronized (frames) {
            frames.add(frame);
            frames.notifyAll();
            if (frames.size() >= maxPendingFrames) {
                Log.w("VideoDecoder", "mVideoFrameList has " + frames.size() + " pending frames");
            }
            frameCount++;
            if (data != null) {
                totalBytes += data.length;
            }
        }
    }

    /**
     * Refreshes the sample first; within a second of the last sample this returns the previous
     * value.
     */
    public int getBitrate() {
        updateBitrate();
        return bitrate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    class InputThread extends PausableDecodeThread {

        /**
         * A RuntimeException from feeding is passed to the listener and the method returns false;
         * without a listener it is rethrown on this thread.
         */
        @Override
        public boolean processFrame() {
            try {
                feedInput();
            } catch (RuntimeException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                    return false;
                }
                throw e;
            }
            return true;
        }

        /**
         * 喂数据给解码器，如果该解码器存在几个可用的输入缓存。
         */
        private void feedInput() {
            Frame frame = takeFrame();
            if (frame == null) {
                return;
            }
            final byte[] frameData = frame.data;
            boolean isConfigFrame = frame.configFrame;
            // Null or empty frames are removed at once so they cannot block the head of the queue.
            if (frameData == null || frameData.length == 0) {
                Log.w("VideoDecoder", "null frame data, ignore");
                removeFirstFrame();
                return;
            }

            long timeoutUs = 50000;
            // Waits up to 50 ms (50,000 µs). On timeout the frame stays queued and is retried on
            // the next pass.
            int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
            if (inputBufIndex < 0) {
                Log.w("VideoDecoder", "no input buffer avail");
                return;
            }

            int size = frameData.length;
            ByteBuffer input = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                input = codec.getInputBuffer(inputBufIndex);
            } else if (inputBuffers != null) {
                input = inputBuffers[inputBufIndex];
            }
            // Copies at most the buffer's capacity. Example: a 120,000-byte frame with a
            // 100,000-byte buffer is logged, and only its first 100,000 bytes are queued.
            if (input != null) {
                ((Buffer) input).clear();
                size = input.capacity();
                if (size < frameData.length) {
                    Log.w("VideoDecoder", "video frame size " + frameData.length + " larger than " +
                            "video decoder input buffer size " + size);
                }
                if (size > frameData.length) {
                    size = frameData.length;
                }
                input.put(frameData, 0, size);
            } else {
                Log.e("VideoDecoder", "readFrameAndDecode input is null");
            }
            // A config frame is queued with the codec-config flag, and the timestamp is always 0.
            codec.queueInputBuffer(inputBufIndex, 0 /* offset */, size, 0, isConfigFrame ?
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0 /*flags*/);
            // Removed only after the buffer has been queued, so each frame is submitted once.
            removeFirstFrame();
        }
    }

    class OutputThread extends PausableDecodeThread {
        /**
         * Reused for every dequeue; each dequeueOutputBuffer call overwrites it.
         */
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        @Override
        public boolean processFrame() {
            try {
                // The timeout is in milliseconds, and drainOutput multiplies it by 1000 for the
                // codec's microsecond API.
                drainOutput(50);
            } catch (RuntimeException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                    return false;
                }
                throw e;
            }
            return true;
        }

        /**
         * Keeps looping while the codec returns buffers-changed or format-changed status. It stops
         * on try-again-later, on any other negative code, or after releasing one decoded buffer.
         * The buffer is rendered to the surface only when bufferInfo.size is non-zero.
         */
        private void drainOutput(int timeoutMs) {
            int index;
            while ((index = codec.dequeueOutputBuffer(bufferInfo, timeoutMs * 1000)) !=
                    MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.i("VideoDecoder", "output buffer changed");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i("VideoDecoder", "output format changed");
                } else if (index < 0) {
                    Log.w("VideoDecoder", "unexpected result from decoder.dequeueOutputBuffer:" +
                            index);
                    break;
                } else {
                    codec.releaseOutputBuffer(index, bufferInfo.size != 0);
                    break;
                }
            }
        }
    }

    /**
     * One encoded frame, plus whether it carries codec configuration data, which feedInput passes
     * to the codec as the codec-config flag.
     */
    static class Frame {
        public boolean configFrame;
        public byte[] data;

        public Frame(byte[] data, boolean configFrame, boolean keyFrame) {
            this.configFrame = configFrame;
            this.data = data;
        }
    }

}
