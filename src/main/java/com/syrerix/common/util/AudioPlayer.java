/*
 * Wraps one MediaPlayer that plays raw resources by id, with pause, resume, seek and volume
 * controls. play replaces the player on each call, and stop releases it and clears the reference.
 * The isPlaying flag reflects what play, pause, resume or stop last did rather than querying the
 * player.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioPlayer {


    private Context context;
    private MediaPlayer mediaPlayer;
    //是否正在播放
    private boolean isPlaying = false;

    public AudioPlayer(Context context) {
        super();
        this.context = context;
        mediaPlayer = new MediaPlayer();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
        }

    }

    public void play(int resId) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }else {
                mediaPlayer=new MediaPlayer();
            }

            // Whatever state the old player is in, it is released and a new one is built by
            // MediaPlayer.create. That call returns null if the resource can't be loaded, in which
            // case nothing starts and isPlaying keeps its previous value.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(context, resId);

            if (mediaPlayer != null) {
                mediaPlayer.start();
                isPlaying = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();

        }
        isPlaying = false;
        // A null reference tells play to build a new player and makes resume do nothing.
        mediaPlayer = null;

    }


}
