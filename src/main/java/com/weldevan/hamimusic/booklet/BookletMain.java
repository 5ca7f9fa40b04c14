/*
 * Activity that hosts one booklet. onCreate records itself in the "LAST_ACTIVITY" preferences and
 * reads the file root and booklet id from the intent extras. It then sets Const.PATH, builds the
 * XmlParser and Booklet when the SD card check passes, and generates the index page. Further pages
 * are parsed on demand by addPage and cached in the Booklet. The back key runs a configurable
 * event or finishes. A phone-state receiver pauses and resumes the shared BookletMediaPlayer
 * around calls, and onDestroy stops the player, unregisters the receiver and clears the caches and
 * preferences.
 */
package com.weldevan.hamimusic.booklet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.weldevan.hamimusic.booklet.generator.EventsGenerator;
import com.weldevan.hamimusic.booklet.generator.PageGenerator;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.PageVo;

import java.util.HashMap;
import java.util.Map;

/**
 * 本类为绘本主界面，与绘本相关的全局变量请放置在这里
 */


public class BookletMain extends Activity {
    public static final String INTENT_FILEROOT = "file_root";
    public static final String INTENT_BOOKLET_ID = "booklet_id";

    private Booklet mBooklet;
    private XmlParser mParser;
    private String mBookletId;
    private GestureDetector mGesture;
    private String mKeyBackEventId;
    public Handler mHandler = new Handler();

    private float mHeightDensity;
    private float mWidthDensity;
    private float mDensity;

    public Map<String, Integer> mSwitchStates;
    /**
     * Static, so it is shared by every instance; onCreate nulls it so each launch gets a fresh
     * map, created lazily by getVisibilityListInstance.
     */
    private static Map<String, String> mVisibilityList;

    private Map<String, Object> mMediaComponents;
    PhoneStateReceiver mPhoneStateReceiver = new PhoneStateReceiver();

    public static Map<String,String> getVisibilityListInstance() {
        if (mVisibilityList == null) {
            mVisibilityList = new HashMap<String,String>();
        }
        return mVisibilityList;
    }

    public Map<String,Object> getMediaComponents() {
        if (mMediaComponents == null) {
            mMediaComponents = new HashMap<String, Object>();
        }
        return mMediaComponents;
    }

    public MusicController mMusicController;
    public EventVo mCurrMediaEvent;
    private Map<String,String> mAutoChangeViewPages;
    public String mSongId;

    /* 取得自動切換頁面 */
    public Map<String, String> getAutoChangeViewPages() {
        if (mAutoChangeViewPages == null) {
            mAutoChangeViewPages = new HashMap<String,String>();
        }
        return mAutoChangeViewPages;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores this activity's canonical class name under "activity"; onDestroy clears the same
        // preferences file, so the entry lasts only while this activity lives.
        SharedPreferences prefs = getSharedPreferences("LAST_ACTIVITY",MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("activity", this.getClass().getCanonicalName());
        ed.commit();

        Bundle bookletInfo = getIntent().getExtras();
        String fileroot = bookletInfo.getString(INTENT_FILEROOT);
        mBookletId = bookletInfo.getString(INTENT_BOOKLET_ID);
        // Both extras are required; returning right after finish skips parsing and receiver
        // registration. onDestroy wraps unregisterReceiver in try/catch, which absorbs the error
        // for a receiver that was never registered.
        if( fileroot==null || mBookletId==null ) { finish(); return; }
        // Set before the parser and page generator are built, so they run after the global path is
        // in place.
        Const.PATH = fileroot;
        mVisibilityList = null;

        // check for sdcard
        if (Utility.checkSDCard(this)) {
            // important member
            mParser = new XmlParser(mBookletId, this);
            // booklet information
            mBooklet = mParser.getBooklet();
            // A null booklet leaves mGesture null, and no page is generated; onTouchEvent then
            // falls back to the superclass.
            if (mBooklet != null) {
                // add gesture detector
                GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener();
                // SimpleOnGestureListener's default callbacks all return false, so this detector
                // reports touches as unconsumed until setGesture installs another.
                mGesture = new GestureDetector(this, simpleOnGestureListener);

                // enter page
                String filename = Const.INDEX_FILENAME;
                PageGenerator pageGenerator = new PageGenerator(this);
                pageGenerator.genPage(filename, true);
            }
        }

        // Registered whenever the extras are present, even if the SD card check or parsing failed,
        // so call-driven pause and resume still apply.
        registerReceiver(mPhoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    /**
     * Returns the cached page if one exists; otherwise it parses the page and caches it. It
     * returns null for a null id, a missing booklet, or a page the parser cannot supply. mParser
     * is set whenever mBooklet is, because the booklet comes from it.
     */
    public PageVo addPage(String pageId) {
        if(pageId != null && mBooklet != null) {
            if(mBooklet.getPage(pageId)!=null)
                return mBooklet.getPage(pageId);
            PageVo temp = mParser.getPage(pageId);
            if( temp != null && mBooklet.addPage(pageId, temp)) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // True means the key event is consumed; both back-key actions keep it true, so the
        // framework's own back handling never runs.
        boolean res = true;
        // 按下返回
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // consumed; handled on key up
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // An event id set through setKeyBackEventId replaces the default finish with that
            // event's processing.
            if (!Utility.isEmpty(mKeyBackEventId)) {
                EventsGenerator eventsProcess = new EventsGenerator(this);
                eventsProcess.genEvents(mKeyBackEventId);
            } else
                finish();
            // 按下返回END
        } else
            res = super.dispatchKeyEvent(event);

        return res;


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture != null ? mGesture.onTouchEvent(event) : super.onTouchEvent(event);

    }

    public void setGesture(GestureDetector mGesture) {
        this.mGesture = mGesture;
    }

    /* getter & setter */
    public GestureDetector getGesture() {
        return mGesture;
    }

    public String getBookletId() {
        return mBookletId;
    }

    public float getWidthDensity() {
        return mWidthDensity;
    }

    public float getHeightDensity() {
        return mHeightDensity;
    }

    public void setWidthDensity(float w) {
        mWidthDensity = w;
    }

    public void setHeightDensity(float h) {
        mHeightDensity = h;
    }

    public float getDensity() {
        return mDensity;
    }

    public void setDensity(float density) {
        mDensity = density;
    }

    public Booklet getBooklet() {
        return mBooklet;
    }

    public String getKeyBackEventId() {
        return mKeyBackEventId;
    }

    public void setKeyBackEventId(String keyBackEventId) {
        this.mKeyBackEventId = keyBackEventId;
    }


    @Override
    protected void onDestroy() {
        // Stop runs inside try so that release still runs if stopping throws.
        BookletMediaPlayer mediaPlayer = BookletMediaPlayer.getInstance();
        try {
            mediaPlayer.stop(this, true);
        } catch (Exception e ) { e.printStackTrace(); }
        mediaPlayer.release();

        try {
            unregisterReceiver(mPhoneStateReceiver);
        } catch ( Exception e ) { e.printStackTrace(); }

        // mBooklet is null when setup stopped early, so the clears are skipped.
        if (mBooklet != null) {
            mBooklet.getPages().clear();
            mBooklet.getEffectAnimations().clear();
            mBooklet.getFrameAnimations().clear();
        }
        SharedPreferences prefs = getSharedPreferences("LAST_ACTIVITY",MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Removes the "activity" entry written in onCreate.
        ed.clear();
        ed.commit();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Resumes the shared player whenever a result for request 111 arrives, whatever its
            // resultCode.
            case 111:
                try {
                    BookletMediaPlayer.getInstance().resume(this);
                } catch ( Exception e ) { e.printStackTrace(); }
                break;
            default:
                break;
        }
    }

    class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the current call state from TelephonyManager instead of from the intent
            // extras.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            BookletMediaPlayer mediaPlayer = BookletMediaPlayer.getInstance();
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only a paused player, so an idle broadcast while nothing is paused
                    // does nothing.
                    if (mediaPlayer.isPause()) {
                        try {
                            mediaPlayer.resume(BookletMain.this);
                        } catch ( Exception e ) { e.printStackTrace(); }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Pauses only while playing; a player that is already paused or stopped is
                    // left alone.
                    if ( mediaPlayer.isPlaying() ) {
                        mediaPlayer.pause(BookletMain.this, true);
                    }
                    break;
                default:
            }
        }
    }
}
