/*
 * Captures microphone audio through an AudioEncoder and forwards each encoded frame to the
 * presenter's current stream session. setAudioRecordEnabled(true) asks for RECORD_AUDIO when it is
 * missing, then checks the permission again. It creates and starts the encoder only if the
 * permission is already granted; otherwise it sends one placeholder frame to the session instead.
 * Disabling stops the encoder and clears the field, through either setAudioRecordEnabled(false) or
 * disableAudioRecord. The encoder field doubles as the on/off state that the frame callback reads.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.galtenor.yungame.client.AudioEncoder;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;

/**
 * @Description
 * 语音录制器
 **/

public class AudioRecorder{
    private AudioEncoder encoder;
    private final GamePresenter presenter;
    // 用于监听编码回调,这里把数据发送到服务端
    private final AudioEncoder.AudioFrameListener encoderCallback = new AudioEncoder.AudioFrameListener(){
        @Override
        public void onAudioFrame(byte[] data, int flags) {
            // Frames that arrive after the encoder field has been cleared are dropped rather than
            // sent.
            if(encoder == null){
                Log.w("lbclda:AudioEncoder", "audio recording disabled, ignore");
                return;
            }
            if(presenter.getStreamController().getSession() != null){
                // The first argument is true when the frame carries codec configuration data
                // rather than encoded audio. Frames are dropped while no session exists.
                presenter.getStreamController().getSession().sendAudioRecordFrame((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, data);
            }
        }
    };

    public AudioRecorder(GamePresenter presenter){
        this.presenter = presenter;
    }

    private AudioRecord createAudioRecord() {
        int sample = 44100;
        // CHANNEL_IN_MONO 单声道
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int format = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer is five times the minimum AudioRecord reports for 44100 Hz mono 16-bit PCM,
        // which gives the reader more slack than the bare minimum.
        int bufferSizeInBytes = 5 * AudioRecord.getMinBufferSize(sample,
                channel, format);
        // MediaRecorder.AudioSource.DEFAULT 麦克风
        return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sample,
                channel, format, bufferSizeInBytes);
    }

    public void setAudioRecordEnabled(boolean enable){
        if (enable) {
            if (encoder == null) {
                // 开启。
                if (GlobalFlags.enabled) {
                    Log.i("lbclda:AudioEncoder", "start audio record");
                }

                // A permission request is made here only when the permission is missing.
                if(presenter.getActivity() != null && !PermissionUtils.hasPermission(presenter.getActivity(), Manifest.permission.RECORD_AUDIO)){
                    List<String> permission = new ArrayList<>();
                    permission.add(Manifest.permission.RECORD_AUDIO);
                    // The check below runs right after this request. If the grant is not in place
                    // by then, the placeholder branch runs and this call starts no recording.
                    PermissionUtils.requestPermissions(presenter.getActivity(), permission);
                }

                if(presenter.getActivity() != null && PermissionUtils.hasPermission(presenter.getActivity(), Manifest.permission.RECORD_AUDIO)){
                    Log.d("lbclda:AudioEncoder", "have record audio permission");
                    encoder = new AudioEncoder(presenter.getContext(), createAudioRecord(), encoderCallback);
                    encoder.start();
                }else{
                    Log.d("lbclda:AudioEncoder", "no record audio permission,send empty data");
                    if(presenter.getStreamController().getSession() != null){
                        // One non-config frame of eight zero bytes is sent, and only when a
                        // session exists.
                        presenter.getStreamController().getSession().sendAudioRecordFrame(false, new byte[8]);
                    }
                }
            }else{
                Log.w("lbclda:AudioEncoder", "enable audio record while already enabled");
            }
        } else {
            // 关闭。
            if(encoder!=null){
                encoder.stop(false);
                // Clearing the field makes the frame callback drop late frames and lets the next
                // enable create a fresh encoder.
                encoder = null;
                return;
            }
            Log.w("lbclda:AudioEncoder", "disable audio record while already disabled");
         }
    }

    /**
     * Same shutdown as setAudioRecordEnabled(false), but silent when recording is already off.
     */
    public void disableAudioRecord(){
        if(encoder!=null){
            encoder.stop(false);
            encoder = null;
        }
    }
}
