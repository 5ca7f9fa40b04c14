/*
 * Radio screen that swaps its content between a radio-channel detail view and an album detail view
 * in response to global events, with a mini player kept open over both. onCreate pauses playback,
 * builds both views, asks DataManager for the user's favorite channel and shows it when it
 * arrives, then registers listeners for album switch, channel switch, player open, player close
 * and logout. onDestroy unregisters those listeners and the preference listener and tears down the
 * views. Each switch and player callback posts its UI work through the static mHandler. A boolean
 * flag in the radio_misc preferences lets other code make this activity finish.
 */
package com.weldevan.hamimusic.activity.radio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.template.RadioTemplateActivity;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.RadioAlbumDetailView;
import com.weldevan.hamimusic.view.RadioPlayingView;
import com.weldevan.hamimusic.view.RcDetailView;

public class Radio extends RadioTemplateActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Ids for onCreateDialog; each one maps to an indeterminate, cancelable progress dialog with its
   * own message.
   */
  final public static int                 GETSONGINFODIALOG = 0;
  final public static int                 BUYSONGIALOG      = 1;
  final public static int                 FREESONGIALOG     = 2;

  /**
   * Built with the no-argument constructor, so it posts to the Looper of the thread that first
   * loaded the class; every event callback below uses it to run its view changes there.
   */
  static Handler                          mHandler          = new Handler();

  static MediaController                  mMediaController  = MediaController.getInstance();
  static InstanceParameters               mInstanceParameters;
  RadioAlbumDetailView    mRadioAlbumDetailView;
  RcDetailView                            mRcDetailView;

  /**
   * True while mRcDetailView is the content view and false after a switch to the album view; the
   * mini player's close handler reads it.
   */
  boolean                                 mIsRcDetailView   = false;
  ExitLoginCallback                       mExitLoginCallback= new ExitLoginCallback();
  IEventCallback                          mChange2AlbumListCallback;
  IEventCallback                          mChange2RcListCallback;
  IEventCallback                          mOpenPlayerCallback;
  IEventCallback                          mClosePlayerCallback;
  static {
    // Fetched once, when the class loads, and shared by every Radio instance.
    mInstanceParameters = mMediaController.getInstanceParameters("rcsong");
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Playback is paused and both detail views are destroyed before the listeners are removed;
    // each listener registered in onCreate is removed here so the singleton managers stop calling
    // back into a finished activity.
    MediaController.getInstance().pause();
    RadioPlayingView.destroy();
    mRcDetailView.Destroy();
    mRadioAlbumDetailView.Destroy();
    EventManager.getInstance().unregisterListener(mExitLoginCallback);
    EventManager.getInstance().unregisterListener(mChange2AlbumListCallback);
    EventManager.getInstance().unregisterListener(mChange2RcListCallback);
    EventManager.getInstance().unregisterListener(mOpenPlayerCallback);
    EventManager.getInstance().unregisterListener(mClosePlayerCallback);
    getSharedPreferences(RADIO_MISC_PREF, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
  }
  ProgressDialog dialog;

  /** Create Dialog */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Each call overwrites this field, so ExitLoginCallback can dismiss only the dialog created
    // most recently; ids other than the three constants fall through to the superclass.
    dialog = new ProgressDialog(this);
    switch (id) {
    case GETSONGINFODIALOG:
      dialog.setMessage("取得歌曲資訊中，請稍待");
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      return dialog;
    case BUYSONGIALOG:
      dialog.setMessage("購買歌曲中，請稍待");
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      return dialog;
    case FREESONGIALOG:
      dialog.setMessage("兌換歌曲中，請稍待");
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  public static String RADIO_MISC_PREF         = "radio_misc";
  public static String RADIO_MISC_PREF_RESTART = "radio_misc_restart";
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    // The flag is read whatever key changed, so any change in this file while it is true ends the
    // activity; the listener is removed first so later changes don't call finish again.
    final boolean isRestart = getSharedPreferences(RADIO_MISC_PREF, Context.MODE_PRIVATE).getBoolean(RADIO_MISC_PREF_RESTART, false);
    if(isRestart){
      getSharedPreferences(RADIO_MISC_PREF, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
      finish();
    }
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // Sets the same pause state onCreate sets, and onPause sets the opposite.
    RadioPlayingView.getInstance(this).setPause(true);
  }
  @Override
  protected void onPause() {
    super.onPause();
    RadioPlayingView.getInstance(this).setPause(false);
  }
  View mTipsLayout;
  ImageView mTipsContent;
  ImageView mTipsBg;
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    Log.e("@@@", "metrics: " + metrics.widthPixels + " / " + metrics.heightPixels);

    // Clearing the flag before registering means a true value left from an earlier run can't
    // finish this new instance on the next preference change.
    getSharedPreferences(RADIO_MISC_PREF, Context.MODE_PRIVATE).edit().remove(RADIO_MISC_PREF_RESTART).commit();
    getSharedPreferences(RADIO_MISC_PREF, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    final RadioPlayingView radioPlayingView = RadioPlayingView.getInstance(this);
    radioPlayingView.setPause(true);
    {
      MediaController.getInstance().pause();
    }

    mRcDetailView = new RcDetailView(this);
    mRadioAlbumDetailView = new RadioAlbumDetailView(this);
    // Keeps the bottom 80 dp of each detail view clear; at density 1.5 that is 120 px.
    mRcDetailView.setPadding(0, 0, 0, (int)(80 * HamiMusic.DISPLAY_METRICS.density));
    mRadioAlbumDetailView.setPadding(0, 0, 0, (int)(80 * HamiMusic.DISPLAY_METRICS.density));

    mMiniPlayer.setVisibility(View.VISIBLE);
    mMiniPlayer.setOnCloseHandle(new Handler() {
      public void handleMessage(Message msg) {
        // Closing the mini player while the channel view is shown fires CHANGE2RCLIST with the
        // channel RadioPlayingView currently holds, which reloads mRcDetailView through
        // mChange2RcListCallback.
        if (mIsRcDetailView) {
          final GlobalEvent event = GlobalEvent.getInstance(GlobalEvent.TYPE.RADIOPAGE_CHANGE2RCLIST);
          event.setObj(RadioPlayingView.getInstance(Radio.this).getCurrRc());
          EventManager.getInstance().execute(event);
        }
        super.handleMessage(msg);

      };
    });
    /**
     * 我最愛的電台
     */
    DataManager.getInstance().getMyFavoriteRc(new IDataGetCallback() {
      @Override
      public void getData(final Object obj) {
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            // A null result leaves the content view as it was, and mIsRcDetailView stays false.
            if (obj != null) {
              mRcDetailView.setRc((RcDBean)obj);
              setContentView(mRcDetailView);
              mIsRcDetailView = true;
            }
          }
        });
      }
    });
    mMiniPlayer.open();
    /** 點上方專輯切到專輯List */
    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIOPAGE_CHANGE2ALBUMLIST).getSignature(), mChange2AlbumListCallback = new IEventCallback() {
      @Override
      public void result(final Event event, Object result) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
          	// Payloads that are not AlbumDBean are ignored.
          	if(event.getObject() instanceof AlbumDBean){
              AlbumDBean album = (AlbumDBean)event.getObject();
              String rcID = null;
              // ALBUM_ID 可能為 "專輯ID:電台ID"
              if(album.ALBUM_ID.contains(":")){
            	  // For "123:45" the album id becomes "123" and rcID "45", written back into the
            	  // event's own bean; without a colon rcID stays null, and parts after a second
            	  // colon are dropped.
            	  String[] ID = album.ALBUM_ID.split(":");
            	  album.ALBUM_ID = ID[0];
            	  rcID = ID[1];
              }
              // A stored album with the same id replaces the event's bean; otherwise the event's
              // bean is shown as is.
              AlbumDBean albumInDb = AlbumDBean.dumpFromDbById(Radio.this, album.ALBUM_ID);
              if (albumInDb != null) {
                album = albumInDb;
              }
              mRadioAlbumDetailView.setAlbum(album, rcID);
              setContentView(mRadioAlbumDetailView);
              mIsRcDetailView = false;
              // Refreshed after the view swap so the mini player matches the newly shown page.
              mMiniPlayer.refreshInfo();
            }
          }
        });
      }
      @Override
      public void progress(Event event, int what, String msg) {
      }
    });

    /** 依據收藏到的電台清單，切換電台 */
    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIOPAGE_CHANGE2RCLIST).getSignature(), mChange2RcListCallback = new IEventCallback() {
      @Override
      public void result(final Event event, Object result) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            if(event.getObject() instanceof RcDBean){
              RcDBean rc = (RcDBean)event.getObject();
              mRcDetailView.setRc(rc);
              setContentView(mRcDetailView);
              mIsRcDetailView = true;
              mMiniPlayer.refreshInfo();
            }
          }
        });
      }
      @Override
      public void progress(Event event, int what, String msg) {
      }
    });

    // The open and close events only forward to mMiniPlayer, posted through mHandler like the
    // other callbacks.
    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIOPAGE_OPENPLAYER).getSignature(), mOpenPlayerCallback = new IEventCallback() {
      @Override
      public void result(Event event, Object result) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mMiniPlayer.open();
          }
        });
      }
      @Override
      public void progress(Event event, int what, String msg) {
      }
    });
    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIOPAGE_CLOSEPLAYER).getSignature(), mClosePlayerCallback = new IEventCallback() {
      @Override
      public void result(Event event, Object result) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mMiniPlayer.close();
          }
        });
      }
      @Override
      public void progress(Event event, int what, String msg) {
      }
    });
    // 處理登出的事件
    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_LOGIN).getSignature(), mExitLoginCallback);
    radioPlayingView.registerCallback();
    radioPlayingView.reset();
    radioPlayingView.setContext(this);
    // 顯示好康banner的處理
    mTipsLayout = LayoutInflater.from(this).inflate(R.layout.haokang_tips, null);
    mTipsContent = (ImageView) mTipsLayout.findViewById(R.id.haokang_tips_content);
    final View decorView = getWindow().getDecorView();
    ((ViewGroup)decorView).addView(mTipsLayout);
    mTipsContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mTipsLayout.setVisibility(View.GONE);
      }
    });
    mTipsLayout.setVisibility(View.VISIBLE);
    // Only a launch with the MainTab.HAOKANG action, as RadioTmp forwards it, leaves the banner
    // visible; any other launch hides it.
    if (getIntent().getAction() != null && getIntent().getAction().equals(MainTab.HAOKANG)) {
      mTipsLayout.setVisibility(View.VISIBLE);
    } else {
      mTipsLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Dismisses the last progress dialog on EXIT_LOGIN; unlike the other callbacks it does not post
   * through mHandler, so it runs on whichever thread delivers the event.
   */
  class ExitLoginCallback implements IEventCallback{
    @Override
    public void result(Event event, Object result) {
      // 登出時關閉顯示中的對話框
      if( dialog != null && dialog.isShowing()){
        dialog.dismiss();
      }
    }
    @Override
    public void progress(Event event, int what, String msg) {
    }
  }
}
