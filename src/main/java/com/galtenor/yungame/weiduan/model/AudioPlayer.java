/*
 * Plays one audio stream at a time from a URL with an IjkMediaPlayer set up to start quickly. Each
 * play call stops and frees the previous player before building a new one. release frees the
 * current player and ignores any exception from it. getPlayer returns null before the first play,
 * after release, and after a data source that could not be set.
 */
package com.galtenor.yungame.weiduan.model;

import android.media.AudioManager;
import android.util.Log;

import java.io.IOException;

import com.galtenor.yungame.weiduan.presenter.GamePresenter;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * @Description
 *  音频播放器.
 **/

public class AudioPlayer{
    private IjkMediaPlayer player;

    public AudioPlayer(GamePresenter presenter){
        player = null;
    }

    private void releasePlayer(IjkMediaPlayer p) {
        if (p == null) {
            return;
        }
        // Stop and release are tried in separate blocks so a throwing stop still lets release run.
        try {
            p.stop();
        } catch (Exception e) {
        }
        try {
            p.release();
        } catch (Exception e) {
        }
    }

    public void release(){
        releasePlayer(player);
        player = null;
    }

    public void play(String url){
        if(player != null){
            Log.i("lbclda:ijkAudPlay", "destroy old audio player");
            // Unlike releasePlayer, exceptions here are not caught, so a failing stop or release
            // ends play before a new player is built.
            player.stop();
            player.release();
            player = null;
        }
        player = new IjkMediaPlayer();
        // Small probing limits, zero analyze duration and no packet buffering cut the wait before
        // playback begins, and framedrop allows dropping frames when decoding falls behind.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        try {
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.w("lbclda:ijkAudPlay", "failed to set data source:" + e.toString());
            // Clearing the field makes getPlayer report null after a failed source, the same as
            // before any play call.
            player = null;
            return;
        }
        player.prepareAsync();
        player.start();
    }

    public IjkMediaPlayer getPlayer(){
        return player;
    }
}
