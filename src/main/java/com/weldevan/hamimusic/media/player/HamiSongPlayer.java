/*
 * Plays a song held as a local file through a fresh MediaPlayer built for each song. setSong hands
 * the song to the base player, then, for a non-DRM song whose file exists, initPlayer builds,
 * wires and synchronously prepares the player. Its listeners forward prepare, completion and error
 * events to mMediaCallback, and they set mIsPrepared, which is shared with the base class.
 */
package com.weldevan.hamimusic.media.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.media.player.base.SongPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HamiSongPlayer extends SongPlayer {

    public HamiSongPlayer(Context context) {
        super(context);
    }

    /**
     * Returns true only for a non-DRM song whose file exists and prepares. Otherwise no prepared
     * player is built, although super.setSong has already run.
     */
    @Override
    public boolean setSong(MediaBaseDBean song, int seekTo) {
        super.setSong(song, seekTo);
        boolean isSuccess = false;

        // DRM songs and missing files skip the player entirely, so the result stays false.
        if (!song.isDrm() && song.isSongExists()) {
            isSuccess = initPlayer(song.getSongFile());
        }

        return isSuccess;
    }


    /**
     * Releases any earlier player and builds a new one, so listeners attached for a previous song
     * cannot fire for this one. Returns whether the file was prepared.
     */
    private boolean initPlayer(File songFile) {
        if (mPlayer != null) {
            mPlayer.release();
        }

        mPlayer = new MediaPlayer();
        // Returning false lets MediaPlayer go on to call the completion listener after an error,
        // so a failure reaches the callback as onError and then onCompleted.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mMediaCallback != null) {
                    mMediaCallback.onError();
                }
                return false;
            }
        });
        try {
            // Cleared before wiring so the flag only turns true once this player reports prepared.
            mIsPrepared = false;
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mIsPrepared = true;
                    if (mMediaCallback != null) {
                        mMediaCallback.onPrepared();
                    }
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMediaCallback != null) {
                        mMediaCallback.onCompleted();
                    }
                }
            });

            FileInputStream fis = new FileInputStream(songFile);
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns,
            // so the stream is closed at once, even if the call throws.
            try {
                mPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepare() blocks until the file is ready, so true means the player can start.
            mPlayer.prepare();
            return true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {

            // Any of these failures leaves the new player unprepared and makes the method return
            // false.
            e.printStackTrace();
        }
        return false;
    }

}
