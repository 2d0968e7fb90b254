/*
 * Decodes AAC-ELD or AAC-LC frames into PCM and plays them through an AudioTrack. Callers push
 * encoded frames with enqueueFrame into a shared queue, which is trimmed to fewer than three
 * pending frames by dropping non-config frames. After start, a decode thread takes the head of
 * that queue and copies it into a MediaCodec input buffer, while an output thread dequeues decoded
 * buffers and writes them to the track. Shutdown is coordinated through the stopped flag and the
 * exitedThreads counter: the decode thread finishes first, then the output thread releases codec
 * and track, and stop waits for both.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioDecoder extends AudioCodec {
    private static final String TAG = "AudioDecoder";

    /**
     * The constructor guarantees this is either "audio/aac-eld" or "audio/aac-lc".
     */
    private String mimeType;
    /**
     * Stays ELD unless the constructor sees the LC MIME type. Because the MediaFormat always uses
     * the generic AAC MIME, this key is what tells the two variants apart.
     */
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectELD;

    // Codec 配置 params
    private int sampleRate;
    /**
     * AudioFormat output channel mask. toChannelCount accepts only MONO or STEREO, so any other
     * value makes decoder creation in start throw.
     */
    private int channelConfig;
    /**
     * Used both as the decoder's KEY_PCM_ENCODING and as the AudioTrack encoding, so the decoded
     * samples match what the track expects.
     */
    private int pcmEncoding;
    private AudioTrack audioTrack;
    private MediaCodec decoder;
    /**
     * Filled only below Lollipop, in start. On newer releases it stays null and each index is
     * fetched with getInputBuffer.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Reused by every drainOutput call, and only the output thread touches it.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private Thread outputThread;
    private Thread decodeThread;
    /**
     * Shared by enqueueFrame callers and the decode thread. Its own monitor guards it and also
     * carries the wait/notify between them.
     */
    private final List<AudioFrame> frameQueue = new ArrayList<>();
    /**
     * Set under this object's lock in start and never cleared, so an instance can be started only
     * once. shutdown does nothing while it is false.
     */
    private boolean started;

    /**
     * Set in shutdown. Both thread loops read it on each pass as their exit condition.
     */
    private boolean stopped = false;
    /**
     * The decode thread adds 1 when it leaves its loop. The output thread waits for that before
     * releasing resources and then adds the second 1. stop waits until the count reaches 2.
     */
    private int exitedThreads = 0;

    public AudioDecoder(Context context,
                        String mimeType,
                        int sampleRate,
                        int channelConfig,
                        int pcmEncoding) {
        // A null MIME type also fails both equals checks, so it throws here.
        if (!"audio/aac-eld".equals(mimeType) && !"audio/aac-lc".equals(mimeType)) {
            throw new IllegalArgumentException("invalid mime:" + mimeType);
        }
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.pcmEncoding = pcmEncoding;
        if ("audio/aac-lc".equals(mimeType)) {
            aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        }
    }

    /**
     * Converts the channel mask into the count MediaFormat needs. For example, CHANNEL_OUT_STEREO
     * gives 2.
     */
    private static int toChannelCount(int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_OUT_MONO:
                return 1;
            case AudioFormat.CHANNEL_OUT_STEREO:
                return 2;
            default:
                throw new IllegalArgumentException("invalid channel config:" + channelConfig);
        }
    }

    /**
     * Peeks at the head frame without removing it, waits up to 50 ms for a free input buffer,
     * copies the frame in, queues it, and only then removes it from the queue. Each of its return
     * statements yields true, so an empty queue or a busy codec simply leads to another pass of
     * runDecodeLoop.
     */
    private boolean decodeFrame() {
        // get input
        long now = System.currentTimeMillis();
        AudioFrame audioFrame = pollFrame();
        long now2 = System.currentTimeMillis();
        if (audioFrame == null) {
            return true;
        }
        // The timeout is in microseconds: 50000 µs is 50 ms.
        int inputBufferIdx = decoder.dequeueInputBuffer(50000);
        long now3 = System.currentTimeMillis();
        if (inputBufferIdx < 0) {
            return true;
        }
        ByteBuffer inputBuffer = null;
        // A cached array from start (below Lollipop) is used when present; otherwise the buffer
        // for this index is fetched from the codec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (inputBuffers != null) {
                inputBuffer = inputBuffers[inputBufferIdx];
            } else {
                inputBuffer = decoder.getInputBuffer(inputBufferIdx);
            }
        } else {
            if (inputBuffers != null) {
                inputBuffer = inputBuffers[inputBufferIdx];
            } else {
                ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                inputBuffer = inputBuffers[inputBufferIdx];
            }
        }
        // The whole frame length is used if no input buffer object could be obtained.
        int bufferLength = audioFrame.data.length;
        if (inputBuffer != null) {
            inputBuffer.clear();
            // Example: capacity 4096 with a 300-byte frame puts 300 bytes. Capacity 256 with a
            // 300-byte frame logs a warning and puts 256.
            bufferLength = inputBuffer.capacity();
            if (bufferLength > audioFrame.data.length) {
                bufferLength = audioFrame.data.length;
            } else {
                Log.w(TAG, "input buffer=" + bufferLength + " bytes, audioFrame=" + audioFrame.data.length + " bytes");
            }
            // Only the capped bufferLength is put, so a frame larger than the buffer capacity is
            // truncated to fit.
            inputBuffer.put(audioFrame.data, 0, bufferLength);
        }
        // Converts the enqueue time into the microsecond presentation time that MediaCodec takes.
        // For example, 1500 ms gives 1500000 µs.
        long pts = audioFrame.timestampMs * 1000L;
        // Config frames are flagged BUFFER_FLAG_CODEC_CONFIG so the decoder takes them as codec
        // setup data rather than audio.
        decoder.queueInputBuffer(inputBufferIdx,
                0,
                bufferLength,
                pts,
                audioFrame.configFlag ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
        // Removal comes after queueing, so a frame that found no free input buffer stays at the
        // head and is retried.
        removeFirstFrame();
        return true;
    }

    /**
     * 执行解码的线程循环
     */
    private void runDecodeLoop() {
        Log.i(TAG, "decodeThreadLoop start");
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        while (!stopped) {
            boolean ok = decodeFrame();
            if (!ok) {
                Log.e(TAG, "error in decode audio frame");
                // Passes false because this thread must leave its loop to be counted. A
                // synchronous wait here would wait on itself.
                shutdown(false);
            }
        }

        Log.i(TAG, "decodeThreadLoop start exits");
        // notifyAll wakes both the output thread waiting for the first exit and any stop call
        // waiting for the count to reach 2.
        synchronized (AudioDecoder.this) {
            exitedThreads++;
            AudioDecoder.this.notifyAll();
        }
        Log.i(TAG, "decodeThreadLoop end exits");
        // 已退出线程数需要同步协议
        Log.i(TAG, "decodeThreadLoop exit");
    }

    /**
     * 获取队列第一个帧
     */
    private AudioFrame pollFrame() {
        // If the queue is empty, waits once for up to 50 ms. wait releases the frameQueue lock, so
        // enqueueFrame can add a frame and notify. Returns the head without removing it, or null
        // if the queue is still empty.
        synchronized (frameQueue) {
            if (frameQueue.size() == 0) {
                try {
                    frameQueue.wait(50);
                } catch (InterruptedException ignored) {
                }
            }

            if (frameQueue.size() == 0) {
                return null;
            }

            AudioFrame first = frameQueue.get(0);
            return first;
        }
    }

    /**
     * Builds an AAC format from the sample rate, the channel count and the profile. Creation or
     * configuration failures are logged and rethrown as RuntimeException, which propagates out of
     * start.
     */
    private void createAndConfigureDecoder() {
        int channels = toChannelCount(channelConfig);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channels);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);

        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
            Log.e(TAG, "failed to create audio decoder:" + e.toString());
            throw new RuntimeException("failed to create audio decoder, caused by:" + e.toString());
        }
        try {
            decoder.configure(format, null, null, 0);
        } catch (Exception e) {
            Log.e(TAG, "failed to config audio decoder:" + e.toString());
            throw new RuntimeException("failed to config audio decoder, caused by:" + e.toString());
        }

    }

    /**
     * 返回数据是否处理成功
     */
    private boolean drainOutput() {
        long now = System.currentTimeMillis();
        int outputBufferIdx = -1;
        outputBufferIdx = decoder.dequeueOutputBuffer(bufferInfo, 50000);
        long now2 = System.currentTimeMillis();


        if (outputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
            //如果没有可以用的dequeOutputBuffer，跳过重试
            return true;
        } else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "output buffer changed");
            // Below Lollipop the cached array is refreshed, since the codec has replaced its
            // output buffers.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) outputBuffers = decoder.getOutputBuffers();
            return true;
        } else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(TAG, "output format changed");
            // Only logged. The AudioTrack keeps the format given in start.
            return true;
        } else if (outputBufferIdx < 0) {
            Log.w(TAG, "unexpected result from decoder.dequeueOutputBuffer:" + outputBufferIdx);
            return false;
        } else {
            ByteBuffer outputBuffer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (outputBuffers != null) {
                    outputBuffer = outputBuffers[outputBufferIdx];
                } else {
                    outputBuffer = decoder.getOutputBuffer(outputBufferIdx);
                }
            } else {
                if (outputBuffers != null) {
                    outputBuffer = outputBuffers[outputBufferIdx];
                } else {
                    ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
                    outputBuffer = outputBuffers[outputBufferIdx];
                }
            }
            if (outputBuffer != null) {
                // Limits the buffer to the valid decoded bytes. For example, offset 0 and size
                // 4096 give position 0 and limit 4096.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                // write data to audio track
                boolean ret = writeToAudioTrack(outputBuffer, bufferInfo.size);
                if (!ret) {
                    return false;
                }

                long now3 = System.currentTimeMillis();
            }

            // Hands the buffer back to the codec. Render is false because no surface is
            // configured.
            decoder.releaseOutputBuffer(outputBufferIdx, false);
            return true;
        }
    }

    /**
     * 解码输出线程
     */
    private void runOutputLoop() {
        Log.i(TAG, "outputThreadLoop start");
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        while (!stopped) {
            boolean ok = drainOutput();
            if (!ok) {
                Log.e(TAG, "error in output audio data frame");
                // Uses the non-waiting shutdown for the same reason as the decode loop.
                shutdown(false);
            }
        }

        // 等待解码线程退出
        Log.i(TAG, "start waiting for decodeThreadLoop to exit");
        // Waits until the decode thread has left its loop, so the decoder is not released while
        // that thread might still be using it.
        synchronized (AudioDecoder.this) {
            while (exitedThreads == 0) {
                try {
                    AudioDecoder.this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        Log.i(TAG, "end waiting for decodeThreadLoop to exit");

        Log.i(TAG, "outputThreadLoop start exits");
        // Stops and releases both codec and track on this thread, after decoding has ended.
        releaseResources();
        Log.i(TAG, "release resources");

        // Brings the count to 2, which lets a stop(true) caller return.
        synchronized (AudioDecoder.this) {
            exitedThreads++;
            AudioDecoder.this.notifyAll();
        }
        Log.i(TAG, "outputThreadLoop end exits");

        // 已退出线程数需要同步协议
        Log.i(TAG, "outputThreadLoop exit");
    }

    /**
     * Writes length bytes in a loop until none remain. On Lollipop and later it uses a blocking
     * ByteBuffer write; below that it copies into a temporary array. A negative result or a
     * missing track logs a warning and returns false.
     */
    private boolean writeToAudioTrack(ByteBuffer buffer, int length) {
        String errMsg = null;
        if (audioTrack != null) {
            int bytesToWrite = length;
            while (bytesToWrite != 0) {
                int bytesWrittenThisTime = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bytesWrittenThisTime = audioTrack.write(buffer, bytesToWrite, AudioTrack.WRITE_BLOCKING);
                } else {
                    byte[] tmpBuf = new byte[buffer.remaining()];
                    buffer.get(tmpBuf);
                    bytesWrittenThisTime = audioTrack.write(tmpBuf, 0, bytesToWrite);
                }

                if (bytesWrittenThisTime < 0) {
                    // 丢弃数据
                    errMsg = "failed to write AudioTrack:" + bytesWrittenThisTime;
                    break;
                }

                // Example: for 4096 bytes, a first write of 2048 leaves 2048 for the next pass.
                bytesToWrite -= bytesWrittenThisTime;
            }

            if (errMsg == null) {
                return true;
            }
        } else {
            // 丢弃数据
            errMsg = "No AudioTrack, drop data";
        }
        Log.w(TAG, errMsg);
        return false;
    }

    /**
     * Stops, then releases, the codec and then the track, ignoring exceptions from each call.
     * Nulling the fields makes a repeat call do nothing.
     */
    private void releaseResources() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception ignored) {
            }

            try {
                decoder.release();
            } catch (Exception ignored) {
            }

            decoder = null;
        }

        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception ignored) {
            }

            try {
                audioTrack.release();
            } catch (Exception ignored) {
            }

            audioTrack = null;
        }
    }

    /**
     * Removes the head under the queue lock. On an empty queue it only logs and returns.
     */
    private void removeFirstFrame() {
        synchronized (frameQueue) {
            if (frameQueue.size() == 0) {
                Log.w(TAG, "call removeFirstFrame while mAudioFrameList is empty");
                return;
            }

            frameQueue.remove(0);
        }
    }

    /**
     * Before start it returns at once. The first call sets stopped and stops the track so playback
     * halts before the output thread releases it. With sync it waits on this monitor until both
     * threads have counted themselves out; wait releases the lock so they can increment the
     * counter.
     */
    private void shutdown(boolean sync) {
        synchronized (AudioDecoder.this) {
            if (!started) {
                return;
            }

            if (!stopped) {
                stopped = true;
                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                    } catch (Exception ignored) {
                    }
                }
            }

            if (!sync) {
                return;
            }

            while (exitedThreads < 2) {
                try {
                    Log.d(TAG,"start wait");
                    AudioDecoder.this.wait();
                    Log.d(TAG,"end wait");
                } catch (InterruptedException e2) {
                    Log.e(TAG, "destroy wait timeout");
                }
            }
        }
    }

    @Override
    public void stop() {
        // Blocks until both worker threads have exited and resources are released.
        shutdown(true);
    }

    @Override
    public void enqueueFrame(byte[] data, boolean configFlag) {
        AudioFrame frame = new AudioFrame(data, configFlag);
        synchronized (frameQueue) {
            frameQueue.add(frame);
            frameQueue.notifyAll();
            if (frameQueue.size() >= 3) {
                Log.w(TAG, "mAudioFrameList has " + frameQueue.size() + " pending frames");
                // 防止队列中积累太多数据
                // 舍弃一部分帧

                boolean found = true;
                int removeCount = 0;
                while (frameQueue.size() >= 3 && found) {
                    found = false;
                    for (int i = 0; i < frameQueue.size(); ) {
                        if (frameQueue.get(i).configFlag) {
                            // 跳过codec config
                            i++;
                            continue;
                        }
                        // 移除编码帧
                        frameQueue.remove(i);
                        removeCount++;
                        found = true;
                        break;
                    }
                }
                Log.w(TAG, "dropped " + removeCount + " stale audio frames");
            }
        }
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void start() {
        // Creates the track with the minimum buffer size and starts playback, then creates and
        // starts the decoder and caches buffer arrays below Lollipop. started is set before either
        // thread runs, and the output thread is started before the decode thread. A second call
        // throws IllegalStateException.
        synchronized (AudioDecoder.this) {
            if (started) {
                throw new IllegalStateException("call start multiple times");
            }

            if (audioTrack == null) {
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
                Log.i(TAG, "minBufferSize=" + minBufferSize);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        pcmEncoding, minBufferSize,
                        AudioTrack.MODE_STREAM);
            }

            audioTrack.play();
            if (decoder == null) {
                createAndConfigureDecoder();
            }
            decoder.start();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = decoder.getInputBuffers();
                outputBuffers = decoder.getOutputBuffers();
            }

            started = true;

        /* 播放线程 begin */
            outputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runOutputLoop();
                }
            });

            outputThread.start();
        /* 播放线程 end */

        /* 解码线程 begin */
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runDecodeLoop();
                }
            });

            decodeThread.start();
        /* 解码线程 end */
        }
    }

    /**
     * Holds one encoded frame. timestampMs is captured when the frame is constructed, that is at
     * enqueue time, and later becomes the presentation time.
     */
    static class AudioFrame {
        public byte[] data;
        public boolean configFlag;
        public long timestampMs;

        public AudioFrame(byte[] data, boolean configFlag) {
            this.data = data;
            this.configFlag = configFlag;
            timestampMs = System.currentTimeMillis();
        }
    }
}
