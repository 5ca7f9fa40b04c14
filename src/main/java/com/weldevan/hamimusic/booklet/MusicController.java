/*
 * Builds and drives a floating playback panel for the booklet's background music, bound to a
 * BookletMediaPlayer and a BookletMain. getControllerView on the shared instance creates the
 * panel's image buttons, seek bar and time labels, lays them out at density-scaled positions,
 * wires their listeners and starts a 250 ms polling loop on the BookletMain handler. The loop
 * moves the seek bar while playing and idles while paused. Once the player is in neither state, it
 * resets the bar and reports through the IListener given to setListener. Seek-bar position and
 * playback time convert both ways through the bar maximum of 1000.
 */
package com.weldevan.hamimusic.booklet;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldevan.hamimusic.R;

/**
 * 在看BGM时弹出的操作框
 * 
 */
public class MusicController {

    /**
     * Created lazily on the first getInstance call and shared after that; the view fields below
     * are replaced each time getControllerView runs.
     */
    private static MusicController controller;

    private MusicController() {
    }

    public static MusicController getInstance() {
        if (controller == null) {
            controller = new MusicController();
        }

        return controller;
    }

    private BookletMediaPlayer mPlayer;
    private ImageView mImgBackground; // 0背景
    private ImageView mImgPlay; // 1播放
    private ImageView mImgPause; // 2暂停
    private ImageView mImgStop; // 3停止
    private ImageView mImgNext; // 4快进
    private ImageView mImgPrev; // 5快退
    private SeekBar mSeekBar; // 6进度条
    private TextView mCurrent; // 7当前时长
    private TextView mTotal; // 8总时长

    /**
     * Supplies the handler that all runnables are posted on, and the width and height densities
     * used for sizing.
     */
    private BookletMain mContext;

    private IListener mListener; // 回调

    /**
     * 供给外面获取此view
     * 
     * @param context
     * @param player
     * @return
     */
    public FrameLayout getControllerView(BookletMain context, BookletMediaPlayer player, int left, int top) {
        mPlayer = player;
        mContext = context;
        FrameLayout frame = new FrameLayout(context);
        // Player and context are stored before this check, and a bare FrameLayout is returned if
        // either one is missing.
        if (mContext == null || mPlayer == null) {
            return frame;
        }

        // These calls must keep their order: the views must exist before layout and listeners, and
        // both switchPlayPauseState and the polling loop read mImgPlay, mImgPause and mSeekBar.
        genViews();
        addViews(frame, left, top);
        setViewsListener();
        switchPlayPauseState();
        updateMediaProcess();

        return frame;
    }

    /**
     * Reschedules itself every 250 ms while the player is playing or paused; in any other state it
     * stops, so the loop ends when playback ends. setProgress fires the seek bar's
     * onProgressChanged, which refreshes the current-time label.
     */
    Runnable updateMedia = new Runnable() {

        @Override
        public void run() {
            if (mPlayer.isPlaying()) { // 在播放中
                mSeekBar.setProgress(getMediaProgress()); // 设置进度
                mContext.mHandler.postDelayed(updateMedia, 250L);
            } else if (mPlayer.isPause()) { // 处于暂停状态
                // 不动
                mContext.mHandler.postDelayed(updateMedia, 250L);
            } else { // 播放结束了
                mSeekBar.setProgress(0);
                // 回调
                if (mListener != null) {
                    // The listener call goes through a new Handler on the current thread's Looper,
                    // so it runs after this run call has returned rather than inside it.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            mListener.onMusicStopped();
                        }
                    });
                }
            }
            // Runs in every branch, so the icons follow play and pause changes made outside the
            // panel too.
            switchPlayPauseState();
        }
    };

    Runnable updateCurrentTime = new Runnable() {

        @Override
        public void run() {
            // Reads the time back from the bar rather than from the player, so during a drag the
            // label shows the position being chosen.
            mCurrent.setText(getTimeString(getMediaTime()));
        }
    };

    private void updateMediaProcess() {
        // Removing the callback first keeps just one polling loop alive when getControllerView is
        // called again.
        mContext.mHandler.removeCallbacks(updateMedia);
        mContext.mHandler.post(updateMedia);
    }

    /**
     * 根据当前音频播放时间，返回进度条进度
     * 
     * @return
     */
    private int getMediaProgress() {
        int currentPosition = mPlayer.getMediaPlayer().getCurrentPosition();
        int duration = mPlayer.getMediaPlayer().getDuration();
        // This maps position onto the 0 to 1000 bar, multiplying in long before dividing, so
        // the product cannot overflow. For example, 30000 of 120000 ms gives 250.
        return (int) ((long) mSeekBar.getMax() * currentPosition / duration);
    }

    /**
     * 根据当前进度条进度，返回音频播放时间
     * 
     * @return
     */
    private int getMediaTime() {
        // The inverse of getMediaProgress: progress 250 of 1000 on a 120000 ms track gives 30000
        // ms. The long product avoids overflow, since progress times duration in int would
        // overflow on tracks longer than about 35 minutes.
        int progress = mSeekBar.getProgress();
        int duration = mPlayer.getMediaPlayer().getDuration();
        return (int) ((long) progress * duration / mSeekBar.getMax());
    }

    /**
     * 时间显示格式
     * 
     * @param time
     * @return
     */
    private String getTimeString(int time) {
        // Formats milliseconds as mm:ss with zero padding: 125000 gives 2 minutes and 5 seconds,
        // shown as "02:05". Minutes of 100 or more are printed in full.
        int minute = time / 1000 / 60;
        int seconds = time / 1000 % 60;

        String mins = "";
        String secs = "";
        if (minute < 10) {
            mins = "0" + minute;
        } else {
            mins += minute;
        }
        if (seconds < 10) {
            secs = "0" + seconds;
        } else {
            secs += seconds;
        }

        return mins + ":" + secs;
    }

    /**
     * 切换播放和暂停图标
     */
    private void switchPlayPauseState() {
        // Play and pause share one slot in addViews, so exactly one of them is shown.
        if (mPlayer.isPlaying()) {
            mImgPlay.setVisibility(View.GONE);
            mImgPause.setVisibility(View.VISIBLE);
        } else {
            mImgPlay.setVisibility(View.VISIBLE);
            mImgPause.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定元素和属性
     */
    private void genViews() {
        mImgBackground = new ImageView(mContext);
        mImgBackground.setBackgroundResource(R.drawable.ic_media_bg);
        mImgPlay = new ImageView(mContext);
        mImgPlay.setBackgroundResource(R.drawable.ic_media_play);
        mImgPause = new ImageView(mContext);
        mImgPause.setBackgroundResource(R.drawable.ic_media_pause);
        mImgStop = new ImageView(mContext);
        mImgStop.setBackgroundResource(R.drawable.ic_media_stop);
        mImgNext = new ImageView(mContext);
        mImgNext.setBackgroundResource(R.drawable.ic_media_ff);
        mImgPrev = new ImageView(mContext);
        mImgPrev.setBackgroundResource(R.drawable.ic_media_rew);
        mSeekBar = new SeekBar(mContext);
        // Both getMediaProgress and getMediaTime scale by this maximum of 1000.
        mSeekBar.setMax(1000);
        mCurrent = new TextView(mContext);
        mCurrent.setTextColor(Color.WHITE);
        mCurrent.setTextSize(10f);
        mTotal = new TextView(mContext);
        // The total-time label is set once here from the player's duration at build time.
        mTotal.setText(getTimeString(mPlayer.getMediaPlayer().getDuration()));
        mTotal.setTextColor(Color.WHITE);
        mTotal.setTextSize(10f);
    }

    /**
     * 将各元素添加到大view中
     * 
     * @param frame
     * @param left
     * @param top
     */
    private void addViews(FrameLayout frame, int left, int top) {
        // The padding places the panel at left, top inside the returned frame. Every size and
        // margin below is a design value scaled by getDipWidth or getDipHeight.
        frame.setPadding(left, top, 0, 0);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getDipWidth(297), getDipHeight(80));
        RelativeLayout relative = new RelativeLayout(mContext);
        frame.addView(relative, Const.PARAMS_WRAP_CONTENT);

        // 添加背景
        relative.addView(mImgBackground, params);
        // 添加prev图标
        RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(45), getDipHeight(45));
        paramsRelative.topMargin = getDipHeight(6);
        paramsRelative.leftMargin = getDipWidth(40);
        relative.addView(mImgPrev, paramsRelative);
        // 添加play图标
        paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(45), getDipHeight(45));
        paramsRelative.topMargin = getDipHeight(6);
        // Play and pause get identical margins so they overlap, and switchPlayPauseState hides one
        // of them.
        paramsRelative.leftMargin = getDipWidth(97);
        relative.addView(mImgPlay, paramsRelative);
        // 添加pause图标
        paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(45), getDipHeight(45));
        paramsRelative.topMargin = getDipHeight(6);
        paramsRelative.leftMargin = getDipWidth(97);
        relative.addView(mImgPause, paramsRelative);
        // 添加stop图标
        paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(45), getDipHeight(45));
        paramsRelative.topMargin = getDipHeight(6);
        paramsRelative.leftMargin = getDipWidth(154);
        relative.addView(mImgStop, paramsRelative);
        // 添加next图标
        paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(45), getDipHeight(45));
        paramsRelative.topMargin = getDipHeight(6);
        paramsRelative.leftMargin = getDipWidth(211);
        relative.addView(mImgNext, paramsRelative);
        // 添加进度条
        paramsRelative = new RelativeLayout.LayoutParams(getDipWidth(167), getDipHeight(20));
        paramsRelative.setMargins(getDipWidth(65), getDipHeight(50), 0, 0);
        relative.addView(mSeekBar, paramsRelative);
        // 添加当前进度时间
        paramsRelative = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRelative.setMargins(getDipWidth(26), getDipHeight(50), 0, 0);
        relative.addView(mCurrent, paramsRelative);
        // 添加总时长
        paramsRelative = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRelative.setMargins(getDipWidth(235), getDipHeight(50), 0, 0);
        relative.addView(mTotal, paramsRelative);
    }

    private int getDipWidth(int width) {
        // Truncates after scaling: 297 with a width density of 1.5 gives 445.
        return (int) (width * mContext.getWidthDensity());
    }

    private int getDipHeight(int height) {
        return (int) (height * mContext.getHeightDensity());
    }

    /**
     * 给元素添加监听事件
     */
    private void setViewsListener() {
        // 进度条监听事件
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Resumes playback whenever the player is paused, including a pause made before the
            // drag began, and then seeks to the time the bar now points at.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 先判断是否暂停了，并重新播放
                if (mPlayer.isPause()) {
                    try {
                        mPlayer.resume(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 跳到指定进度处
                mPlayer.getMediaPlayer().seekTo(getMediaTime());
            }

            // Pauses only if the player is playing, so a drag that starts while paused leaves the
            // player paused until release.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 先判断是否在播放
                if (mPlayer.isPlaying()) {
                    // 暂停
                    mPlayer.pause(mContext, true);
                    mContext.mHandler.post(updateCurrentTime);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for the polling loop's setProgress as well as for user drags, so the time
                // label stays in step with the bar.
                mContext.mHandler.post(updateCurrentTime);
            }
        });

        mImgPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Resumes from a pause; otherwise the player is asked to start its current
                    // track.
                    if (mPlayer.isPause()) {
                        mPlayer.resume(mContext);
                    } else {
                        mPlayer.playCurrMedia(mContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mImgPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause(mContext, true);
                }
            }
        });

        mImgStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop only reports to the listener; this class makes no stop call on the player
                // itself.
                if (mListener != null) {
                    mListener.onMusicStopped();
                }
            }
        });

        mImgNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaPlayer player = mPlayer.getMediaPlayer();
                // Skips ahead by a tenth of the track. Near the end it clamps to one second before
                // the end: on a 200000 ms track at 190000 ms, the step would reach 210000, so it
                // seeks to 199000.
                int duration = player.getDuration() / 10;
                if ((player.getCurrentPosition() + duration) <= player.getDuration()) {
                    player.seekTo(player.getCurrentPosition() + duration);
                } else {
                    player.seekTo(player.getDuration() - 1000);
                }
            }
        });

        mImgPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaPlayer player = mPlayer.getMediaPlayer();
                // Steps back by a tenth of the track and clamps at 0.
                int duration = player.getDuration() / 10;
                if ((player.getCurrentPosition() - duration) >= 0) {
                    player.seekTo(player.getCurrentPosition() - duration);
                } else {
                    player.seekTo(0);
                }
            }
        });
    }

    /**
     * 控制面板回调接口赋值
     * 
     * @param listener
     */
    public void setListener(IListener listener) {
        // Only one listener is kept. It is called both by the stop button and when polling finds
        // that playback has ended.
        mListener = listener;
    }
}
