/*
 * Base activity group that overlays a shared mini player and notify view on its window, listens
 * for global events, and supplies common key handling and the options menu. onCreate registers
 * four event callbacks and then calls setup, which builds and attaches the views; onDestroy
 * unregisters the same four callbacks. SD card mount and unmount events reach the overridable
 * onMounted and onUnMounted hooks. The exit event stops playback and finishes the activity, and
 * the single-playing event opens the mini player through a Handler. A subclass that overrides
 * setup must still assign mMiniPlayer, because onCreate, the key handling and the play handler all
 * use it.
 */
package com.weldevan.hamimusic.activity.template;

import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.ExternalReturn;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.Search;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.MiniPlayerView;
import com.weldevan.hamimusic.view.NotifyView;

import java.util.List;

public class TemplateActivityGroup extends ActivityGroup {

    protected MiniPlayerView mMiniPlayer = null;
    protected NotifyView mNotifyView = null;
    /**
     * Checked first in onOptionsItemSelected; while false, every menu choice is swallowed and
     * reported as handled.
     */
    boolean mIsMenuEnabled = true;

    MountedCallback mMountedCallback = new MountedCallback();

    /**
     * Empty hook that MountedCallback runs when the SD card mount event is delivered; subclasses
     * override it to react.
     */
    protected void onMounted() {
    }

    UnMountedCallback mUnMountedCallback = new UnMountedCallback();

    /**
     * Empty hook that UnMountedCallback runs for the SD card unmount event.
     */
    protected void onUnMounted() {
    }

    /**
     * Adapts the event listener interface to onMounted; progress reports are ignored, as in the
     * other callbacks here.
     */
    class MountedCallback implements IEventCallback {
        @Override
        public void result(Event event, Object result) {
            onMounted();
        }

        @Override
        public void progress(Event event, int process, String info) {
        }
    }

    class UnMountedCallback implements IEventCallback {
        @Override
        public void result(Event event, Object result) {
            onUnMounted();
        }

        @Override
        public void progress(Event event, int process, String info) {
        }
    }

    KilledCallback mKilledCallback = new KilledCallback();

    /**
     * Stops the shared media controller, then finishes this activity; an override that skips
     * finish() leaves the group open after the exit event.
     */
    protected void onKilled() {
        MediaController.getInstance().stop();
        finish();
    }

    class KilledCallback implements IEventCallback {
        @Override
        public void result(Event event, Object result) {
            onKilled();
        }

        @Override
        public void progress(Event event, int process, String info) {
        }
    }

    PlayCallback mPlayCallback = new PlayCallback();

    class PlayCallback implements IEventCallback {
        @Override
        public void result(Event event, Object result) {
            // Posts a message instead of calling open() directly, so the mini player is touched on
            // the main thread that created openPlayer, whichever thread delivers the event.
            openPlayer.sendEmptyMessage(0);
        }

        @Override
        public void progress(Event event, int process, String info) {
        }
    }

    Handler openPlayer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mMiniPlayer.open();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the shared HamiMusic.DISPLAY_METRICS object in place with this display's size and
        // density.
        getWindowManager().getDefaultDisplay().getMetrics(HamiMusic.DISPLAY_METRICS);
        // Listeners are keyed by each GlobalEvent's signature, and all four registered here are
        // removed again in onDestroy.
        EventManager
                .getInstance()
                .registerListener(
                        GlobalEvent
                                .getInstance(GlobalEvent.TYPE.SDCARD_MOUNT)
                                .getSignature(),
                        mMountedCallback
                );
        EventManager
                .getInstance()
                .registerListener(
                        GlobalEvent
                                .getInstance(GlobalEvent.TYPE.SDCARD_UNMOUNT)
                                .getSignature(),
                        mUnMountedCallback
                );
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT)
                        .getSignature(), mKilledCallback
        );
        EventManager.getInstance().registerListener(
                GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_SINGLEPLAYING)
                        .getSignature(), mPlayCallback
        );
        // Must run before the extra check below, because setup is what creates mMiniPlayer.
        setup();

        // 外部敍叫音樂
        if (getIntent().getStringExtra(ExternalReturn.SONG_NAME) != null) {
            mMiniPlayer.open();
        }

    }

    protected void setup() {
        // MiniPlayer
        mMiniPlayer = new MiniPlayerView(this, MiniPlayerView.TYPE.GENERAL);

        // Both views are added straight onto the decor view, so they sit above whatever content
        // the subclass sets.
        View view = getWindow().getDecorView();
        ((ViewGroup) view).addView(mMiniPlayer);

        // NotifyView
        mNotifyView = NotifyView.getInstance(this);
        // Detached first because ViewGroup.addView rejects a child that still has a parent.
        mNotifyView.removeFromParent();
        ((ViewGroup) view).addView(mNotifyView);

        // 顯示code撈資料
        InstanceParameters ip = MediaController.getInstance()
                .getInstanceParameters("song");
        // Shown only when the "song" playback state has a non-empty list and a current position;
        // for example, a 3-song list with mCurrIndex -1 still hides the player.
        if (ip != null && ip.mMediaList.size() > 0 && ip.mCurrIndex >= 0) {
            mMiniPlayer.setVisibility(View.VISIBLE);
            mMiniPlayer.refreshInfo();
        } else {
            mMiniPlayer.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        View view = getWindow().getDecorView();
        // Fetched and moved onto this window's decor view on every resume, not only in setup, so
        // it follows whichever activity of this kind returns to the front.
        mNotifyView = NotifyView.getInstance(this);
        mNotifyView.removeFromParent();
        ((ViewGroup) view).addView(mNotifyView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Search opens on key release, so one press starts one Search activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                && event.getAction() == KeyEvent.ACTION_UP) {// 當搜尋鍵按起時
            Intent _intent = new Intent(this, Search.class);
            startActivity(_intent);
            handled = true;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && mMiniPlayer.isOpen()) {
            // A back release while the mini player is open only closes the player; the activity
            // stays.
            mMiniPlayer.close();
            handled = true;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && mMiniPlayer.isOpen()) {
            handled = true;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every back key-down is consumed, so super receives only the back release, and only
            // when the mini player is closed.
            handled = true;

        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Each callback is removed before the activity is destroyed, so later events don't call
        // into a finished activity.
        EventManager.getInstance().unregisterListener(mMountedCallback);
        EventManager.getInstance().unregisterListener(mUnMountedCallback);
        EventManager.getInstance().unregisterListener(mKilledCallback);
        EventManager.getInstance().unregisterListener(mPlayCallback);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mMiniPlayer != null) {
            // Refreshes the player's shown info when returning from the stopped state, since the
            // track may have changed meanwhile.
            mMiniPlayer.refreshInfo();
        }
    }

    /*
     * Option Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hamimusic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called only for its side effects; this method returns true whatever the item,
        // even for ids no case matches.
        super.onOptionsItemSelected(item);
        // Menu disabled: report the choice as handled without acting on it.
        if (!mIsMenuEnabled) {
            return true;
        }
        Intent intent;
        switch (item.getItemId()) {
            case R.id.main_tab:
                if (mMiniPlayer != null) {
                    mMiniPlayer.close();
                }
                Intent mainIntent = new Intent(this, MainTab.class);
                // REORDER_TO_FRONT brings an existing MainTab forward instead of stacking a new
                // one.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainIntent);
                // 回到 MainTab
                EventManager.getInstance().execute(
                        GlobalEvent.getInstance(GlobalEvent.TYPE.BACK)
                );
                break;

            case R.id.now_playing:
                intent = new Intent(this, SonglistDetail.class);
                Bundle b = new Bundle();
                // The bundle carries a display name and SONGLIST_CURRPLAY as the list type, so the
                // detail screen shows the current playback list.
                b.putString("list_name", "現正播放清單");
                b.putInt("listtype", SonglistDetail.SONGLIST_CURRPLAY);
                intent.putExtras(b);
                startActivity(intent);
                break;

            case R.id.download_list:
                // Every sub-event of the auth event is executed first, then the query-me event, in
                // that order.
                List<Event> subEvents = AuthEvent.getInstance().getSubEvents();
                for (Event event : subEvents)
                    EventManager.getInstance().execute(event);
                QueryMeEvent evt = QueryMeEvent.getInstance();
                EventManager.getInstance().execute(evt);
                break;

            case R.id.hami_store:
                intent = new Intent();
                // A plain VIEW intent on the store URL, so the system picks an app that can open
                // it.
                intent.setData(Uri.parse(HamiMusic.STORE_URL));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
                break;

            case R.id.setting:
                intent = new Intent(this, Setting.class);
                // SINGLE_TOP prevents a second Setting instance when one is already on top of the
                // stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case R.id.exit:
                // EXIT is the event mKilledCallback listens for, so this group stops playback and
                // finishes, and the caches are released right after.
                EventManager.getInstance().execute(
                        GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT)
                );
                // 釋放Cache的資料
                ResourceManager.getInstance().clearAllCache();
                break;
        }

        return true;
    }

    /**
     * Only affects onOptionsItemSelected; the menu is still created and shown.
     */
    public final void disableMenu() {
        mIsMenuEnabled = false;
    }

    public final void enableMenu() {
        mIsMenuEnabled = true;
    }

}
