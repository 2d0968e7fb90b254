/*
 * Plays a video stream from a URL into the surface supplied by the presenter's host. It uses an
 * IjkMediaPlayer with hardware decoding and reduced buffering. Each play call discards the
 * previous player and builds a new one. release stops and frees it, ignoring exceptions. getPlayer
 * returns null before the first play, after release, and after a data source that could not be
 * set.
 */
package com.galtenor.yungame.weiduan.model;

import android.util.Log;

import java.io.IOException;

import com.galtenor.yungame.weiduan.presenter.GamePresenter;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * @Description
 *  视频播放器. 内部采用ijk开源实现
 **/

public class VideoPlayer{

    private IjkMediaPlayer player;
    private final GamePresenter presenter;

    public VideoPlayer(GamePresenter presenter){
        this.player = null;
        this.presenter = presenter;
    }

    private void releasePlayer(IjkMediaPlayer p) {
        if (p == null) {
            return;
        }
        // Separate try blocks so release still runs when stop throws.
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
            Log.i("lbclda:IjkVPlay", "destroy old player");
            // Exceptions here are not caught, unlike in releasePlayer, so a failing stop or
            // release ends play before the new player is built.
            player.stop();
            player.release();
            player = null;
        }
        // 启用硬解码
        player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // The three high-water marks are set to zero alongside the other low-delay options above.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        // Caps the buffer at 1024 * 1024 = 1,048,576 bytes, while min-frames and video-pictq-size
        // are both 60.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        // The surface is fetched from the host on each play call, so a surface replaced between
        // calls is used by the next play.
        player.setSurface(presenter.getHost().getViewSurface());
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            Log.w("lbclda:IjkVPlay", "failed to set data source:" + e.toString());
            // Clearing the field makes getPlayer report null after a failed source.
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
