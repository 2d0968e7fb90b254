/*
 * Decodes an Opus stream on its own thread, which polls the frame queue, configures the codec from
 * the OpusHead config frame, feeds data frames and writes the decoded PCM to an AudioTrack. The
 * queue is the only state shared with callers, guarded by its own monitor; codec and track are
 * used only by the decode thread after start. start must be called once before frames play, and
 * stop ends the loop and waits until codec and track are released.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an Opus audio stream like AudioDecoder plays AAC: queued frames go into a MediaCodec
 * "audio/opus" decoder and the PCM into an AudioTrack. The first config frame is the OpusHead
 * (RFC 7845); the decoder is configured from it (csd-0, with the pre-skip and the 80 ms seek
 * pre-roll as csd-1 and csd-2), and frames that arrive before it are dropped. One thread feeds and
 * drains the codec; stop() waits for it to release codec and track.
 */
public class OpusAudioDecoder extends AudioCodec {
    private static final String TAG = "OpusAudioDecoder";
    /**
     * 80 ms in nanoseconds, passed to the codec as csd-2.
     */
    private static final long SEEK_PRE_ROLL_NS = 80000000L;

    private final String mimeType;
    private final int sampleRate;
    private final int channelConfig;
    private final int pcmEncoding;
    /**
     * Guarded by its own monitor; enqueueFrame adds and the decode thread removes from the front.
     */
    private final List<AudioDecoder.AudioFrame> frameQueue = new ArrayList<>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private AudioTrack audioTrack;
    private Thread decodeThread;
    private boolean started;
    /**
     * Volatile so the decode thread sees stop() without holding the lock.
     */
    private volatile boolean stopped;

    public OpusAudioDecoder(Context context, String mimeType, int sampleRate, int channelConfig,
                            int pcmEncoding) {
        if (!MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mimeType)) {
            throw new IllegalArgumentException("invalid mime:" + mimeType);
        }
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.pcmEncoding = pcmEncoding;
    }

    @Override
    public void start() {
        // The lock makes a second start throw even when two threads call it at once.
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("call start multiple times");
            }
            started = true;
            // The track buffer is the platform minimum, which keeps latency low; a blocking write
            // in drain waits for room.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    pcmEncoding, minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runDecodeLoop();
                }
            }, TAG);
            decodeThread.start();
        }
    }

    @Override
    public void stop() {
        Thread thread;
        synchronized (this) {
            // A stop before start, or a second stop, returns at once.
            if (!started || stopped) {
                return;
            }
            stopped = true;
            thread = decodeThread;
        }
        try {
            // Failures from stopping the track are ignored so that the join below still runs.
            audioTrack.stop();
        } catch (Exception ignored) {
        }
        try {
            // The decode thread ends within about one loop pass, since pollFrame waits at most 20
            // ms and feed waits at most 20 ms for a buffer; its finally block releases codec and
            // track before join returns.
            thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void enqueueFrame(byte[] data, boolean configFlag) {
        synchronized (frameQueue) {
            frameQueue.add(new AudioDecoder.AudioFrame(data, configFlag));
            // 与 AudioDecoder 相同: 队列不超过 3 帧, 丢弃最旧的非配置帧
            for (int i = 0; frameQueue.size() >= 3 && i < frameQueue.size(); ) {
                if (frameQueue.get(i).configFlag) {
                    i++;
                } else {
                    frameQueue.remove(i);
                }
            }
            // Wakes a pollFrame that is waiting on an empty queue.
            frameQueue.notifyAll();
        }
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    private void runDecodeLoop() {
        // Audio priority lowers the chance of gaps in playback.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            while (!stopped) {
                AudioDecoder.AudioFrame frame = pollFrame();
                // A config frame always reconfigures, even when a decoder already exists.
                if (frame != null && frame.configFlag) {
                    configure(frame.data);
                } else if (frame != null && decoder != null) {
                    feed(frame);
                } else if (frame != null) {
                    Log.w(TAG, "no OpusHead yet, drop audio frame");
                }
                // Output is drained on every pass, including passes with no new frame, so decoded
                // PCM keeps flowing while input is idle.
                if (decoder != null) {
                    drain();
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "opus decode failed", e);
        } finally {
            release();
        }
    }

    private AudioDecoder.AudioFrame pollFrame() {
        synchronized (frameQueue) {
            // Waits at most 20 ms so the loop rechecks stopped regularly.
            if (frameQueue.isEmpty()) {
                try {
                    frameQueue.wait(20);
                } catch (InterruptedException ignored) {
                }
            }
            return frameQueue.isEmpty() ? null : frameQueue.remove(0);
        }
    }

    private void configure(byte[] opusHead) {
        // A repeated OpusHead replaces the running decoder instead of reconfiguring it.
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        // OpusHead: channel count at byte 9, pre-skip (48 kHz samples) at bytes 10-11, little endian.
        int channels = opusHead.length > 9 ? opusHead[9] : channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2;
        // Example: bytes 10 and 11 equal to 0x38 and 0x01 give 0x0138, which is 312 samples.
        int preSkip = opusHead.length > 11 ? (opusHead[10] & 0xff) | (opusHead[11] & 0xff) << 8 : 0;
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead));
        // Pre-skip is counted in 48 kHz samples, so 312 samples become 312 * 1e9 / 48000 =
        // 6,500,000 ns.
        format.setByteBuffer("csd-1", nanos(preSkip * 1000000000L / 48000));
        format.setByteBuffer("csd-2", nanos(SEEK_PRE_ROLL_NS));
        try {
            decoder = MediaCodec.createDecoderByType(mimeType);
        } catch (Exception e) {
            // A failed creation is rethrown as a RuntimeException so the decode loop's handler
            // ends playback.
            throw new RuntimeException("failed to create opus decoder, caused by:" + e);
        }
        decoder.configure(format, null, null, 0);
        decoder.start();
        Log.i(TAG, "opus decoder configured: " + channels + " channels, pre-skip " + preSkip);
    }

    /**
     * Puts the value into an 8-byte little-endian buffer, flipped so its position is 0 and its
     * limit is 8, ready for the codec to read.
     */
    private static ByteBuffer nanos(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(value);
        buffer.flip();
        return buffer;
    }

    private void feed(AudioDecoder.AudioFrame frame) {
        // Waits up to 20 ms for a buffer; if none is free the frame is lost rather than kept for a
        // retry.
        int index = decoder.dequeueInputBuffer(20000);
        if (index < 0) {
            Log.w(TAG, "no input buffer, drop audio frame");
            return;
        }
        ByteBuffer input = decoder.getInputBuffer(index);
        input.clear();
        input.put(frame.data);
        // The frame time is in milliseconds and the codec wants microseconds, so 40 ms becomes
        // 40000.
        decoder.queueInputBuffer(index, 0, frame.data.length, frame.timestampMs * 1000L, 0);
    }

    private void drain() {
        int index;
        // A zero timeout makes this return as soon as the codec has no more output; the
        // format-change and buffer-change codes only cause another dequeue.
        while ((index = decoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0
                || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (index < 0) {
                continue;
            }
            ByteBuffer output = decoder.getOutputBuffer(index);
            if (output != null && bufferInfo.size > 0) {
                // Position and limit restrict the write to the valid PCM bytes of this buffer.
                output.position(bufferInfo.offset);
                output.limit(bufferInfo.offset + bufferInfo.size);
                // A negative result is only logged, and the buffer is still released below.
                int written = audioTrack.write(output, bufferInfo.size, AudioTrack.WRITE_BLOCKING);
                if (written < 0) {
                    Log.w(TAG, "failed to write AudioTrack:" + written);
                }
            }
            decoder.releaseOutputBuffer(index, false);
        }
    }

    private void release() {
        if (decoder != null) {
            try {
                // A stop failure is ignored so that release still runs.
                decoder.stop();
            } catch (Exception ignored) {
            }
            decoder.release();
            decoder = null;
        }
        // The track exists here because it is created in start before the thread begins.
        audioTrack.release();
    }
}
