/*
 * Builds one shared now-playing screen for the "song" player instance. It inflates a layout,
 * points the buttons, flippers and seek bar at this class as their listener, and registers
 * EventManager callbacks for the playing, stopped, progress and prepared events. Those callbacks
 * repaint the cover, titles, lyrics, times and controls through a main-thread Handler. Progress
 * events also count played seconds and send a play log once per track, which is stored locally
 * when the send fails. An inner gesture layer turns taps into panel toggles, flings into previous
 * or next track, and a long press plus drag into volume changes.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.BatchLogEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.SendLogEvent;
import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongPlayingView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Passed as the first argument of SendLogEvent.getInstance when the play log for the current
     * song is sent.
     */
    public static final String GENERAL = "library";
    /**
     * Number of counted played seconds after which the play log is sent. It is compared for
     * equality, so the log goes out once per track, since the counter keeps rising past it until
     * the prepared event resets it.
     */
    public static final int GENERAL_LOG_TIME = 15;
    /**
     * Lazily created shared instance returned by getInstance; the constructor is private so no
     * other instance exists.
     */
    static SongPlayingView mSongPlayingView;

    /**
     * Bound to the looper of the thread that constructs the view; event and resource callbacks
     * post their view updates through it.
     */
    Handler mHandler = new Handler();

    RelativeLayout mToolLayout;
    ImageView mLyricsButton;
    ImageView mShareButton;
    ImageView mAdd2ListButton;
    ImageView mListButton;
    ImageView mInformationButton;

    GestureLayout mGestureLayout;
    RelativeLayout mLayout;
    ImageView mCoverImage;
    RelativeLayout mLyricsLayout;
    LyricsView mLyricsView;
    ImageView mLyricsBackButton;
    RelativeLayout mInfoLayout;
    ViewFlipper mInfoFlipper;
    TextView mSongName;
    TextView mSingerName;
    TextView mAlbumName;
    RelativeLayout mControlLayout;
    ImageView mPreviousButton;
    ImageView mPlayButton;
    ImageView mForwardButton;
    ViewFlipper mRandomModeFlipper;
    ImageView mRandomButton;
    ImageView mNonRandomButton;
    ViewFlipper mRepeatModeFlipper;
    ImageView mRepeatButton;
    ImageView mRepeatOneButton;
    ImageView mNonRepeatButton;
    TextView mCurrPositionText;
    SeekBar mSeek;
    TextView mDurationText;
    RelativeLayout mVolumeLayout;
    ImageView mVolumeUp;
    ImageView mVolumeBar;
    ImageView mVolumeDown;
    /**
     * True while the user drags the seek bar, so progress events stop moving the bar under the
     * finger; set in onStartTrackingTouch and cleared in onStopTrackingTouch.
     */
    boolean isSeeking = false;

    /**
     * Controller and parameters of the "song" instance; setRandom and setRepeat write their modes
     * straight into these shared parameters.
     */
    MediaController mMediaController = MediaController.getInstance();
    InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("song");

    /**
     * Milliseconds for the info and tool panel slides.
     */
    int ANIMATION_DURATION = 400;
    /**
     * Milliseconds for the lyrics and control slides; also bounds the redraw loop started when a
     * lyrics line is tapped.
     */
    int VIEWFLIPPING_DURATION = 500;

    private SongDBean mySong;
    /**
     * Sixteen volume bar images indexed directly by the music stream volume, which the drag
     * handler clamps to 0..15.
     */
    final int[] VOLUMEBARID = new int[]{
            R.drawable.bar_bg0,
            R.drawable.bar_bg1,
            R.drawable.bar_bg2,
            R.drawable.bar_bg3,
            R.drawable.bar_bg4,
            R.drawable.bar_bg5,
            R.drawable.bar_bg6,
            R.drawable.bar_bg7,
            R.drawable.bar_bg8,
            R.drawable.bar_bg9,
            R.drawable.bar_bg10,
            R.drawable.bar_bg11,
            R.drawable.bar_bg12,
            R.drawable.bar_bg13,
            R.drawable.bar_bg14,
            R.drawable.bar_bg15,
    };
    /**
     * Holds only the seconds-within-minute (0..59) of the last progress event; the counter below
     * advances only when the new value is exactly one more, e.g. 58 to 59 counts, while 59 to 0
     * gives -59 and does not.
     */
    private int lastTime;    // 记录前一个时间点
    private int progress;    // 记录总播放时间

    /**
     * True while the info and tool panels are shown; only togglePanel() flips it, after passing it
     * to togglePanel(boolean), so true means the next call hides them.
     */
    boolean mIsPanelOn = true;
    /**
     * Last value passed to toggleLyrics(boolean).
     */
    boolean mIsLyricsOn = false;
    /**
     * Flipped by toggleLyricsFullScreen as soon as the animation starts, and by the lyrics
     * animation listeners at their start or end.
     */
    boolean mIsLyricsFullScreen = false;

    /**
     * Private so that getInstance is the only way to build the view.
     */
    private SongPlayingView(Context context) {
        super(context);
        init();
    }

    /**
     * The context is only used on the first call; the view is built on the application context so
     * it keeps no activity alive, and later calls return the same view whatever context they pass.
     */
    public static SongPlayingView getInstance(Context context) {
        if (mSongPlayingView == null) {
            mSongPlayingView = new SongPlayingView(context.getApplicationContext());
        }
        return mSongPlayingView;
    }

    /**
     * Runs once per instance, so the four event listeners below are registered only once for the
     * singleton. The order matters: children must be found before listeners are set, and the
     * gesture layer must exist before it is added.
     */
    void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.now_playing,
                this, true);

        Log.e("@@@", "height pixels: " + HamiMusic.DISPLAY_METRICS.heightPixels + ", width pixels: "
                + HamiMusic.DISPLAY_METRICS.widthPixels);

        mLayout = (RelativeLayout) findViewById(R.id.now_playing_layout);
        mToolLayout = (RelativeLayout) findViewById(R.id.now_playing_tool_layout);
        mLyricsButton = (ImageView) findViewById(R.id.now_playing_tool_lyrics);
        mShareButton = (ImageView) findViewById(R.id.now_playing_tool_share);
        mAdd2ListButton = (ImageView) findViewById(R.id.now_playing_tool_add);
        mListButton = (ImageView) findViewById(R.id.now_playing_tool_list);
        mInformationButton = (ImageView) findViewById(R.id.now_playing_tool_info);
        mCoverImage = (ImageView) findViewById(R.id.now_playing_cover);
        mLyricsLayout = (RelativeLayout) findViewById(R.id.now_playing_lyrics_layout);
        mLyricsView = (LyricsView) findViewById(R.id.now_playing_lyrics);
        mLyricsBackButton = (ImageView) findViewById(R.id.now_playing_lyrics_back);
        mInfoLayout = (RelativeLayout) findViewById(R.id.now_playing_info_layout);
        mInfoFlipper = (ViewFlipper) findViewById(R.id.now_playing_info_flipper);
        mSongName = (TextView) findViewById(R.id.now_playing_info_song);
        mSingerName = (TextView) findViewById(R.id.now_playing_info_singer);
        mAlbumName = (TextView) findViewById(R.id.now_playing_info_album);
        mControlLayout = (RelativeLayout) findViewById(R.id.now_playing_control_layout);
        mPreviousButton = (ImageView) findViewById(R.id.now_playing_control_prv);
        mPlayButton = (ImageView) findViewById(R.id.now_playing_control_play);
        mForwardButton = (ImageView) findViewById(R.id.now_playing_control_fwd);
        mRandomModeFlipper = (ViewFlipper) findViewById(R.id.now_playing_control_random_flipper);
        mRandomButton = (ImageView) findViewById(R.id.now_playing_control_random);
        mNonRandomButton = (ImageView) findViewById(R.id.now_playing_control_nonrandom);
        mRepeatModeFlipper = (ViewFlipper) findViewById(R.id.now_playing_control_repeat_flipper);
        mRepeatButton = (ImageView) findViewById(R.id.now_playing_control_repeat);
        mRepeatOneButton = (ImageView) findViewById(R.id.now_playing_control_repeatone);
        mNonRepeatButton = (ImageView) findViewById(R.id.now_playing_control_nonrepeat);
        mCurrPositionText = (TextView) findViewById(R.id.now_playing_control_curr);
        mSeek = (SeekBar) findViewById(R.id.now_playing_control_progress);
        mDurationText = (TextView) findViewById(R.id.now_playing_control_total);
        mVolumeLayout = (RelativeLayout) findViewById(R.id.now_playing_volumn_layout);
        mVolumeUp = (ImageView) findViewById(R.id.now_playing_volumn_up);
        mVolumeBar = (ImageView) findViewById(R.id.now_playing_volumn_bar);
        mVolumeDown = (ImageView) findViewById(R.id.now_playing_volumn_down);

        // On pads the seek thumb is rescaled to 50 dp square, e.g. density 2.0 gives a 100 by 100
        // pixel bitmap, and the lyrics view gets larger sizes.
        if (HamiMusic.isPad()) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_b);

            Drawable thumb = new BitmapDrawable(Bitmap.createScaledBitmap(b,
                    (int) (50 * HamiMusic.DISPLAY_METRICS.density),
                    (int) (50 * HamiMusic.DISPLAY_METRICS.density), true));

            mSeek.setThumb(thumb);

            mLyricsView.setSize(40, 50, 45);
        }

        mLyricsButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mAdd2ListButton.setOnClickListener(this);
        mListButton.setOnClickListener(this);
        mInformationButton.setOnClickListener(this);
        mLyricsBackButton.setOnClickListener(this);
        mPreviousButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mRandomModeFlipper.setOnClickListener(this);
        mRepeatModeFlipper.setOnClickListener(this);
        mVolumeUp.setOnClickListener(this);
        mVolumeDown.setOnClickListener(this);
        mSeek.setOnSeekBarChangeListener(this);

        // The info flipper cycles its children every 3000 ms for as long as the view lives.
        mInfoFlipper.setFlipInterval(3000);
        mInfoFlipper.startFlipping();

        // The gesture layer is inserted at index 0 and fills the parent, so it is lowest in
        // drawing order and handles touches only where no sibling takes them first.
        mGestureLayout = new GestureLayout(getContext());

        mLayout.addView(mGestureLayout, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));

        // Tapping a lyrics line toggles full-screen lyrics, redrawing the lyrics layout while the animation runs
        mLyricsView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // For VIEWFLIPPING_DURATION ms (500) a background thread keeps requesting redraws
                // of the lyrics layout while the controls slide; postInvalidate is the call that
                // may be used off the UI thread.
                new Thread(new Runnable() {
                    long startTime = System.currentTimeMillis();

                    @Override
                    public void run() {
                        while ((System.currentTimeMillis() - startTime) <= VIEWFLIPPING_DURATION) {
                            SongPlayingView.this.mLyricsLayout.postInvalidate();
                        }
                    }
                }).start();
                // Starts the slide on the UI thread right after the redraw thread is launched, so
                // both cover the same 500 ms.
                toggleLyricsFullScreen();
            }
        });

        // Playing event: refresh everything on the main thread and start the bar at 0 for the new
        // track.
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PLAYING).getSignature(), new IEventCallback() {
                    @Override
                    public void result(Event event, Object result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateInfo();
                                mSeek.setProgress(0);
                            }
                        });
                    }

                    @Override
                    public void progress(Event event, int progress, String notes) {
                    }
                });

        // Stopped event: show the play icon; updateInfo sets the stop icon again when playing
        // resumes, so the button always mirrors the last event.
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED).getSignature(), new IEventCallback() {
                    @Override
                    public void result(Event event, Object result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                mPlayButton.setImageResource(R.drawable.b02_play);

                            }
                        });
                    }

                    @Override
                    public void progress(Event event, int progress, String notes) {
                    }
                });

        // Progress event: the event object carries the playback position in milliseconds as an
        // Integer; the log counting runs on the callback thread and the view update is posted.
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PROGRESS).getSignature(), new IEventCallback() {
                    @Override
                    public void result(Event event, Object result) {

                        // Without this bounds check a get on an empty list or a stale index would
                        // throw before the bar could be updated.
                        if ((mInstanceParameters.mCurrIndex >= 0) && // handle index -1
                                (mInstanceParameters.mCurrIndex < mInstanceParameters.mMediaList.size())) {
                            MediaBaseDBean medium = mInstanceParameters.mMediaList.get(mInstanceParameters.mCurrIndex);

                            if (event.getObject() instanceof Integer) {
                                // Converts milliseconds to seconds within the current minute, e.g.
                                // 75 300 ms gives 75 s and then 15.
                                int currTime = ((Integer) event.getObject()) / 1000 % 60;

                                if (currTime - lastTime == 1) {
                                    progress++;
                                }

                                lastTime = currTime;
                                // Only catalogue songs (SongDBean) are logged; local card songs
                                // never reach this branch.
                                if (progress == GENERAL_LOG_TIME && medium instanceof SongDBean) {
                                    try {
                                        new SongDBean(getContext());
                                    } catch (UnsupportedTypeException e) {
                                        e.printStackTrace();
                                    } catch (DatabaseUnavailableException e) {
                                        e.printStackTrace();
                                    }

                                    // The log carries the song and album ids of this track and the
                                    // current time in epoch milliseconds as a string.
                                    final SongDBean mySong = (SongDBean) medium;

                                    // put sendlog event to event manager
                                    SendLogEvent log = SendLogEvent.getInstance(
                                            GENERAL,
                                            HamiMusic.getAccount(getContext()),
                                            "",
                                            mySong.ALBUM_ID,
                                            mySong.SONG_ID,
                                            String.valueOf(new Date().getTime()),
                                            HamiMusic.getVersionCode());

                                    // A non-zero result code marks a failed send; the fields of
                                    // the failed event are then copied into a PlayLogDBean and
                                    // written to the database, with the account read again rather
                                    // than taken from the event.
                                    log.addCallback(new IEventCallback() {
                                        public void result(Event event, Object result) {
                                            // The result is treated as a ConnectionBean here.
                                            int res = ((ConnectionBean) result).getResultCode();

                                            if (res != 0) {
                                                SendLogEvent logEvent = (SendLogEvent) event;

                                                try {
                                                    PlayLogDBean log = new PlayLogDBean(getContext());

                                                    log.TYPE = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.TYPE);
                                                    log.CHANNEL_ID = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.CHANNEL_ID);
                                                    log.SONG_ID = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.SONG_ID);
                                                    log.ALBUM_ID = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.ALBUM_ID);
                                                    log.TIMESTAMP = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.TIMESTAMP);
                                                    log.ACCOUNT = HamiMusic.getAccount(getContext());
                                                    log.VERSION = (String) logEvent.getDataSource().get(ConnectionEvent.Parameter.SendLog.VERSION);

                                                    log.write(null);

                                                } catch (UnsupportedTypeException e) {
                                                    e.printStackTrace();

                                                } catch (DatabaseUnavailableException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        public void progress(Event event, int progress, String notes) {
                                        }
                                    });

                                    // Sends the log asynchronously; the callback above only
                                    // handles the failure case.
                                    EventManager.getInstance().execute(log);

                                    // The shared batch event holds the locally stored records as
                                    // sub-events, so an empty batch is not executed.
                                    BatchLogEvent batch = BatchLogEvent.getInstance(getContext());

                                    // if local log records did not send in the last try execute it again
                                    if (batch.getSubEvents().size() > 0) {
                                        EventManager.getInstance().execute(batch);
                                    }
                                }
                            }
                        }

                        // Posted so the bar and time text change on the main thread; any exception
                        // inside is printed and that one update is dropped.
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (!isSeeking) {
                                        // Falls back to position 0 when the event object is not an
                                        // Integer.
                                        int currentPosition = 0;

                                        if (event.getObject() instanceof Integer) {
                                            currentPosition = (Integer) event.getObject();
                                        }

                                        // Percentage of the track played, e.g. 90 000 ms of a 180
                                        // 000 ms track gives progress 50 on a 0..100 bar.
                                        mSeek.setProgress((int) (currentPosition * 100 / mInstanceParameters.mDuration));
                                        mCurrPositionText.setText(formatTime(currentPosition));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void progress(Event event, int progress, String notes) {
                    }
                });

        // Prepared event: a new track is ready, so the counting state is reset and the info and
        // total time are refreshed.
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PREPARED).getSignature(), new IEventCallback() {
                    @Override
                    public void result(Event event, Object result) {

                        // Reset directly on the callback thread, not posted, so the next progress
                        // event of the new track already counts from zero.
                        lastTime = 0;
                        progress = 0;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateInfo();

                                mDurationText.setText(formatTime(mInstanceParameters.mDuration));
                            }
                        });
                    }

                    @Override
                    public void progress(Event event, int progress, String notes) {
                    }
                });

        // Fills the screen at once when playback is already running at construction, since the
        // events that normally trigger updateInfo may have been delivered before these listeners
        // existed.
        if (mMediaController.isPlaying("song")) {
            updateInfo();

            mDurationText.setText(formatTime(mInstanceParameters.mDuration));
        }
    }

    /**
     * A view may have only one parent, so the shared instance must be detached before another
     * screen adds it.
     */
    public void removeFromParent() {
        ViewParent parent = getParent();

        if (parent != null) {
            ((ViewGroup) parent).removeView(SongPlayingView.this);
        }
    }

    /**
     * Refreshes the screen only when the controller's current instance is the song instance and
     * the index is below the list size. It then applies lyrics, sets which tools show, starts the
     * cover load, fills the texts, shows the stop icon and syncs both mode flippers.
     */
    public void updateInfo() {

        if (mMediaController.getCurrInstanceParameters() == mInstanceParameters
                && mInstanceParameters.mMediaList.size() > mInstanceParameters.mCurrIndex) {
            final MediaBaseDBean medium = mInstanceParameters.mMediaList.get(mInstanceParameters.mCurrIndex);

            if (medium instanceof SongDBean) {
                applyLyrics((SongDBean) medium);
            }

            // Lyrics, share and info tools show only for catalogue songs, because those actions
            // need the song's ids.
            if (medium instanceof SongDBean) {
                mLyricsButton.setVisibility(View.VISIBLE);
                mShareButton.setVisibility(View.VISIBLE);
                mInformationButton.setVisibility(View.VISIBLE);
            } else {
                mLyricsButton.setVisibility(View.GONE);
                mShareButton.setVisibility(View.GONE);
                mInformationButton.setVisibility(View.GONE);
            }

            if (medium instanceof SongDBean) {
                // The default placeholder is shown at once and replaced only if a non-null bitmap
                // arrives; the bitmap is set through the Handler.
                ResourceManager.getInstance().asyncLoad((SongDBean) medium, ResourceManager.TYPE_DEFAULT, new IResourceCallback() {
                    @Override
                    public void onLoading(IResourceBean resourceBean) {
                        mCoverImage.setImageResource(R.drawable.cover_320x320);
                    }

                    @Override
                    public void onLoaded(final Bitmap bitmap, IResourceBean resourceBean) {
                        if (bitmap != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCoverImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });
            } else if (medium instanceof SdcardSongDBean) {
                // Local card songs load their cover through a separate asyncLoad overload; both
                // the placeholder and the bitmap are posted here.
                SdcardSongDBean sdcardsong = (SdcardSongDBean) medium;

                ResourceManager.getInstance().asyncLoad(sdcardsong, new IResourceCallback() {
                    @Override
                    public void onLoading(IResourceBean resourceBean) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCoverImage.setImageResource(R.drawable.cover_320x320);
                            }
                        });
                    }

                    @Override
                    public void onLoaded(final Bitmap bitmap, IResourceBean resourceBean) {
                        if (bitmap != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCoverImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });
            } else {
                // Any other media type keeps the default placeholder cover.
                mCoverImage.setImageResource(R.drawable.cover_320x320);
            }

            if (medium instanceof SongDBean) {
                SongDBean song = (SongDBean) medium;

                mSongName.setText(song.SONG_NAME);
                mSingerName.setText(song.SINGER_NAME);
                mAlbumName.setText(song.ALBUM_NAME);
            } else if (medium instanceof SdcardSongDBean) {
                SdcardSongDBean song = (SdcardSongDBean) medium;

                mSongName.setText(song.SONG_NAME);
                mSingerName.setText(song.SINGER_NAME);
                mAlbumName.setText(song.ALBUM_NAME);
            } else {
                // Fixed fallback texts for media that is neither a catalogue nor a card song.
                mSongName.setText("未知的歌曲");
                mSingerName.setText("未知的歌手");
                mAlbumName.setText("未知的專輯");
            }

            // Shows the stop icon because a track is current whenever this branch runs; the
            // stopped event swaps it back.
            mPlayButton.setImageResource(R.drawable.b02_stop);

            // Writes the same values back into the parameters while moving the flippers to the
            // matching child, so the display follows the stored modes.
            setRandom(mInstanceParameters.mRandom);
            setRepeat(mInstanceParameters.mRepeatMode);
        }
    }

    /**
     * Runs on the main thread. It clears the lyrics, then reads them from the song's lyrics file
     * if it exists; otherwise it starts a download whose callback calls this method again, and
     * that second pass finds the file.
     */
    private void applyLyrics(final SongDBean song) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLyricsView.clear();

                if (song.getLyricsFile().exists()) {
                    try {
                        FileInputStream in = new FileInputStream(song.getLyricsFile());

                        // The stream is handed to the lyrics view, which does the reading.
                        mLyricsView.setLyrics(in);
                    } catch (FileNotFoundException e) {
                        mLyricsView.clear();

                        e.printStackTrace();
                    }
                } else {
                    song.downloadLyrics(new ApplyLyricsCallback(song));
                }
            }
        });
    }

    // for applyLyrics()
    class ApplyLyricsCallback implements IEventCallback {
        /**
         * The song the download was for; on success its lyrics are applied even if the current
         * track has changed since.
         */
        SongDBean mSongDBean;

        public ApplyLyricsCallback(SongDBean songDBean) {
            mSongDBean = songDBean;
        }

        /**
         * Retries applyLyrics only when the result is a ConnectionBean with code 0; other results
         * are ignored and the lyrics stay cleared.
         */
        @Override
        public void result(Event event, Object result) {
            if (result instanceof ConnectionBean) {
                ConnectionBean connectionBean = (ConnectionBean) result;
                int resultCode = connectionBean.getResultCode();

                if (resultCode == 0) {
                    applyLyrics(mSongDBean);
                }
            }
        }

        @Override
        public void progress(Event event, int progress, String notes) {
        }
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds, e.g. 125 000 gives 02:05 and 3 725
     * 000 gives 62:05, since minutes are not split into hours.
     */
    private String formatTime(long ms) {
        int min = (int) ((ms / 1000L) / 60L);
        int sec = (int) (ms / 1000L) % 60;
        StringBuilder builder = new StringBuilder();
        if (min < 10) {
            builder.append("0");
        }
        builder.append(min);
        builder.append(":");
        if (sec < 10) {
            builder.append("0");
        }
        builder.append(sec);

        return builder.toString();
    }

    /**
     * Toggles full-screen lyrics by sliding the control layout and play button down and out,
     * setting them GONE at the end, or sliding them up and in, setting them VISIBLE at the start.
     * The flag flips immediately, not when the animation ends.
     */
    private void toggleLyricsFullScreen() {

        if (mIsLyricsFullScreen) {
            mControlLayout.startAnimation(getSlideUpShowAnimation(mControlLayout, VIEWFLIPPING_DURATION));
            mPlayButton.startAnimation(getSlideUpShowAnimation(mPlayButton, VIEWFLIPPING_DURATION));

            mIsLyricsFullScreen = false;
        } else {
            mControlLayout.startAnimation(getSlideDownGoneAnimation(mControlLayout, VIEWFLIPPING_DURATION));
            mPlayButton.startAnimation(getSlideDownGoneAnimation(mPlayButton, VIEWFLIPPING_DURATION));

            mIsLyricsFullScreen = true;

        }

    }

    /**
     * Slides the lyrics layout off to the right, GONE at the end, or in from the right, VISIBLE at
     * the start, and records the requested state.
     */
    void toggleLyrics(boolean lyricsOn) {
        if (!lyricsOn) {
            mLyricsLayout.startAnimation(getSlideRightGoneAnimation(mLyricsLayout, VIEWFLIPPING_DURATION));

        } else {
            mLyricsLayout.startAnimation(getSlideLeftShowAnimation(mLyricsLayout, VIEWFLIPPING_DURATION));

        }

        mIsLyricsOn = lyricsOn;

    }

    /**
     * Closes the lyrics only if they are not already GONE; the panels are brought back only when
     * mIsPanelOn says they should be showing.
     */
    void forceCloseLyrics() {
        if (mLyricsLayout.getVisibility() != View.GONE) {
            toggleLyrics(false);

            if (mIsPanelOn) {
                togglePanel(false);
            }
        }
    }

    /**
     * Decides by the layout's visibility. Opening the lyrics hides the info and tool panels, while
     * closing them shows the panels again only if mIsPanelOn. Because a slide-out sets GONE only
     * when it ends, a second tap within 500 ms still counts the lyrics as showing. Leaving the
     * lyrics also ends full-screen mode so the controls return.
     */
    void toggleLyrics() {
        if (mLyricsLayout.getVisibility() == View.GONE) {
            toggleLyrics(true);
            togglePanel(true);
        } else {
            toggleLyrics(false);

            if (mIsPanelOn) {
                togglePanel(false);
            }
        }

        if (mIsLyricsFullScreen) {
            toggleLyricsFullScreen();
        }
    }

    /**
     * true hides the panels: info slides down by its own height and tool slides up by its own
     * height, each GONE at the end. false reverses both, making them VISIBLE at the start.
     */
    void togglePanel(boolean isPanelOn) {
        if (isPanelOn) {
            mInfoLayout.startAnimation(getSlideDownGoneAnimation(mInfoLayout, ANIMATION_DURATION));
            mToolLayout.startAnimation(getSlideUpGoneAnimation(mToolLayout, ANIMATION_DURATION));

        } else {
            mInfoLayout.startAnimation(getSlideUpShowAnimation(mInfoLayout, ANIMATION_DURATION));
            mToolLayout.startAnimation(getSlideDownShowAnimation(mToolLayout, ANIMATION_DURATION));
        }
    }

    /**
     * Passes the current flag before flipping it: with panels shown (true) a tap hides them and
     * stores false, and the next tap shows them again.
     */
    void togglePanel() {
        togglePanel(mIsPanelOn);

        mIsPanelOn = !mIsPanelOn;
    }

    /**
     * Fixed child indices tie this to the layout order: child 1 is shown for random play and child
     * 0 otherwise.
     */
    void setRandom(boolean isRandom) {
        mInstanceParameters.mRandom = isRandom;

        if (isRandom) {
            mRandomModeFlipper.setDisplayedChild(1);
        } else {
            mRandomModeFlipper.setDisplayedChild(0);
        }
    }

    /**
     * NONE shows child 2, ALL child 0 and ONE child 1; an unknown mode is still stored but leaves
     * the flipper as it is.
     */
    void setRepeat(int mode) {
        mInstanceParameters.mRepeatMode = mode;

        switch (mode) {
            case MediaController.REPEAT_MODE_NONE:
                mRepeatModeFlipper.setDisplayedChild(2);
                break;
            case MediaController.REPEAT_MODE_ALL:
                mRepeatModeFlipper.setDisplayedChild(0);
                break;

            case MediaController.REPEAT_MODE_ONE:
                mRepeatModeFlipper.setDisplayedChild(1);
                break;
        }
    }

    /**
     * Routes every registered click by view id; each case ends with a break, so only one action
     * runs per click.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.now_playing_tool_lyrics: {
                toggleLyrics();
            }
            break;
            case R.id.now_playing_tool_share: {
                // Guards against a missing parameter set, a negative index and an index past the
                // list end; only catalogue songs can be shared.
                if ((mInstanceParameters != null) && (mInstanceParameters.mCurrIndex >= 0)
                        && (mInstanceParameters.mMediaList.size() > mInstanceParameters.mCurrIndex)) {
                    final MediaBaseDBean medium = mInstanceParameters.mMediaList.get(mInstanceParameters.mCurrIndex);

                    if (medium instanceof SongDBean) {
                        SongDBean song = (SongDBean) medium;
                        // FLAG_ACTIVITY_NEW_TASK is required because the view's context is the
                        // application context, not an activity.
                        Intent shareIntent = new Intent(getContext(), MusicShare.class);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
                        bundle.putString("album_id", song.ALBUM_ID);
                        bundle.putString("share_id", song.SONG_ID);
                        // The share text is the singer name, a dash and the song name.
                        bundle.putString("share_content", song.SINGER_NAME + "-" + song.SONG_NAME);
                        shareIntent.putExtras(bundle);
                        getContext().startActivity(shareIntent);
                    }
                }

            }
            break;
            case R.id.now_playing_tool_add: {
                Intent intent = new Intent(getContext(), Add2List.class);
                Bundle b = new Bundle();

                // Uses the controller's current instance, which may not be the song instance; a
                // negative index leaves the switch via break without starting anything.
                InstanceParameters param = MediaController.getInstance().getCurrInstanceParameters();
                if (param.mCurrIndex < 0) {
                    break;
                }
                // The current item is wrapped in a one-element list so Util can serialise it into
                // the "song" extra.
                List<MediaBaseDBean> song = new ArrayList<MediaBaseDBean>();
                song.add(param.mMediaList.get(param.mCurrIndex));

                b.putString("song", Util.genSongListByMediaBaseDBean(song));
                intent.putExtras(b);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            break;
            case R.id.now_playing_tool_list: {
                Intent intent = new Intent(getContext(), SonglistDetail.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle b = new Bundle();

                // Fixed title and list type that open the current play queue.
                b.putString("list_name", "現正播放清單");
                b.putInt("listtype", SonglistDetail.SONGLIST_CURRPLAY); //現正播放清單
                intent.putExtras(b);

                getContext().startActivity(intent);
            }
            break;
            case R.id.now_playing_tool_info: {
                if ((mInstanceParameters != null) && (mInstanceParameters.mCurrIndex >= 0)
                        && (mInstanceParameters.mMediaList.size() > mInstanceParameters.mCurrIndex)) {
                    final MediaBaseDBean medium = mInstanceParameters.mMediaList.get(mInstanceParameters.mCurrIndex);

                    if (medium instanceof SongDBean) {
                        Intent intent = new Intent(getContext(), AlbumDetail.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bundle b = new Bundle();

                        b.putString("album_id", ((SongDBean) medium).ALBUM_ID);
                        intent.putExtras(b);

                        getContext().startActivity(intent);
                    }
                }
            }
            break;
            case R.id.now_playing_lyrics_back: {
                toggleLyrics();
            }
            break;
            // Advances the flipper first, then sets the mode from whichever button is now
            // displayed, so the order of the children decides the cycle.
            case R.id.now_playing_control_random_flipper: {
                mRandomModeFlipper.showNext();

                View currView = mRandomModeFlipper.getCurrentView();

                if (currView == mRandomButton) {
                    setRandom(true);
                    Toast.makeText(getContext(), "隨機播放", Toast.LENGTH_SHORT).show();
                } else if (currView == mNonRandomButton) {
                    setRandom(false);
                    Toast.makeText(getContext(), "循序播放", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.now_playing_control_prv: {
                MediaController mediaController = MediaController.getInstance();

                mediaController.playPrev("song", null);
            }
            break;
            // Cycles the three repeat children; the displayed button chooses the mode and its
            // toast.
            case R.id.now_playing_control_repeat_flipper: {
                mRepeatModeFlipper.showNext();

                View currView = mRepeatModeFlipper.getCurrentView();

                if (currView == mRepeatButton) {
                    setRepeat(MediaController.REPEAT_MODE_ALL);
                    Toast.makeText(getContext(), "全部重覆播放", Toast.LENGTH_SHORT).show();

                } else if (currView == mRepeatOneButton) {
                    setRepeat(MediaController.REPEAT_MODE_ONE);
                    Toast.makeText(getContext(), "單曲重覆播放", Toast.LENGTH_SHORT).show();

                } else if (currView == mNonRepeatButton) {
                    setRepeat(MediaController.REPEAT_MODE_NONE);
                    Toast.makeText(getContext(), "不重覆播放", Toast.LENGTH_SHORT).show();

                }
            }
            break;
            case R.id.now_playing_control_fwd: {
                MediaController mediaController = MediaController.getInstance();

                mediaController.playNext("song", null);
            }
            break;
            // Only pauses or resumes; the icon is changed by the playing and stopped events, not
            // here.
            case R.id.now_playing_control_play: {
                MediaController mediaController = MediaController.getInstance();

                if (mediaController.isPlaying("song")) {
                    mediaController.pause();
                } else {
                    mediaController.resume("song");
                }
            }
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.now_playing_control_progress: {
            }
            break;
        }
    }

    /**
     * Stops progress events from moving the bar while the user drags it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.now_playing_control_progress: {
                isSeeking = true;
            }
            break;
        }
    }

    /**
     * Maps the bar fraction onto the song duration, e.g. 30 of a 100 maximum on a 240 000 ms track
     * seeks to 72 000 ms, then lets progress events update the bar again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.now_playing_control_progress: {
                MediaController mediaController = MediaController.getInstance();
                InstanceParameters instanceParameters = mediaController.getInstanceParameters("song");
                int position = (int) (((float) seekBar.getProgress() / (float) seekBar.getMax()) *
                        instanceParameters.mDuration);

                mediaController.seekTo("song", position);

                isSeeking = false;
            }
            break;
        }
    }

    class GestureLayout extends RelativeLayout implements GestureDetector.OnGestureListener {
        /**
         * Set by onLongPress and cleared on up or cancel; while set, vertical moves change the
         * volume and flings are ignored.
         */
        boolean mIsLongPress = false;
        GestureDetector mGesture = new GestureDetector(this);
        /**
         * Reference y for the volume drag; reset after each applied volume change, so the next
         * ratio is measured from the last step.
         */
        float mX;
        float mY;
        float mDownX;
        float mDownY;

        public GestureLayout(Context context) {
            super(context);
        }

        /****************************************
         * Touch Event Detector
         ****************************************/

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Children get the touch first; only when none consumes it does this layer feed the
            // gesture detector and run its own volume handling. It then returns true, so the rest
            // of the gesture keeps coming to this layer.
            boolean rv = super.dispatchTouchEvent(ev);

            if (!rv) {
                mGesture.onTouchEvent(ev);
                super.dispatchTouchEvent(ev);

                int action = ev.getAction();
                float y = ev.getY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownY = y;
                        mY = y;
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (mIsLongPress) {
                            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                            int currVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // Dragging upward gives a positive ratio, since y shrinks; e.g. a 160
                            // px drag up in an 800 px tall layer gives 0.2, above 1/15, so 15 *
                            // 0.2 = 3 steps and volume 7 becomes 10.
                            float ratio = (mY - y) / getHeight();

                            // move by at least one of the 15 volume steps
                            if (Math.abs(ratio) > 1f / 15) {
                                // The result is clamped to 0..15, the range of the 16 VOLUMEBARID
                                // images indexed on the next lines.
                                int actVolume = Math.min((int) (15 * ratio + currVolume), 15);

                                if (actVolume < 0) {
                                    actVolume = 0;
                                }

                                // Flag 0 asks for no system volume UI or sound; the on-screen bar
                                // image is the only feedback.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, actVolume, 0);
                                mVolumeBar.setImageResource(VOLUMEBARID[actVolume]);
                                if (actVolume < currVolume) {
                                    mVolumeUp.setImageResource(R.drawable.b_l01); //calm up volume ICON
                                    mVolumeDown.setImageResource(R.drawable.b_s02); //actvie down volume ICON
                                } else if (actVolume > currVolume) {
                                    mVolumeUp.setImageResource(R.drawable.b_l02); //active up volume ICON
                                    mVolumeDown.setImageResource(R.drawable.b_s01); //calm down volume ICON
                                } else {
                                    mVolumeUp.setImageResource(R.drawable.b_l01); //calm up volume ICON
                                    mVolumeDown.setImageResource(R.drawable.b_s01); //calm down volume ICON
                                }

                                // Updated only after a step is applied, so small moves add up
                                // until they pass one step.
                                mY = y;
                            }
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    // After a volume drag, one shared fade-out of 500 ms runs on all three volume
                    // views; the layout is set GONE when it ends. The long-press flag is cleared
                    // after any gesture.
                    case MotionEvent.ACTION_CANCEL: {
                        if (mIsLongPress) {
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                            alphaAnimation.setInterpolator(new AccelerateInterpolator());
                            alphaAnimation.setFillAfter(true);
                            alphaAnimation.setDuration(500);

                            mVolumeUp.startAnimation(alphaAnimation);
                            mVolumeBar.startAnimation(alphaAnimation);
                            mVolumeDown.startAnimation(alphaAnimation);

                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mVolumeLayout.setVisibility(View.GONE);
                                }
                            });
                        }

                        mIsLongPress = false;
                    }
                    break;
                }

                // Marks the event consumed so the parent stops looking for another handler.
                rv = true;
            }

            return rv;
        }

        // Touch Ended

    /****************************************
     * GestureDetector
     ****************************************/

        @Override
        public boolean onDown(MotionEvent e) {
            // The detector's return values are not read by dispatchTouchEvent, so returning false
            // here does not stop later callbacks.
            return false;
        }

        /**
         * A fling counts only outside volume mode, with a horizontal raw distance above 100 dp
         * (150 px at density 1.5) and a speed above 600 px/s. Right goes to the previous track and
         * left to the next; under repeat-one the mode is switched to repeat-all only for the
         * duration of the call and then restored.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			/* e1起點e2終點 */

            if (!mIsLongPress) {
                if (Math.abs(e1.getRawX() - e2.getRawX()) > (int) (100 * HamiMusic.DISPLAY_METRICS.density)) {
                    MediaController mediaController = MediaController.getInstance();
                    InstanceParameters instanceParameters = mediaController.getInstanceParameters("song");

                    if (velocityX > 600f) {
                        if (instanceParameters.mRepeatMode == MediaController.REPEAT_MODE_ONE) {
                            instanceParameters.mRepeatMode = MediaController.REPEAT_MODE_ALL;

                            mediaController.playPrev("song", null);

                            instanceParameters.mRepeatMode = MediaController.REPEAT_MODE_ONE;
                        } else {
                            mediaController.playPrev("song", null);
                        }
                    } else if (velocityX < -600f) {
                        if (instanceParameters.mRepeatMode == MediaController.REPEAT_MODE_ONE) {
                            instanceParameters.mRepeatMode = MediaController.REPEAT_MODE_ALL;

                            mediaController.playNext("song", null);

                            instanceParameters.mRepeatMode = MediaController.REPEAT_MODE_ONE;
                        } else {
                            mediaController.playNext("song", null);
                        }
                    }
                }
            }

            return true;
        }

        /**
         * Shows the volume layout above its siblings, restores full alpha and fades the three
         * views in over 500 ms. From then on, moves change the volume; the bar image itself is set
         * only at the first volume step.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            mVolumeLayout.setVisibility(View.VISIBLE);
            mVolumeLayout.bringToFront();
            mVolumeUp.setAlpha(255);
            mVolumeBar.setAlpha(255);
            mVolumeDown.setAlpha(255);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(500);

            mVolumeUp.startAnimation(alphaAnimation);
            mVolumeBar.startAnimation(alphaAnimation);
            mVolumeDown.startAnimation(alphaAnimation);

            mIsLongPress = true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * A single tap shows or hides the info and tool panels.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            togglePanel();
            return true;
        }

        // Gesture Detector Ended

    }

    /**
     * Slides the view down by its own height, e.g. a 120 px tall view moves 0 to 120. At the start
     * it sets the lyrics layout GONE and then VISIBLE again, and at the end it marks lyrics full
     * screen.
     */
    TranslateAnimation lyricsSlideDownGoneAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, view.getBottom() - view.getTop());
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mIsLyricsFullScreen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

                mLyricsLayout.setVisibility(GONE);
                mLyricsLayout.setVisibility(VISIBLE);
            }
        });

        return ta;
    }

    /**
     * Slides down by its own height and sets the view GONE at the end; without fillAfter the view
     * would snap back, so GONE is what keeps it hidden.
     */
    TranslateAnimation getSlideDownGoneAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, view.getBottom() - view.getTop());
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        return ta;
    }

    /**
     * Starts one own height above the final place and moves down into it; the view is made VISIBLE
     * at the start so it is drawn while it moves.
     */
    TranslateAnimation getSlideDownShowAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, view.getTop() - view.getBottom(), 0);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return ta;
    }

    /**
     * Slides up by its own height and sets the view GONE at the end.
     */
    TranslateAnimation getSlideUpGoneAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, view.getTop() - view.getBottom());
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        return ta;
    }

    /**
     * Rises from one own height below into place; at the end it sets the lyrics layout GONE and
     * then VISIBLE again, and clears the full-screen flag.
     */
    TranslateAnimation lyricsSlideUpShowAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, view.getBottom() - view.getTop(), 0);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLyricsLayout.setVisibility(GONE);
                mLyricsLayout.setVisibility(VISIBLE);

                mIsLyricsFullScreen = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        return ta;
    }

    /**
     * Rises from one own height below into place, and is VISIBLE from the start.
     */
    TranslateAnimation getSlideUpShowAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, view.getBottom() - view.getTop(), 0);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return ta;
    }

    /**
     * Starts offset right by the view's right edge in its parent, which is at least its width when
     * its left is not negative, and slides into place after becoming VISIBLE.
     */
    TranslateAnimation getSlideLeftShowAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(view.getRight(), 0, 0, 0);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return ta;
    }

    /**
     * Moves right by the view's right edge coordinate and sets the view GONE at the end.
     */
    TranslateAnimation getSlideRightGoneAnimation(final View view, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, view.getRight(), 0, 0);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        return ta;
    }



}
