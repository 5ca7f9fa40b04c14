/*
 * Streams songs that are not on the sd card by downloading them and playing a growing part file
 * before the full file arrives. setSong either plays an existing full file or starts a
 * DownloadMediaEvent. That event's DownloadCallback.progress builds the player once 30 KB have
 * arrived and extends the part file near its end. result then switches to the full file and prunes
 * the song cache. mRunningEvents, keyed by event signature and locked on itself, keeps one tracked
 * download per song across buffer, setSong and the callbacks. mIsPrepared and mIsPartFileSet tell
 * progress and result which stage playback is in.
 */
package com.weldevan.hamimusic.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.player.base.SongPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HamiStreamingSongPlayer extends SongPlayer {

    /**
     * buffer stops once 14 network songs (MAX_BUFFER - 1) have been counted.
     */
    private static final int MAX_BUFFER = 15;

    /**
     * Signature to running download, so buffer and setSong never start a second download for a
     * signature already present. Entries leave only in setSong's cancel path or in result.
     */
    private Map<String, Event> mRunningEvents = new HashMap<String, Event>();
    /**
     * Set once progress starts playback from a part file, and cleared by setSong. reinitPlayer
     * then always resumes playback.
     */
    boolean mIsPartFileSet = false;
    /**
     * Compared with the temp file length divided by 1000, so playback waits for 30000 bytes.
     */
    private static final int INITIAL_KB_BUFFER = 30;


    public HamiStreamingSongPlayer(Context context) {
        super(context);
        // This listener only applies until initPlayer runs, because initPlayer installs its own
        // error listener on the same player.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mMediaCallback != null) {
                    mMediaCallback.onError();
                }

                return false;

            }
        });
    }

    /**
     * Walks the list circularly from start, visiting each entry at most once, and starts downloads
     * for missing network songs. For example, with 20 songs and start 18 it visits 18, 19, 0, 1
     * and so on, until 14 network songs are counted or all 20 are seen. An empty list skips the
     * loop, and start must be a valid index otherwise.
     */
    public void buffer(List<MediaBaseDBean> media, int start) {
        int count = 0;
        int bufferedCount = 0;
        int ptr = start;

        while (count < media.size()
                && bufferedCount < (MAX_BUFFER - 1)) {
            MediaBaseDBean song = media.get(ptr);
            // Sd card songs neither download nor count toward the buffer limit.
            if (!song.isSdcardSong()) {
                if (!song.isSongExists()) {
                    DownloadMediaEvent event = DownloadMediaEvent
                            .getInstance(song);
                    synchronized (mRunningEvents) {
                        if (!mRunningEvents.containsKey(event
                                .getSignature())) {
                            // Buffered downloads carry playImmediate false, so finishing one never
                            // starts playback by itself.
                            event.setCallback(new DownloadCallback(song, false));
                            EventManager.getInstance().execute(event);
                            mRunningEvents.put(event.getSignature(),
                                    event);
                        }
                    }
                }
                // Songs already downloaded still use up a buffer slot.
                bufferedCount++;
            }
            count++;
            ptr++;
            // Wraps the pointer back to index 0 after the last entry.
            ptr = ptr % media.size();
        }
    }

    public void setSong(final MediaBaseDBean song,
            final boolean playImmediate, int seekTo) {
        mIsPartFileSet = false;

        super.setSong(song, seekTo);

        // Sd card songs get nothing beyond super.setSong.
        if (!song.isSdcardSong()) {
            if (song.isSongExists()) {
                // initPlayer gets 0 here; seekTo only reaches super.setSong.
                initPlayer(song.getSongFile(), 0, playImmediate, song);

            } else {
                // A leftover part file belongs to an interrupted download. Its download is
                // cancelled and the file deleted, because progress only builds a player when no
                // part file exists.
                if (song.isPartSongExists()) {
                    EventManager.getInstance().cancel(
                            DownloadMediaEvent.getInstance(song)
                                    .getSignature());
                    synchronized (mRunningEvents) {
                        mRunningEvents.remove(DownloadMediaEvent
                                .getInstance(song).getSignature());
                    }
                    song.getPartSongFile().delete();
                }
                // Leaving this false sends the next progress call down the initial-buffer path.
                mIsPrepared = false;
                pause();

                synchronized (mRunningEvents) {
                    DownloadMediaEvent event = DownloadMediaEvent
                            .getInstance(song);
                    // If a download is already tracked, nothing is attached, so its existing
                    // callback drives playback. One started by buffer() carries playImmediate
                    // false.
                    if (!mRunningEvents.containsKey(event.getSignature())) {
                        event.addCallback(new DownloadCallback(song, playImmediate));
                        mRunningEvents.put(event.getSignature(),
                                event);
                        EventManager.getInstance().execute(event);
                    } else {
                        Log
                                .e("HamiStreaming",
                                        "no part file but there seems a download task running -> no action");
                    }
                }
            }
        }
    }

    /**
     * Reuses the one player: pause and reset clear the previous source before the new file is set.
     * The instance parameters are captured now, and when preparing finishes they choose between
     * the "rbt" and the radio GlobalEvent for play, with seekTo as the start position.
     */
    private void initPlayer(File songFile, final int seekTo,
            final boolean playImmediate, final MediaBaseDBean song) {
        pause();

        reset();
        MediaController mediaController = MediaController.getInstance();
        final InstanceParameters instanceParameters = mediaController
                .getCurrInstanceParameters();
        try {
            mIsPrepared = false;
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mIsPrepared = true;
                    if (playImmediate) {
                        if (instanceParameters.mWhich.equals("rbt")) {
                            play(
                                    GlobalEvent
                                            .getInstance(GlobalEvent.TYPE.RBT_PLAYING),
                                    song, seekTo);

                        } else {
                            play(
                                    GlobalEvent
                                            .getInstance(GlobalEvent.TYPE.RADIO_PLAYING),
                                    song, seekTo);
                        }

                    }
                    if (mMediaCallback != null) {
                        mMediaCallback.onPrepared();
                    }
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    boolean isCompleted = false;

                    // Reaching the end while a part file exists means the download is still
                    // running. The player pauses and waits for progress() to append more data,
                    // or for result() to move it to the full file. Only when the part file is gone
                    // is the song complete.
                    File partFile = mCurrSong
                            .getPartSongFile();
                    if (partFile.exists()) {

                        mp.pause();
                    } else {
                        isCompleted = true;
                    }
                    if (isCompleted) {
                        if (mMediaCallback != null) {
                            mMediaCallback.onCompleted();
                        }
                    }
                }
            });
            // Replaces the constructor's listener without notifying mMediaCallback. Returning
            // false makes MediaPlayer call the completion listener instead.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what,
                        int extra) {

                    return false;
                }
            });

            FileInputStream fis = new FileInputStream(songFile);
            try {
                mPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // Synchronous, so on success the prepared listener has already run or will run
            // shortly, and on failure the catch blocks run.
            mPlayer.prepare();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Failure deletes the file, so a later setSong downloads it again.
            onError(songFile);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(songFile);
        } catch (IOException e) {
            e.printStackTrace();
            onError(songFile);
        }
    }

    /**
     * Reports onCompleted rather than onError after deleting the failed full or part file.
     */
    void onError(File file) {
        file.delete();
        if (mMediaCallback != null) {
            mMediaCallback.onCompleted();
        }
    }

    /**
     * Rebuilds the player on a file that has grown or changed, keeping the current position. Each
     * query is guarded because the player may be in a state where it throws, and then the
     * fallbacks are not playing and position 0. If mPlayer is null, nothing happens.
     */
    private void reinitPlayer(File file, MediaBaseDBean song) {
        if (mPlayer != null) {
            boolean wasPlaying = false;
            int curPosition = 0;

            try {
                wasPlaying = isPlaying();
            } catch (Exception e) {
            }
            try {
                curPosition = mPlayer.getCurrentPosition();
            } catch (Exception e) {
            }

            // The completion listener pauses at the end of a part file, so isPlaying reads false
            // there. Forcing true resumes playback after the extension.
            if (mIsPartFileSet) {
                wasPlaying = true;
            }

            initPlayer(file, curPosition, wasPlaying, song);
        }

    }


    /**
     * Caps the cache directory at 15 files, deleting the oldest by last-modified time first and
     * skipping the current song's file. For example, with 18 files where the current song is the
     * oldest, index 0 is skipped and indices 1, 2 and 3 are deleted, leaving 15.
     */
    private void checkSongCount(File dir) {
        List<File> files = Arrays.asList(dir.listFiles());
        if (files.size() > 15) {
            Collections.sort(files, new FileComparator());
            int size = files.size();
            int i = 0;
            while (size > 15) {
                File songFile = files.get(i);

                if (songFile.getAbsolutePath().equals(
                        mCurrSong.getSongFile()
                                .getAbsolutePath())) {
                    i++;
                    continue;
                }
                songFile.delete();
                i++;
                size--;
            }
        }
    }


    /**
     * One per download. It carries the song being fetched and whether finishing it should start
     * playback.
     */
    class DownloadCallback implements IEventCallback {
        MediaBaseDBean mMedium;
        boolean mIsPlayImmediate = false;

        public DownloadCallback(MediaBaseDBean medium,
                boolean isPlayImmediate) {
            mMedium = medium;
            mIsPlayImmediate = isPlayImmediate;
        }

        @Override
        public void result(Event event, Object result) {
            // Other result types return without removing the entry from mRunningEvents.
            if (result instanceof ConnectionBean) {
                ConnectionBean connectionBean = (ConnectionBean) result;
                // Only code 0 takes the path that swaps files and prunes the cache.
                if (connectionBean.getResultCode() == 0) {
                    if (mCurrSong.equals(mMedium)) {
                        // Switches to the full file while playing, not yet prepared, or stopped by
                        // the completion listener at the part file's end (within 1000 ms, as in
                        // progress()). A player paused earlier stays on the part file until setSong
                        // builds it anew.
                        if (isPlaying() || !mIsPrepared
                                || (mPlayer.getDuration() - mPlayer.getCurrentPosition()) <= 1000) {
                            // A song that arrived whole before playback began from its part file
                            // starts now, as asked; otherwise the player moves to the full file.
                            if (!mIsPrepared && !mIsPartFileSet) {
                                initPlayer(mMedium.getSongFile(), 0, mIsPlayImmediate, mMedium);
                            } else {
                                reinitPlayer(mMedium.getSongFile(), mMedium);
                            }
                        }
                        // Once the part file is gone, the completion listener treats reaching the
                        // end as real completion.
                        mMedium.getPartSongFile().delete();
                    }
                    // Pruning runs after every successful download, including buffered songs that
                    // are not current.
                    checkSongCount(new File(HamiMusic.getRcSongPath()));
                } else {
                    // A non-zero code reports completion even when the song is not the current
                    // one.
                    if (mMediaCallback != null) {
                        mMediaCallback.onCompleted();
                    }
                }
                synchronized (mRunningEvents) {
                    // Removing the entry lets buffer or setSong start this song's download again.
                    mRunningEvents.remove(DownloadMediaEvent
                            .getInstance(mMedium).getSignature());
                }
            }
        }

        @Override
        public synchronized void progress(Event event, int progress,
                String tmpPath) {
            if (mCurrSong.equals(mMedium)) {
                if (tmpPath != null) {
                    File partFile = mMedium.getPartSongFile();
                    if (!mIsPrepared) {
                        if (!partFile.exists()) {
                            File tmpFile = new File(tmpPath);
                            // For example, 29999 bytes gives 29 and waits, while 30000 gives 30.
                            // The temp data is then copied into a new part file and the player is
                            // built on it.
                            if ((tmpFile.length() / 1000) >= INITIAL_KB_BUFFER) {
                                try {
                                    partFile.createNewFile();

                                    Util.appendFile(tmpFile, partFile, 0L);
                                    mIsPartFileSet = true;
                                    initPlayer(partFile, 0, mIsPlayImmediate,
                                            mMedium);
                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        try {
                            // Once prepared, more downloaded data is added only when playback is
                            // within 1000 ms of the part file's end, and the player is then
                            // rebuilt at its position.
                            if ((mPlayer.getDuration() - mPlayer
                                    .getCurrentPosition()) <= 1000) {
                                File tmpFile = new File(tmpPath);
                                Util.appendFile(tmpFile, partFile, partFile
                                        .length());
                                reinitPlayer(partFile, mMedium);
                            }
                        } catch (Exception e) {
                            // player state errors are ignored
                        }

                    }
                }
            }
        }

    }

    /**
     * Sorts files oldest first by last-modified time, so checkSongCount deletes the oldest first.
     * Non-File arguments compare as equal.
     */
    class FileComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            if (!(object1 instanceof File) || !(object2 instanceof File)) {
                return 0;
            }

            File file1 = (File) object1;
            File file2 = (File) object2;
            if (file1.lastModified() < file2.lastModified()) {
                return -1;
            } else if (file1.lastModified() > file2.lastModified()) {
                return 1;
            }

            return 0;
        }

    }
}
