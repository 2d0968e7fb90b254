/*
 * Captures PCM from a supplied AudioRecord, encodes it as mono AAC-LC at 44100 Hz and 128000 bps,
 * and passes each encoded buffer with its MediaCodec flags to a listener. After start, a record
 * thread feeds raw audio into the encoder's input buffers, while an encode thread drains output
 * buffers to the listener. On stop, the record thread releases the AudioRecord and counts itself
 * out in exitedThreads. The encode thread waits for that, then releases the encoder and counts
 * itself out, and stop(true) waits until both have done so.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioEncoder {
    private final static String TAG = "AudioEncoder";

    /**
     * Called on the encode thread with a fresh copy of each encoded buffer and its flags, which
     * include BUFFER_FLAG_CODEC_CONFIG for codec setup data.
     */
    public interface AudioFrameListener {
        public void onAudioFrame(byte[] data, int flags);
    }

    // 输出格式配置 params
    private int bitrate = 128000;
    private int sampleRate = 44100;
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private AudioRecord audioRecord;
    private MediaCodec encoder;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * A cap of 3544 input bytes keeps each gain-path read within these 1772 samples.
     */
    private short[] pcmBuffer = new short[1772]; // 1772 * 2 = 3544

    private AudioFrameListener listener;
    private Thread recordThread;
    private Thread encodeThread;
    /**
     * Volatile because both thread loops read it without holding the lock.
     */
    private volatile boolean stopped = false;
    /**
     * The record thread adds 1 first. The encode thread waits for that, releases the encoder and
     * adds the second 1.
     */
    private int exitedThreads = 0;
    /**
     * feedRawAudio copies this field and gain into locals once per call, so one buffer is
     * processed with a single setting.
     */
    private boolean applyGain = false;
    private float gain = 1.0f;

    /**
     * A null AudioRecord throws IllegalArgumentException. A null listener is accepted, and encoded
     * frames are then dropped with a warning.
     */
    public AudioEncoder(Context ctx, AudioRecord audioRecord, AudioFrameListener frameListener) {
        if (audioRecord == null) {
            throw new IllegalArgumentException("audioRecord is null");
        }

        this.audioRecord = audioRecord;
        this.listener = frameListener;
    }

    /**
     * Drains encoder output until stopped. It then waits for the record thread, so the encoder is
     * released only after input feeding has ended, and counts itself as the second exit.
     */
    private void encodeThreadLoop() {
        while (!stopped) {
            boolean ok = readEncodedFrame();
            if (!ok) {
                Log.e(TAG, "error in read encoded audio data frame");
                // Uses the non-waiting stop because this thread must leave its loop to be counted.
                stop(false);
            }
        }

        Log.i(TAG, "start waiting for AudioRecord read thread to exit");
        synchronized (AudioEncoder.this) {
            while (exitedThreads == 0) {
                try {
                    AudioEncoder.this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        Log.i(TAG, "end waiting for AudioRecord read thread to exit");
        Log.i(TAG, "encodeThreadLoop start exits");
        releaseResources(2);
        Log.i(TAG, "release resources");
        synchronized (AudioEncoder.this) {
            exitedThreads++;
            AudioEncoder.this.notifyAll();
        }
        Log.i(TAG, "encodeThreadLoop end exits");
    }

    /**
     * Bit 1 releases the AudioRecord and bit 2 the encoder, so 3 would release both. Exceptions
     * from the record calls are ignored, but exceptions from the encoder calls propagate.
     */
    private void releaseResources(int mask) {
        if ((mask & 1) != 0) {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }

                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }

                audioRecord = null;
            }
        }

        if ((mask & 2) != 0) {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * Failures in creating or configuring the codec are logged and rethrown as RuntimeException
     * out of start.
     */
    private void createEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);

        // mEncoder by mime type
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
            Log.e(TAG, "failed to create audio encoder:" + e.toString());
            throw new RuntimeException("failed to create audio encoder, caused by:" + e.toString());
        }
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(TAG, "failed to config audio encoder:" + e.toString());
            throw new RuntimeException("failed to config audio encoder, caused by:" + e.toString());
        }
    }

    /**
     * Get encoded audio data from MediaCodec encoder
     *
     * @return succeeded or not.
     */
    private boolean readEncodedFrame() {
        Log.i(TAG, "start read encoded audio frame");
        // The timeout is 2000000 µs, that is 2 s. The encode thread may therefore need up to that
        // long to notice stopped.
        int outputBufferIdx = encoder.dequeueOutputBuffer(bufferInfo, 2000000);
        // Every negative result, including format or buffer change codes, is treated as nothing
        // available and retried.
        if (outputBufferIdx < 0) {
            // 跳过重试
            Log.i(TAG, "no encoded audio frame available");
            return true;
        }

        Log.i(TAG, "end read encoded audio frame");
        ByteBuffer outputBuffer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputBuffer = encoder.getOutputBuffer(outputBufferIdx);
        } else {
            outputBuffer = encoder.getOutputBuffers()[outputBufferIdx];
        }

        if (outputBuffer != null) {
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            // Copies into a new array, so the listener keeps valid data after the codec buffer is
            // released.
            byte[] data = new byte[bufferInfo.size];
            outputBuffer.get(data, 0, data.length);
            Log.i(TAG, ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? "codec config frame size=" : "audio frame size=") + bufferInfo.size);
            outputBuffer.position(bufferInfo.offset);
            if (listener != null) {
                listener.onAudioFrame(data, bufferInfo.flags);
            } else {
                Log.w(TAG, "no audio frame listener, drop audio frame");
            }
        } else {
            Log.e(TAG, "readEncodedAudioData output is null");
        }

        // 一定要记得 releaseOutputBuffer!!!!!!!
        encoder.releaseOutputBuffer(outputBufferIdx, false);
        return true;
    }

    /**
     * Fed audio data into MediaCodec Encoder.
     * returns false if error happens.
     */
    private boolean feedRawAudio() {
        ByteBuffer inputBuffer = null;
        int bytesRead = -1;
        int inputBufferIdx = encoder.dequeueInputBuffer(-1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = encoder.getInputBuffer(inputBufferIdx);
        }

        final boolean localApplyGain = applyGain;
        final float localGain = gain;
        if (inputBuffer != null) {
            inputBuffer.clear();
            int max = inputBuffer.capacity();
            // Example: a capacity of 8192 is cut to 3544 bytes, so at most 1772 samples are read.
            if (max > 3544) {
                max = 3544;
            }

            Log.i(TAG, "start read AudioRecord");
            if (localApplyGain) {
                // 短整型有符号，放大的时候 **可能** 改变符号位。
                int readShort = audioRecord.read(pcmBuffer, 0, max/2);
                // 当且仅当所有数据都处理完成后再改变buffer位置
                ByteBuffer arr = inputBuffer.order(ByteOrder.nativeOrder());
                for (int x = 0; x < readShort; x++) {
                    int unsigned = pcmBuffer[x] & 0xFFFF;
                    int pcm = (int) (unsigned * localGain);
                    // 输出只取低两字节
                    short s = (short) (pcm & 0xFFFF);
                    arr.putShort(s);
                }
                arr.position(0);
                // Converts samples into bytes. For example, 1772 samples give 3544 bytes.
                bytesRead = readShort * 2;
            } else {
                // Reads straight into the codec buffer, up to max bytes. A negative return is an
                // error code.
                bytesRead = audioRecord.read(inputBuffer, max);
            }

        } else {
            Log.e(TAG, "readRawAudioData input is null");
        }

        // A negative count makes recordThreadLoop call stop(false).
        if (bytesRead < 0) {
            Log.w(TAG, "failed to read audio buffer");
            return false;
        }

        Log.i(TAG, "read " + bytesRead + " bytes audio data");
        // feed to audio encoder
        encoder.queueInputBuffer(inputBufferIdx,
                0,
                bytesRead,
                System.currentTimeMillis() * 1000,
                0);

        return true;
    }

    /**
     * The thread loop for AudioRecord to capture voice
     */
    private void recordThreadLoop() {
        while (!stopped) {
            boolean ok = feedRawAudio();
            if (!ok) {
                Log.e(TAG, "error in read audio record");
                stop(false);
            }
        }
        Log.i(TAG, "threadLoop start exits");
        releaseResources(1);
        Log.i(TAG, "release resources");

        synchronized (AudioEncoder.this) {
            exitedThreads++;
            AudioEncoder.this.notifyAll();
        }

        Log.i(TAG, "threadLoop end exits");
    }

    /**
     * Only the first call has any effect. It sets stopped and stops the AudioRecord. With sync it
     * waits on this monitor until both threads have counted themselves out; wait releases the lock
     * so they can increment the counter.
     */
    public void stop(boolean sync) {
        synchronized (AudioEncoder.this) {
            if (stopped) {
                return;
            }

            stopped = true;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
            }

            if (!sync) {
                return;
            }

            while (exitedThreads < 2) {
                try {
                    AudioEncoder.this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Creates the encoder if needed, starts it and then recording. Each thread is created at most
     * once, because of the null checks.
     */
    public void start() {
        synchronized (AudioEncoder.this) {
            if (encoder == null) {
                createEncoder();
            }
            encoder.start();
            audioRecord.startRecording();

            // Called once per encoder: stop releases the AudioRecord, so AudioRecorder makes a new
            // encoder for each recording.
            if (recordThread == null) {
                recordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recordThreadLoop();
                    }
                });
                recordThread.start();
            }

            if (encodeThread == null) {
                encodeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        encodeThreadLoop();
                    }
                });
                encodeThread.start();
            }

        }
    }
}
