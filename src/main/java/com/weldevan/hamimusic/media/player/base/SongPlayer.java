/*
 * Wraps an Android MediaPlayer created in the constructor, and holds the current song and a resume
 * position. Each time playback starts, a background poller reads the position once a second and
 * broadcasts it through EventManager whenever it has changed. The public play overloads start the
 * player at a given or stored position, and only on success post the caller's event carrying the
 * song. pause, reset and release stop the poller. release also frees the player and sets it to
 * null, so after release every method that touches the player would dereference null.
 */
package com.weldevan.hamimusic.media.player.base;

import android.content.Context;
import android.media.MediaPlayer;

import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.Date;

/**
 * 歌曲播放器，对Android的MediaPlayer封装一层
 */
public class SongPlayer {

    protected MediaPlayer   mPlayer;
    protected boolean       mIsPrepared = false;
    protected Context       mContext;
    protected IMediaCallback mMediaCallback;

    protected MediaBaseDBean  mCurrSong;
    /**
     * Position in milliseconds. It is set by setSong and overwritten by the poller on every tick
     * while playing, so play(event, song) resumes from the last polled position.
     */
    protected int           mCurrProgress = 0;

    /**
     * Holds the one progress poller that may report; play() replaces it, and pause(), reset() and
     * release() stop it and clear it.
     */
    CheckProgressThread mLastThread;

    /**
     * Stops through a flag rather than interrupt(), so it checks the flag only at the top of the
     * loop and can outlive terminate() by up to one sleep of about a second.
     */
    class CheckProgressThread extends Thread{
        volatile boolean isInterrupted = false;
        /**
         * Starts at -1 so the first position read, which is 0 or more, always counts as a change
         * and is reported.
         */
        int mLastProgress = -1;
        String name = "default";

        public CheckProgressThread() {
            name = new Date().toLocaleString();
        }

        public void terminate() {
            this.isInterrupted = true;
        }

        @Override
        public void run() {
            super.run();

            // RBT歌曲不发送进度
            if(!(mCurrSong instanceof RBTDBean)) {
                while(!isInterrupted) {
                    try {
                        if(mPlayer != null) {
                            if (mPlayer.isPlaying()) {
                                mCurrProgress = mPlayer.getCurrentPosition();
                                // Reports only changed positions, so a position that stays the
                                // same between ticks, for example 5000 then 5000, sends one event
                                // rather than two.
                                if(mLastProgress != mCurrProgress) {
                                    mLastProgress = mCurrProgress;
                                    float progressRatio = (float) mLastProgress / mPlayer.getDuration();
                                    GlobalEvent.TYPE type = GlobalEvent.TYPE.GENERAL_PROGRESS;
                                    // Radio songs get RADIO_PROGRESS instead of GENERAL_PROGRESS,
                                    // so listeners can tell the two streams apart.
                                    if(mCurrSong instanceof RcSongDBean) type = GlobalEvent.TYPE.RADIO_PROGRESS;
                                    GlobalEvent event = GlobalEvent.getInstance(type);
                                    event.setObj(mCurrProgress);
                                    EventManager.getInstance().execute(event);
                                }
                            }
                        }
                    } catch (IllegalStateException e) {

                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public void setMediaCallback(IMediaCallback mediaCallback) {
        this.mMediaCallback = mediaCallback;
    }

    private SongPlayer() {}

    protected SongPlayer(Context context) {
        mContext = context;
        mPlayer = new MediaPlayer();
    }

    /**
     * Only records the song and position; nothing is loaded into the MediaPlayer, and it always
     * returns true.
     */
    public boolean setSong(MediaBaseDBean song, int progress) {
        mCurrSong = song;
        mCurrProgress = progress;
        return true;
    }

    /**
     * 向EventManager发出对应歌曲播放的Event。如果歌曲播放成功
     */
    public boolean play(GlobalEvent event, MediaBaseDBean song, int progress) {
        // The song goes only into the event; the player keeps playing whatever it already has
        // loaded.
        boolean isSuccess = play(progress);
        if(isSuccess && event != null) {
            event.setObj(song);
            EventManager.getInstance().execute(event);
        }
        return isSuccess;
    }

    public boolean play(GlobalEvent event, MediaBaseDBean song) {
        boolean isSuccess = play(mCurrProgress);
        if(isSuccess && event != null) {
            event.setObj(song);
            EventManager.getInstance().execute(event);
        }
        return isSuccess;
    }

    private boolean play(int progress) {
        boolean isSuccess = false;
        try {
            // Seeks after start, so progress 30000 makes playback continue from 30 s.
            mPlayer.start();
            seekTo(progress);
            // Stops the previous poller before starting a new one, so only one poller reports at a
            // time.
            if(mLastThread != null) mLastThread.terminate();
            mLastThread = null;
            mLastThread = new CheckProgressThread();
            mLastThread.start();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void pause(){
        // When the player is not playing, the poller is left running, but it reports nothing until
        // playback resumes.
        if(mPlayer.isPlaying()) {
            mPlayer.pause();
            if(mLastThread != null) mLastThread.terminate();
            mLastThread = null;
        }
    }

    public void reset() {
        mPlayer.reset();
        if(mLastThread != null) mLastThread.terminate();
        mLastThread = null;
    }

    public void release() {
        // Pauses first and stops the poller before releasing, because after release the poller's
        // calls on the player would fail.
        if(mPlayer.isPlaying()) mPlayer.pause();
        if(mLastThread != null) mLastThread.terminate();
        mLastThread = null;
        mPlayer.release();
        mPlayer = null;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(int progress) {
        mPlayer.seekTo(progress);
    }

    public void stop() {
        mPlayer.stop();
    }

}
