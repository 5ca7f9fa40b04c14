/*
 * Saves playback state to SharedPreferences as one JSON string and rebuilds it later. This state
 * is the source, repeat and shuffle flags, the queue, the current and previous items, the index,
 * the duration and the progress. Items are kept as "idOrPath|typeTag" strings and resolved back
 * through DataManager's synchronous lookups. Both store and restore run on their own new threads,
 * lock on mMediaList and end by notifying DataManager that the current song list changed. Restore
 * reloads the snapshot only when the stored account matches the current one, then resumes and
 * pauses MediaController.
 */
package com.weldevan.hamimusic.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频实例的参数
 */
public class InstanceParameters {
    /**
     * Type tags are appended after a pipe to a song id or file path, so song id 123 is written as
     * "123|0" and a card file as "/music/a.mp3|1".
     */
    public static final String TYPE_SONG = "0";
    public static final String TYPE_SDCARD_SONG = "1";
    /**
     * SharedPreferences file name; PREF_JSON holds the snapshot and PREF_ACCOUNT the account that
     * wrote it.
     */
    public static final String PREF = "InstanceParameters";
    public static final String PREF_JSON = "json";
    public static final String PREF_ACCOUNT = "account";

    public String mWhich = "song";
    public int mRepeatMode = MediaController.REPEAT_MODE_NONE;
    public boolean mRandom = false;
    public List<MediaBaseDBean> mMediaList = new ArrayList<MediaBaseDBean>();
    /**
     * -1 means no position in mMediaList; restore overwrites it with the stored value and again
     * whenever the current item is found in the rebuilt list.
     */
    public int mCurrIndex = -1;
    public long mDuration = 0;
    public int mCurrProgress;
    public MediaBaseDBean mCurrMedium = null;
    public MediaBaseDBean mPrevMedium = null;
    public IMediaCallback mUserCallback; // 用户回调接口
    public boolean storeFlag = true;  // 存储标志

    /**
     * Private, so callers must use the constructor that sets mWhich.
     */
    private InstanceParameters(){

    }

    public InstanceParameters(String which){
        this.mWhich = which;
    }

    /**
     * 存储当前播放的实例参数
     *
     * @param context 上下文
     */
    public void store(final Context context) {
        // Work runs on a fresh thread and this method returns at once, so callers cannot tell when
        // the write has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking the list keeps a concurrent restore or other holder of this lock from
                // changing the queue while it is serialised.
                synchronized (mMediaList) {
                    try {
                        JSONObject jsonObj = new JSONObject();

                        jsonObj.put("mWhich", mWhich);
                        jsonObj.put("mRepeatMode", mRepeatMode);
                        jsonObj.put("mRandom", mRandom);
                        jsonObj.put("mCurrIndex", mCurrIndex);
                        jsonObj.put("mDuration", mDuration);
                        jsonObj.put("mCurrProgress", mCurrProgress);

                        // Only SongDBean and SdcardSongDBean are encoded; any other subclass
                        // leaves the key absent, and restore then keeps the field's existing
                        // value.
                        if (mCurrMedium != null) {
                            synchronized (mCurrMedium) {
                                if (mCurrMedium instanceof SongDBean) {
                                    jsonObj.put("mCurrMedium", ((SongDBean) mCurrMedium).SONG_ID + "|" + TYPE_SONG);
                                } else if (mCurrMedium instanceof SdcardSongDBean) {
                                    jsonObj.put("mCurrMedium", ((SdcardSongDBean) mCurrMedium).FULLPATH + "|" + TYPE_SDCARD_SONG);
                                }
                            }
                        }

                        if (mPrevMedium != null) {
                            synchronized (mPrevMedium) {
                                if (mPrevMedium instanceof SongDBean) {
                                    jsonObj.put("mPrevMedium", ((SongDBean) mPrevMedium).SONG_ID + "|" + TYPE_SONG);
                                } else if (mPrevMedium instanceof SdcardSongDBean) {
                                    jsonObj.put("mPrevMedium", ((SdcardSongDBean) mPrevMedium).FULLPATH + "|" + TYPE_SDCARD_SONG);
                                }
                            }
                        }

                        // The array is attached before being filled; this works because the object
                        // holds the same array and is only turned into text after the loop.
                        JSONArray jsonArr = new JSONArray();
                        jsonObj.put("mMediaList", jsonArr);
                        // Entries of other subclasses are skipped, so stored positions can differ
                        // from mMediaList positions.
                        for (int i = 0; i < mMediaList.size(); i++) {
                            MediaBaseDBean media = mMediaList.get(i);
                            if (media instanceof SongDBean) {
                                jsonArr.put(((SongDBean) media).SONG_ID + "|" + TYPE_SONG);
                            } else if (media instanceof SdcardSongDBean) {
                                jsonArr.put(((SdcardSongDBean) media).FULLPATH + "|" + TYPE_SDCARD_SONG);
                            }
                        }

                        // Both values are committed synchronously on this background thread; the
                        // account is saved so restore can reject a snapshot written under another
                        // login.
                        SharedPreferences setting = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                        setting.edit().putString(PREF_JSON, jsonObj.toString()).commit();
                        setting.edit().putString(PREF_ACCOUNT, HamiMusic.getAccount(context)).commit();
                        // Listeners are told after the write; on a JSON or memory error this call
                        // is skipped and only a stack trace is printed.
                        DataManager.getInstance().notifyCurrentSonglistChanged();

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 恢复上次的播放实例参数
     *
     * @param context 上下文
     */
    public void restore(final Context context) {
        // Also asynchronous; the list is cleared first, so after a mismatch or an empty snapshot
        // the queue stays empty rather than keeping old entries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mMediaList) {
                    mMediaList.clear();
                    SharedPreferences setting = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                    // With no stored account the string "trial" is compared, case-insensitively,
                    // against the current account.
                    String account = setting.getString(PREF_ACCOUNT, "trial");
                    if (account.equalsIgnoreCase(HamiMusic.getAccount(context))) {
                        String jsonString = setting.getString(PREF_JSON, "");

                        // An empty string covers both "never stored" and the value written by the
                        // account-mismatch branch below.
                        if (jsonString.length() > 0) {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                if (jsonObj.has("mWhich")) {
                                    mWhich = jsonObj.getString("mWhich");
                                }
                                if (jsonObj.has("mRepeatMode")) {
                                    mRepeatMode = jsonObj.getInt("mRepeatMode");
                                }
                                if (jsonObj.has("mRandom")) {
                                    mRandom = jsonObj.getBoolean("mRandom");
                                }
                                if (jsonObj.has("mCurrIndex")) {
                                    mCurrIndex = jsonObj.getInt("mCurrIndex");
                                }
                                if (jsonObj.has("mDuration")) {
                                    mDuration = jsonObj.getLong("mDuration");
                                }
                                if (jsonObj.has("mCurrProgress")) {
                                    mCurrProgress = jsonObj.getInt("mCurrProgress");
                                }

                                // Each scalar and media key is optional; missing keys leave the
                                // field's current value in place.
                                if (jsonObj.has("mPrevMedium")) {
                                    String value = jsonObj.getString("mPrevMedium");
                                    if (value.indexOf("|") != -1) {
                                        // split takes a regex, so the pipe is escaped; "123|0"
                                        // yields ["123", "0"].
                                        String[] valueArr = value.split("\\|");
                                        String idOrPath = valueArr[0];
                                        String classType = valueArr[1];

                                        if (classType.equals(TYPE_SONG)) {
                                            // The lookup result is assigned as returned, with no
                                            // metadata initialisation, unlike the current item.
                                            mPrevMedium =  DataManager.getInstance().getSongSync(idOrPath);
                                        } else if (classType.equals(TYPE_SDCARD_SONG)) {
                                            SdcardSongDBean media =  DataManager.getInstance().getSdcardSongSync(idOrPath);
                                            mPrevMedium = media;
                                        }
                                    }
                                }

                                // The current item is resolved before the list so the loop below
                                // can match it and fix mCurrIndex.
                                if (jsonObj.has("mCurrMedium")) {
                                    String value = jsonObj.getString("mCurrMedium");
                                    if (value.indexOf("|") != -1) {
                                        String[] valueArr = value.split("\\|");
                                        String idOrPath = valueArr[0];
                                        String classType = valueArr[1];

                                        if (classType.equals(TYPE_SONG)) {
                                            mCurrMedium = DataManager.getInstance().getSongSync(idOrPath);
                                        } else if (classType.equals(TYPE_SDCARD_SONG)) {
                                            SdcardSongDBean media =  DataManager.getInstance().getSdcardSongSync(idOrPath);
                                            if(media != null)
                                            {
                                                // Card files need their metadata loaded before
                                                // playback uses them; this is done only when the
                                                // lookup found the file.
                                                media.initAudioFileMetadata();
                                            }
                                            mCurrMedium = media;
                                        }
                                    }
                                }

                                // getJSONArray throws when "mMediaList" is absent, jumping to the
                                // catch with scalars already set and the list empty or partial.
                                JSONArray jsonArr = jsonObj.getJSONArray("mMediaList");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String value = jsonArr.getString(i);
                                    if (value.indexOf("|") != -1) {
                                        String[] valueArr = value.split("\\|");
                                        String idOrPath = valueArr[0];
                                        String classType = valueArr[1];

                                        if (classType.equals(TYPE_SONG)) {
                                            SongDBean media = DataManager.getInstance().getSongSync(idOrPath);
                                            // Entries whose lookup fails are dropped, which shifts
                                            // later positions.
                                            if (media != null) {
                                                mMediaList.add(media);
                                                // Recomputing the index corrects that shift: stored
                                                // [A,B,C] with current C at 2 and B missing gives
                                                // [A,C] and index 1. indexOf returns the first equal
                                                // entry.
                                                if (mCurrMedium != null && mCurrMedium.equals(media)) {
                                                    mCurrIndex = mMediaList.indexOf(media);
                                                }
                                            }
                                        } else if (classType.equals(TYPE_SDCARD_SONG)) {
                                            SdcardSongDBean media =  DataManager.getInstance().getSdcardSongSync(idOrPath);
                                            if(media != null)
                                            {
                                                media.initAudioFileMetadata();
                                                mMediaList.add(media);
                                                if(mCurrMedium != null && mCurrMedium.equals(media))
                                                {
                                                    mCurrIndex = mMediaList.indexOf(media);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Resuming then pausing at once leaves the controller paused on the
                            // restored state instead of playing it.
                            MediaController.getInstance().resume("song");
                            MediaController.getInstance().pause();  // 暂停播放
                        } else {
                            // 通知Ui
                            EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE));
                        }
                    } else {
                        // 登录用户与前一次播放不一致
                        // 1. 清除上一次的缓存
                        setting.edit().putString(PREF_JSON, "").commit();
                        // 通知Ui
                        EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE));
                    }
                    // Reached on every path, including the mismatch and empty-snapshot branches,
                    // so listeners always see the cleared or rebuilt list.
                    DataManager.getInstance().notifyCurrentSonglistChanged();
                }
            }
        }).start();
    }
}
