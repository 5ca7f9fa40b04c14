/*
 * Shows one album's detail screen: header facts, cover, a list of the album's songs with each
 * row's download or purchase state, a follow switch for the album's singer, and the album's
 * digital booklet. onCreate builds AlbumDetailView, whose constructor reads the "album_id" extra
 * and calls init(). init() loads the album on a worker thread and, when the local record has
 * neither a release date nor a language, asks the feed instead; both paths end in refresh() on the
 * UI thread. refresh() fills the header and appends songs to the shared mSongList as DataManager
 * lookups answer. List rows register download-event callbacks kept in the adapter, and Destroy(),
 * run from onDestroy, unregisters them with the booklet and song listeners.
 */
package com.weldevan.hamimusic.activity.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.adapter.SelectAllAdapter;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.BrowserReturn;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.common.Buy;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.LangDBean;
import com.weldevan.hamimusic.database.bean.SingerDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadBookletEvent;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.FollowSingerEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.LangListEvent;
import com.weldevan.hamimusic.event.QuerySingerStatusEvent;
import com.weldevan.hamimusic.event.UnFollowSingerEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.NotifyView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AlbumDetail extends TemplateActivity {

    /**
     * Song list adapter. init() replaces it on every call, and it also stores each row's
     * download-event callback keyed by song key, which init() and Destroy() read to unregister
     * them.
     */
    GeneralAdapter mAdapter;

    AlbumDetailView mAlbumDetailView;

    /**
     * Fill-parent layout parameters, used once in onCreate to place AlbumDetailView inside
     * mLayout.
     */
    RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    RelativeLayout mLayout;
    /**
     * Songs shown in the list, appended in the order the getSong callbacks in refresh() answer. A
     * row position indexes into it for item click, long click, playback and the select-all menu.
     */
    List<SongDBean> mSongList;
    /**
     * While true, refresh() starts a download for each song it adds. onCreate sets it after a
     * browser return, and only init() calls made after the list already exists reset it to false.
     */
    boolean mDownloadAll;


    /**
     * 去購買歌曲進度條
     */
    private static final int BUYSONGIALOG2 = 0;
    /**
     * Dialog id 1; onCreateDialog gives it the same purchase-progress message as id 0.
     */
    private static final int BUYSONGIALOG = 1;
    /**
     * Dialog ids passed to showDialog when a follow or unfollow request starts and to
     * dismissDialog in changeFollowIcon when it succeeds; 11 and 12 keep them apart from the
     * purchase ids 0 and 1.
     */
    public static final int FOLLOWING = 11;
    public static final int UNFOLLOWING = 12;
    /**
     * Most recent ProgressDialog built by onCreateDialog. Each new dialog id overwrites it, so
     * ExitLoginCallback can only dismiss the latest one created.
     */
    ProgressDialog dialog;

    /**
     * Releases the listeners registered while the screen lived: the exit-login callback here and,
     * through Destroy(), the booklet, song and row callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventManager.getInstance().unregisterListener(mExitLoginCallback);
        mAlbumDetailView.Destroy();
    }

    /**
     * AlbumDetailView's constructor already calls init(), but init() only posts its refresh() to
     * the UI thread, so refresh() runs after onCreate returns and sees the mDownloadAll value set
     * below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayout = new RelativeLayout(this);
        mAlbumDetailView = new AlbumDetailView(this);
        mLayout.addView(mAlbumDetailView, mParam);
        setView(mLayout);
        enableMiniPlayer();
        super.onCreate(savedInstanceState);
        setContentView(mLayout);
        // Registered under the global exit-login signature and paired with the unregister call in
        // onDestroy.
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_LOGIN).getSignature(), mExitLoginCallback);

        // When returning from the browser redirect aimed at this class, the target is cleared
        // first so a later create does not repeat it. Then every song of the album is queued for
        // download as refresh() lists it, until init() lists the album again.
        String target = BrowserReturn.getRedirectTarget(this);
        // The redirect target is compared with this activity's fully qualified class name, so a
        // target saved for another screen is left in place.
        if (target != null && target.equals(getClass().getName())) {
            BrowserReturn.clearRedirectTarget(this);
            mDownloadAll = true;
        }
    }

    /**
     * The screen's only content view. It owns the widgets, the loaded album record and the
     * listeners, and acts as click listener for the header buttons and the singer name.
     */
    class AlbumDetailView extends RelativeLayout implements View.OnClickListener {
        /**
         * Album key read from the "album_id" intent extra and used by every album load in init().
         */
        String mAlbumId = null;

        ImageView mCover;

        TextView mAlbumName;

        TextView mSingerName;

        TextView mLang;

        TextView mDate;

        ImageView mShare;

        /**
         * Children shown by the code: 0 when the user does not follow the singer, 1 when the user
         * does, 2 when the singer's SNS field is empty.
         */
        ViewFlipper mFansFlipper;

        ImageView mJoinFans;

        ImageView mQuitFans;

        /**
         * Children shown by the code: 0 album without booklet, 1 booklet file present, 2 booklet
         * not yet downloaded, 3 booklet download in progress with bar and percentage.
         */
        ViewFlipper mDigitalFlipper;

        ImageView mDigitalEnable;

        ImageView mDigitalDisable;

        ImageView mDigitalDl;

        ProgressBar mDigitalProgressBar;

        TextView mDigitalProgressText;

        ImageView mRandom;

        ImageView mSelectAll;

        ListView mList;

        /**
         * Long-press menu adapter with a fixed count of 3, whose rows GenLongClickItemView draws
         * by position.
         */
        GeneralAdapter mLongClickAdapter;

        String prefUserinfo = "userinfo";

        /**
         * Album record written by the worker thread in init(), or replaced by a fresh bean for the
         * feed query; read by refresh() and the click handlers, and null until the first load
         * returns.
         */
        AlbumDBean mAlbum;

        public AlbumDetailView(Context context) {
            super(context);
            mLongClickAdapter = new GeneralAdapter(AlbumDetail.this, new GenLongClickItemView(), 3);

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.by_album_detail, this, true);

            mCover = (ImageView) findViewById(R.id.album_detail_info_cover);
            mAlbumName = (TextView) findViewById(R.id.album_detail_info_desc_album);
            mSingerName = (TextView) findViewById(R.id.album_detail_info_desc_singer);
            mLang = (TextView) findViewById(R.id.album_detail_info_desc_type);
            mDate = (TextView) findViewById(R.id.album_detail_info_desc_date);
            mShare = (ImageView) findViewById(R.id.album_detail_option_share);
            mFansFlipper = (ViewFlipper) findViewById(R.id.album_detail_option_fans_flipper);
            mJoinFans = (ImageView) findViewById(R.id.album_detail_option_fans_join);
            mQuitFans = (ImageView) findViewById(R.id.album_detail_option_fans_quit);
            mDigitalFlipper = (ViewFlipper) findViewById(R.id.album_detail_option_digital_flipper);
            mDigitalEnable = (ImageView) findViewById(R.id.album_detail_option_digital_enable);
            mDigitalDisable = (ImageView) findViewById(R.id.album_detail_option_digital_disable);
            mDigitalDl = (ImageView) findViewById(R.id.album_detail_option_digital_dl);
            mDigitalProgressBar = (ProgressBar) findViewById(R.id.by_album_option_digital_progress);
            mDigitalProgressText = (TextView) findViewById(R.id.by_album_option_digital_progress_text);
            mRandom = (ImageView) findViewById(R.id.album_detail_tool_random);
            mSelectAll = (ImageView) findViewById(R.id.album_detail_tool_selectall);
            mList = (ListView) findViewById(R.id.album_detail_list);

            mShare.setOnClickListener(this);
            mJoinFans.setOnClickListener(this);
            mQuitFans.setOnClickListener(this);
            mDigitalEnable.setOnClickListener(this);
            mDigitalDisable.setOnClickListener(this);
            mDigitalDl.setOnClickListener(this);
            mRandom.setOnClickListener(this);
            mSelectAll.setOnClickListener(this);
            mSingerName.setOnClickListener(this);

            mAlbumId = getIntent().getExtras().getString("album_id");
            if (mAlbumId == null) {
                finish();
            }
            // Runs before the list listeners are set; init() creates mSongList on its first call,
            // which those listeners read.
            init();

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // Positions at or past the song count, such as a footer row, are ignored.
                    if (position < mSongList.size()) {
                        final SongDBean selectedSong = mSongList.get(position);
                        if (selectedSong != null) {
                            // A song record from DataManager is played or downloaded; a null
                            // result sends the click to the purchase flow instead.
                            DataManager.getInstance().getSong(selectedSong.SONG_ID, new IDataGetCallback() {
                                public void getData(final Object obj) {
                                    if (obj != null) {
                                        // A download still running (progress 0 to 99) makes the
                                        // click do nothing; for example progress 40 returns here,
                                        // while 100 or a negative value goes on.
                                        if (selectedSong.getProgress() >= 0 && selectedSong.getProgress() < 100) {
                                            return;
                                        }
                                        if (!selectedSong.isSongExists()) {
                                            selectedSong.download();
                                        } else {
                                            try {
                                                // The whole album list becomes the "song" playlist
                                                // and playback starts at the clicked position, so
                                                // the rest of the album follows in list order.
                                                MediaController.getInstance().setPlaylist("song", mSongList);
                                                MediaController.getInstance().play("song", position, null);
                                            } catch (InvalidPlaylistException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Posted to mHandler, which was created with this view on
                                        // the UI thread, so the purchase starts there whatever
                                        // thread delivered the getSong answer.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                // The clicked row's song is bought.
                                                Buy.issue(AlbumDetail.this, mAlbum.ALBUM_ID, selectedSong.SONG_ID, new IEventCallback() {

                                                    public void progress(Event event, int progress, String tmpPath) {

                                                    }

                                                    public void result(Event event, Object result) {
                                                        if (result != null && result instanceof ConnectionBean) {
                                                            // Only result code 0 counts as a completed purchase;
                                                            // init() then reloads the whole album so the bought
                                                            // song's row shows its new state. Other codes or
                                                            // results leave the screen as it is.
                                                            if (((ConnectionBean) result).getResultCode() == 0) {
                                                                mHandler.post(new Runnable() {
                                                                    public void run() {
                                                                        init();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }

                                                }, null, false);
                                            }
                                        });
                                    }
                                }

                            });
                        }
                    }
                }
            });

            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Same bound as the item click; returning false here leaves a press past the
                    // songs unconsumed.
                    if (position >= mSongList.size()) {
                        return false;
                    }
                    final SongDBean selectedSong = mSongList.get(position);
                    String songName;
                    if (selectedSong != null) {
                        songName = selectedSong.SONG_NAME;
                    } else {
                        songName = "未知的專輯";
                    }
                    final String s = songName;
                    // The menu appears only when DataManager returns a record for the song;
                    // otherwise nothing is shown, yet the press is still consumed below.
                    DataManager.getInstance().getSong(selectedSong.SONG_ID, new IDataGetCallback() {

                        public void getData(Object obj) {
                            if (obj != null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(AlbumDetail.this).setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // arg1 is the menu index and matches the rows
                                                // GenLongClickItemView draws: 0 add to a list, 1 add
                                                // to now playing, 2 share.
                                                switch (arg1) {
                                                case 0:
                                                    Intent intent = new Intent(AlbumDetail.this, Add2List.class);
                                                    Bundle bundle = new Bundle();
                                                    // Add2List receives one entry formatted
                                                    // "<SONG_ID>*SongDBean", the same format the
                                                    // select-all menu joins with "|".
                                                    bundle.putString("song", selectedSong.SONG_ID + "*" + SongDBean.class.getSimpleName());
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                    break;
                                                case 1:
                                                    Util.addCurrSonglist(selectedSong, AlbumDetail.this);
                                                    break;
                                                case 2:
                                                    Intent intent2 = new Intent(AlbumDetail.this, MusicShare.class);
                                                    Bundle bundle2 = new Bundle();
                                                    bundle2.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
                                                    bundle2.putString("share_id", selectedSong.SONG_ID);
                                                    bundle2.putString("album_id", selectedSong.ALBUM_ID);
                                                    // Share text is "<singer>-<song>".
                                                    bundle2.putString("share_content", selectedSong.SINGER_NAME + "-" + selectedSong.SONG_NAME);
                                                    intent2.putExtras(bundle2);
                                                    startActivity(intent2);
                                                    break;
                                                }
                                            }
                                        }).setTitle(s).show();
                                    }
                                });
                            }
                        }
                    });
                    // Returning true consumes the long press so the item click does not also fire.
                    return true;
                }

            });

            // SongCallback redraws the list on DataManager song changes; Destroy() unregisters it.
            DataManager.getInstance().registerSongListener(mSongCallback);
        }

        /**
         * Resets the list and adapter, shows the loading notice and loads the album. Called from
         * the constructor and again after a successful purchase.
         */
        public void init() {
            // On the first call the list is created and mDownloadAll kept for onCreate to set;
            // later calls empty the list and switch download-all off, so only the first load's
            // songs are queued automatically.
            if (mSongList == null) {
                mSongList = new ArrayList<SongDBean>();
            } else {
                mSongList.clear();
                mDownloadAll = false;
            }

            // A new adapter is built on every init(). Destroy() only reaches the per-row callbacks
            // held by the current adapter, so those of the previous adapter are dropped here.
            if (mAdapter != null) {
                for (IEventCallback oldCallback : mAdapter.getAllCallbacks().values()) {
                    EventManager.getInstance().unregisterListener(oldCallback);
                }
            }
            // The list view gets a fresh adapter each time, so rows drawn for the previous load
            // are rebuilt from the emptied mSongList.
            mAdapter = new GeneralAdapter(AlbumDetail.this, new GenAlbumDetailListItemView());
            mList.setAdapter(mAdapter);
            mAdapter.setListView(mList);

            // The notice text is repeated in refresh(), which dismisses it once the header is
            // filled.
            NotifyView.getInstance(AlbumDetail.this).issue("專輯資訊載入中，請稍候");

            new Thread(new Runnable() {

                public void run() {
                    // getAlbumSync blocks until the record is read, so it runs on this separate
                    // thread; mAlbum may be null afterwards.
                    mAlbum = DataManager.getInstance().getAlbumSync(mAlbumId);

                    // Posted to the activity's handler, created on the UI thread, so the view
                    // updates in refresh() run there.
                    handler.post(new Runnable() {

                        public void run() {
                            if (mAlbum != null) {
                                mAlbum.print();
                            }
                            // The local record counts as complete when either release date or
                            // language is set; e.g. RELEASE_DATE "" with LANG_ID "3" calls
                            // refresh() directly, while both empty, or no record, goes to the
                            // feed.
                            if (mAlbum != null && (!mAlbum.RELEASE_DATE.equals("") || !mAlbum.LANG_ID.equals(""))) {
                                refresh();
                            } else {
                                // 本地沒有完整的專輯資料時，改由 feed 查詢
                                try {

                                    // A bean holding only ALBUM_ID; if its constructor throws one
                                    // of the two exceptions caught below, refresh() is not reached
                                    // from this path.
                                    mAlbum = new AlbumDBean(AlbumDetail.this);
                                    mAlbum.ALBUM_ID = mAlbumId;

                                    // The query result is not inspected: refresh() is posted with
                                    // View.post and reads whatever mAlbum holds once the query
                                    // answers.
                                    mAlbum.queryDetailFromFeed(new IEventCallback() {

                                        public void progress(Event event, int progress, String tmpPath) {

                                        }

                                        public void result(Event event, Object result) {
                                            post(new Runnable() {
                                                public void run() {
                                                    refresh();
                                                }
                                            });
                                        }

                                    });
                                } catch (UnsupportedTypeException e) {
                                    e.printStackTrace();
                                } catch (DatabaseUnavailableException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });

                }

            }).start();

        }

        /**
         * Fills the header, starts the cover load, the song lookups and the follow checks, sets
         * the booklet state and registers the booklet listener. It must run on the UI thread with
         * mAlbum set.
         */
        public void refresh() {

            mAlbumName.setText(mAlbum.ALBUM_NAME);
            mSingerName.setText(mAlbum.SINGER_NAME);
            // The language lookup needs a language id; the date is always attempted, and
            // refreshDate() leaves the label unchanged when parsing fails.
            if (mAlbum.LANG_ID != null && !mAlbum.LANG_ID.equals("")) {
                refreshLang();
            }
            refreshDate();

            // The placeholder cover shows while loading; a null bitmap on load keeps whatever is
            // displayed.
            ResourceManager.getInstance().asyncLoad(mAlbum, new IResourceCallback() {

                public void onLoaded(Bitmap bitmap, IResourceBean resource) {
                    if (bitmap != null) {
                        mCover.setImageBitmap(bitmap);
                    }
                }

                public void onLoading(IResourceBean resource) {
                    mCover.setImageResource(R.drawable.cover_65x65);
                }

            });
            try {
                // SONGS is a JSON array text with one object per song. A parse error stops the
                // loop at that element; lookups already started for earlier songs still add them.
                JSONArray array = new JSONArray(mAlbum.SONGS);
                for (int i = 0; i < array.length(); i++) {
                    final SongDBean song = new SongDBean(AlbumDetail.this);
                    song.initByJsonObject(array.getJSONObject(i));

                    // A song DataManager knows is shown from its stored record; an unknown song
                    // keeps the JSON-built bean and receives album name, singer, both covers and
                    // the current account. A non-null result that is not a SongDBean is skipped.
                    DataManager.getInstance().getSong(song.SONG_ID, new IDataGetCallback() {

                        public void getData(Object obj) {
                            SongDBean _song = null;
                            if (obj != null) {
                                if (obj instanceof SongDBean) {
                                    _song = (SongDBean) obj;
                                }
                            } else {
                                song.ALBUM_NAME = mAlbum.ALBUM_NAME;
                                song.SINGER_NAME = mAlbum.SINGER_NAME;
                                song.ALBUM_COVER = mAlbum.ALBUM_COVER;
                                song.ALBUM_COVER2 = mAlbum.ALBUM_COVER2;
                                song.ACCOUNT = HamiMusic.getAccount(AlbumDetail.this);
                                _song = song;
                            }
                            if (_song != null) {
                                // Each answer appends one song and re-sets the whole list on the
                                // adapter, so an album of N songs triggers N setData calls.
                                mSongList.add(_song);
                                if (mDownloadAll) {
                                    _song.download();
                                }
                                handler.post(new Runnable() {

                                    public void run() {
                                        mAdapter.setData(mSongList, true);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reads the current user's followed singers to choose the fans flipper's starting
            // child.
            DataManager.getInstance().getUser(HamiMusic.getAccount(AlbumDetail.this), new IDataGetCallback() {

                public void getData(Object obj) {
                    if (obj != null) {
                        if (obj instanceof UserDBean) {
                            UserDBean user = (UserDBean) obj;
                            String followID = user.followSingerID;
                            // followSingerID is a comma-separated list of singer IDs, compared as
                            // whole IDs. When it is empty no message is sent and the fans flipper
                            // keeps its current child.
                            if (!followID.equals("")) {
                                // E.g. followID "3,12": singer "1" gives ",3,12," without ",1,"
                                // and shows join, while singer "12" matches ",12," and shows quit.
                                if (("," + followID + ",").contains("," + mAlbum.SINGER_ID + ",")) {
                                    initFollowIcon.sendEmptyMessage(NOTIFICATION_FOLLOW);
                                } else {
                                    initFollowIcon.sendEmptyMessage(NOTIFICATION_UNFOLLOW);
                                }
                            }
                        }
                    }
                }
            });

            // A singer with an empty SNS field switches the fans flipper to child 2. This message
            // and the user lookup's message both go to initFollowIcon, and the last one handled
            // decides the child.
            DataManager.getInstance().getSinger(mAlbum.SINGER_ID, new IDataGetCallback() {

                public void getData(Object obj) {
                    SingerDBean mSinger = null;
                    try {
                        mSinger = new SingerDBean(AlbumDetail.this);
                    } catch (UnsupportedTypeException e) {
                        e.printStackTrace();
                    } catch (DatabaseUnavailableException e) {
                        e.printStackTrace();
                    }
                    // The bean built above is replaced by the lookup result; only obj decides the
                    // outcome.
                    mSinger = (SingerDBean) obj;
                    if (mSinger != null) {
                        if (mSinger.SNS.equals("")) {
                            initFollowIcon.sendEmptyMessage(NOTIFICATION_NOFOLLOW);
                        }
                    }
                }
            });

            // With a booklet, an existing file shows child 1, a progress in 0 to 100 shows the bar
            // (child 3), and any other progress shows the download choice (child 2); without a
            // booklet child 0 shows.
            if (mAlbum.hasBooklet()) {
                if (mAlbum.isBookletExists()) {
                    mDigitalFlipper.setDisplayedChild(1);
                } else if (mAlbum.getProgress() >= 0 && mAlbum.getProgress() <= 100) {
                    mDigitalFlipper.setDisplayedChild(3);
                    mDigitalProgressBar.setProgress(mAlbum.getProgress());
                    mDigitalProgressText.setText(mAlbum.getProgress() + "%");
                } else {
                    mDigitalFlipper.setDisplayedChild(2);
                }
            } else {
                mDigitalFlipper.setDisplayedChild(0);
            }

            // Booklet download events for this album reach mDigitalAlbumCallback through the
            // event's signature; Destroy() unregisters it.
            EventManager.getInstance().registerListener(DownloadBookletEvent.getInstance(mAlbum).getSignature(), mDigitalAlbumCallback);
            NotifyView.getInstance(AlbumDetail.this).dismiss("專輯資訊載入中，請稍候");
        }

        /**
         * Draws each song row and the list footer from mSongList.
         */
        class GenAlbumDetailListItemView extends GenView {
            private LayoutInflater inflater;

            private TextView mFooterView;

            /**
             * The footer TextView is created once and reused, but its text is rebuilt on each
             * call, e.g. 12 songs give "12 首歌曲". Height is 83 dp on a pad and 30 dp otherwise, so
             * density 2.0 gives 166 or 60 pixels.
             */
            protected View genFooter(Context context) {
                if (mFooterView == null) {
                    mFooterView = new TextView(context);
                    mFooterView.setGravity(Gravity.CENTER);
                    mFooterView.setTextColor(Color.WHITE);
                    if (HamiMusic.isPad()) {
                        mFooterView.setTextSize(30f);
                        mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 83));
                    } else {
                        mFooterView.setTextSize(12f);
                        mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 30));
                    }
                }
                mFooterView.setText(mSongList.size() + " 首歌曲");
                return mFooterView;
            }

            /**
             * Child views of one row, cached as the row view's tag so a recycled view skips
             * findViewById.
             */
            public class ViewHolder {

                RelativeLayout layout;

                TextView row;

                TextView song;

                ViewFlipper flipper;

                ProgressBar progress;

                TextView progressText;

                TextView time;

                ImageView download;

                ImageView free;

                ImageView buyNow;
            }

            /**
             * Reuses convertView only when its tag is this ViewHolder type, then fills the row;
             * the status part is set later from an asynchronous DataManager lookup.
             */
            protected View genBody(Context context, View convertView, Object element, int position) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }

                ViewHolder holder;
                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.by_album_detail_list_body, null);

                    holder = new ViewHolder();
                    holder.layout = (RelativeLayout) convertView.findViewById(R.id.by_album_detail_list_layout);
                    holder.row = (TextView) convertView.findViewById(R.id.by_album_detail_list_row);
                    holder.song = (TextView) convertView.findViewById(R.id.by_album_detail_list_song);
                    holder.flipper = (ViewFlipper) convertView.findViewById(R.id.by_album_detail_list_status_flipper);
                    holder.progress = (ProgressBar) convertView.findViewById(R.id.by_album_detail_list_progress);
                    holder.progressText = (TextView) convertView.findViewById(R.id.by_album_detail_list_progress_text);
                    holder.time = (TextView) convertView.findViewById(R.id.by_album_detail_list_time);
                    holder.download = (ImageView) convertView.findViewById(R.id.by_album_detail_list_download);
                    holder.free = (ImageView) convertView.findViewById(R.id.by_album_detail_list_free);
                    holder.buyNow = (ImageView) convertView.findViewById(R.id.by_album_detail_list_buynow);

                    convertView.setTag(holder);
                }

                // Every row except the last uses the first background; e.g. with 5 songs,
                // positions 0 to 3 get list_49_bg1 and position 4 gets list_49_bg2.
                if (position < mSongList.size() - 1) {
                    holder.layout.setBackgroundResource(R.drawable.list_49_bg1);
                } else {
                    holder.layout.setBackgroundResource(R.drawable.list_49_bg2);
                }

                if (element instanceof SongDBean) {
                    final SongDBean song = (SongDBean) element;
                    // Row numbers shown to the user start at 1.
                    holder.row.setText(String.valueOf(position + 1));
                    holder.song.setText(song.SONG_NAME);
                    holder.song.setTextColor(Color.WHITE);
                    final ViewFlipper finalFlipper = holder.flipper;
                    final ProgressBar finalProgress = holder.progress;
                    final TextView finalProgressText = holder.progressText;
                    final ViewHolder holder1 = holder;
                    // The row's status is decided from the stored song record rather than the list
                    // element, so a row view can change after the getSong answer arrives.
                    DataManager.getInstance().getSong(song.SONG_ID, new IDataGetCallback() {

                        public void getData(Object obj) {

                            if (obj != null) {
                                final SongDBean _song = (SongDBean) obj;
                                // The progress bar's tag records which song key the row view
                                // currently shows; the event callbacks compare it so a recycled
                                // view ignores events for the song it showed before.
                                holder1.progress.setTag(_song.getKey());

                                // genBody runs on every redraw, so the previous callback for the
                                // same song key is unregistered before the new one replaces it,
                                // leaving one per key.
                                if (mAdapter.getAllCallbacks().containsKey(_song.getKey())) {
                                    EventManager.getInstance().unregisterListener(mAdapter.getCallback(_song.getKey()));
                                }

                                IEventCallback callback = new IEventCallback() {

                                    // When a download finishes, the row shows child 4 for a
                                    // free-gift song and child 1 otherwise, then child 3 with the
                                    // duration if the file now exists.
                                    public void result(final Event event, Object result) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                DownloadMediaEvent ev = (DownloadMediaEvent) event;
                                                if (ev.getObject() != null && ev.getObject() instanceof MediaBaseDBean) {

                                                    final String key = ((MediaBaseDBean) ev.getObject()).getKey();
                                                    if (((String) finalProgress.getTag()).equals(key)) {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                // Status flipper children used here: 0 progress, 1
                                                                // regular song, 2 not available, 3 downloaded with
                                                                // duration, 4 free gift.
                                                                if (_song.FREE_GIFT.equals("1")) {
                                                                    finalFlipper.setDisplayedChild(4);
                                                                } else {
                                                                    finalFlipper.setDisplayedChild(1);
                                                                }

                                                                if (_song.isSongExists()) {
                                                                    // A file marked as DRM (DRM other than "0") that has
                                                                    // no key is deleted, and the row keeps child 1 or 4.
                                                                    if (!_song.DRM.equals("0") && (_song.KEY == null || _song.KEY.equals(""))) {
                                                                        _song.getSongFile().delete();
                                                                        return;
                                                                    }
                                                                    holder1.flipper.setDisplayedChild(3);
                                                                    holder1.time.setText("00:00");
                                                                    try {
                                                                        // LENGTH is in seconds and becomes milliseconds,
                                                                        // e.g. "215" gives 215000 for Util.formatTime; an
                                                                        // unparseable value leaves "00:00".
                                                                        holder1.time.setText(Util.formatTime(Long.parseLong(_song.LENGTH) * 1000L));
                                                                    } catch (Exception e) {

                                                                    }
                                                                }
                                                            }
                                                        });

                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // Progress is shown only while the song's own progress is in 0
                                    // to 99; the bar takes the event's value while the text takes
                                    // the song's value.
                                    public void progress(final Event event, final int progress, String tmpPath) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                final DownloadMediaEvent ev = (DownloadMediaEvent) event;
                                                if (ev.getObject() != null && ev.getObject() instanceof MediaBaseDBean) {

                                                    final String key = ((MediaBaseDBean) ev.getObject()).getKey();
                                                    if (((String) finalProgress.getTag()).equals(key)) {
                                                        if (_song.getProgress() >= 0 && _song.getProgress() < 100) {
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    finalFlipper.setVisibility(View.VISIBLE);
                                                                    finalFlipper.setDisplayedChild(0);
                                                                    finalProgress.setProgress(progress);
                                                                    finalProgressText.setText(_song.getProgress() + "%");
                                                                    System.out.println("_song.getProgress()" + _song.getProgress());

                                                                }
                                                            });

                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }

                                };
                                // Kept in the adapter so init() and Destroy() can unregister it
                                // later.
                                mAdapter.setCallback(_song.getKey(), callback);
                                // Registered under the download-event signature of this song, so
                                // only its own download reaches this row.
                                EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(_song).getSignature(), callback);

                                // Initial state when the row is drawn: a running download shows
                                // the bar, otherwise the free-gift or regular child, then child 3
                                // if the file exists.
                                if (_song.getProgress() >= 0 && _song.getProgress() < 100) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            holder1.flipper.setDisplayedChild(0);
                                            holder1.progress.setProgress(_song.getProgress());
                                            holder1.progressText.setText(_song.getProgress() + "%");
                                        }
                                    });
                                } else {
                                    if (_song.FREE_GIFT.equals("1")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                holder1.flipper.setDisplayedChild(4);
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                holder1.flipper.setDisplayedChild(1);
                                            }
                                        });

                                    }

                                    if (_song.isSongExists()) {
                                        if (!_song.DRM.equals("0") && (_song.KEY == null || _song.KEY.equals(""))) {
                                            _song.getSongFile().delete();
                                            return;
                                        }
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                holder1.flipper.setDisplayedChild(3);
                                                holder1.time.setText("00:00");
                                                try {
                                                    holder1.time.setText(Util.formatTime(Long.parseLong(_song.LENGTH) * 1000L));
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    }
                                }

                            } else {
                                // No stored record: the row shows child 2 with grey text
                                // 0xFF999999, and a click on it starts the purchase flow.
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        holder1.flipper.setDisplayedChild(2);
                                        holder1.song.setTextColor(0xFF999999);
                                    }

                                });

                            }
                        }

                    });
                }
                return convertView;
            }
        }


        /**
         * Handles the outcome of a user follow or unfollow: switches the fans flipper and
         * dismisses the progress dialog onClick opened. Only result code 0 sends a message here,
         * so other results leave the cancelable dialog up.
         */
        Handler changeFollowIcon = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case NOTIFICATION_FOLLOW:
                    mFansFlipper.setDisplayedChild(1);
                    dismissDialog(FOLLOWING);
                    break;
                case NOTIFICATION_UNFOLLOW:
                    mFansFlipper.setDisplayedChild(0);
                    dismissDialog(UNFOLLOWING);
                    break;
                }
            }
        };

        /**
         * Draws the three long-press menu rows from their position.
         */
        class GenLongClickItemView extends GenView {
            private LayoutInflater inflater;

            protected View genBody(Context context, View convertView, Object element, int position) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }

                ViewHolder holder;

                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.long_click, null);

                    holder = new ViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.long_click_image);
                    holder.text = (TextView) convertView.findViewById(R.id.long_click_text);

                    convertView.setTag(holder);
                }

                // Positions 0 to 2 match the indices handled by the long-press dialog's click
                // listener; any other position keeps the recycled row's content.
                switch (position) {
                case 0:
                    holder.image.setImageResource(R.drawable.icon_add2list);
                    holder.text.setText("加入清單");
                    break;
                case 1:
                    holder.image.setImageResource(R.drawable.icon_add2current);
                    holder.text.setText("加入現正播放");
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.icon_share);
                    holder.text.setText("分享");
                    break;
                }
                return convertView;
            }

            public class ViewHolder {
                ImageView image;

                TextView text;
            }

        }

        /**
         * Looks up the language name; when it is not cached, runs LangListEvent and retries the
         * lookup once after that event answers. A second null leaves the label unchanged.
         */
        public void refreshLang() {
            DataManager.getInstance().getLang(mAlbum.LANG_ID, new IDataGetCallback() {
                public void getData(final Object obj) {
                    if (obj != null) {
                        final LangDBean lang = (LangDBean) obj;
                        AlbumDetail.this.runOnUiThread(new Runnable() {

                            public void run() {
                                mLang.setText(lang.LANG_NAME);
                            }
                        });
                    } else {
                        final LangListEvent event = LangListEvent.getInstance();
                        event.addCallback(new IEventCallback() {

                            public void progress(Event event, int progress, String tmpPath) {

                            }

                            public void result(Event event, Object result) {
                                DataManager.getInstance().getLang(mAlbum.LANG_ID, new IDataGetCallback() {

                                    public void getData(final Object obj) {
                                        if (obj != null) {
                                            final LangDBean lang = (LangDBean) obj;
                                            AlbumDetail.this.runOnUiThread(new Runnable() {

                                                public void run() {
                                                    mLang.setText(lang.LANG_NAME);
                                                }
                                            });

                                        }
                                    }
                                });
                            }

                        });

                        EventManager.getInstance().execute(event);
                    }
                }

            });
        }

        /**
         * Called from onDestroy. Unregisters the booklet listener, the song listener and the row
         * callbacks held by the current adapter; those of earlier adapters were already dropped in
         * init().
         */
        public void Destroy() {
            EventManager.getInstance().unregisterListener(mDigitalAlbumCallback);
            DataManager.getInstance().unregisterSongListener(mSongCallback);
            Iterator<Map.Entry<String, IEventCallback>> it = mAdapter.getAllCallbacks().entrySet().iterator();
            while (it.hasNext()) {
                EventManager.getInstance().unregisterListener(it.next().getValue());
            }
        }

        /**
         * RELEASE_DATE holds seconds since the epoch, multiplied by 1000 for Date and shown as
         * yyyy.MM.dd in the device's default time zone; an empty or non-numeric value leaves the
         * label unchanged.
         */
        public void refreshDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            try {
                mDate.setText(sdf.format(new Date(Long.parseLong(mAlbum.RELEASE_DATE) * 1000L)));

            } catch (Exception e) {

            }
        }

        /**
         * Sets the fans flipper's starting child from refresh()'s user and singer lookups; unlike
         * changeFollowIcon it dismisses no dialog.
         */
        Handler initFollowIcon = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case NOTIFICATION_FOLLOW:
                    mFansFlipper.setDisplayedChild(1);
                    break;
                case NOTIFICATION_UNFOLLOW:
                    mFansFlipper.setDisplayedChild(0);
                    break;
                case NOTIFICATION_NOFOLLOW:
                    mFansFlipper.setDisplayedChild(2);
                    break;
                }
            }
         };



        /**
         * Dispatches clicks by view id for the singer name, share, follow, unfollow, booklet,
         * random play and select-all buttons.
         */
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.album_detail_info_desc_singer:
                // Opens the singer's detail screen with the album's singer id.
                Intent intent2 = new Intent(AlbumDetail.this, SingerDetail.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("singer_id", mAlbum.SINGER_ID);
                intent2.putExtras(bundle2);
                startActivity(intent2);
                break;
            case R.id.album_detail_option_share:
                if (mAlbum == null) {
                    return;
                }
                // Shares the album with both album_id and share_id set to the album id and text
                // "<singer>-<album>".
                Intent intent = new Intent(AlbumDetail.this, MusicShare.class);
                Bundle bundle = new Bundle();
                bundle.putInt("share_target", MusicShare.SHARE_TARGET_ALBUM);
                bundle.putString("album_id", mAlbum.ALBUM_ID);
                bundle.putString("share_id", mAlbum.ALBUM_ID);
                bundle.putString("share_content", mAlbum.SINGER_NAME + "-" + mAlbum.ALBUM_NAME);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.album_detail_option_fans_join:
                // Sends the follow request and opens the FOLLOWING dialog. On result code 0 it
                // updates the local user record, logs a status, requests the singer's statuses and
                // switches the icon.
                FollowSingerEvent follow = FollowSingerEvent.getInstance(mAlbum.SINGER_ID);
                follow.account = HamiMusic.getAccount(getContext());
                follow.addCallback(new IEventCallback() {
                    public void progress(Event event, int progress, String tmpPath) {

                    }

                    public void result(Event event, Object result) {

                        if (((ConnectionBean) result).getResultCode() == 0) {
                            DataManager.getInstance().getUser(HamiMusic.getAccount(AlbumDetail.this), new IDataGetCallback() {

                                public void getData(Object obj) {
                                    final UserDBean user = (UserDBean) obj;
                                    try {

                                        UserStatusDBean userStatus = new UserStatusDBean(AlbumDetail.this);
                                        userStatus.setPrivacy("1");
                                        userStatus.setShareId(mAlbum.SINGER_ID);
                                        userStatus.setShareNickName(user.nickname);
                                        userStatus.setShareSNS("");
                                        userStatus.setShareTarget("follow");
                                        userStatus.setMessage("追隨歌手");
                                        userStatus.setShareTitle(mAlbum.SINGER_NAME);
                                        userStatus.setShareTime(Long.toString(System.currentTimeMillis() / 1000L));
                                        userStatus.setShareUserName(user.ACCOUNT);
                                        userStatus.setStatusType("mystatus");

                                        String followID = user.followSingerID;
                                        if (!followID.equals("")) {
                                            // Appends the singer to the comma list, e.g. "3,12"
                                            // plus "7" gives "3,12,7", and an empty list gives
                                            // "7".
                                            followID = followID + "," + mAlbum.SINGER_ID;
                                        } else {
                                            followID = mAlbum.SINGER_ID;
                                        }
                                        user.setFollowID(followID);

                                        // countFollow must parse as an int; the follow count is
                                        // stored back as text one higher.
                                        int followCount = Integer.parseInt(user.countFollow);
                                        user.setFollowCount(Integer.toString(followCount + 1));

                                        // Fetches the last-modify value for "0", then runs a
                                        // status query for this singer whose signature is the
                                        // event class's simple name followed by the user's
                                        // followSingerID.
                                        DataManager.getInstance().getSingerStatusLastModifyAsync("0", new IDataGetCallback() {

                                            public void getData(Object obj) {
                                                String lastModify = (String) obj;
                                                QuerySingerStatusEvent status = QuerySingerStatusEvent.getInstance(mAlbum.SINGER_ID, lastModify);
                                                status.setSignature(QuerySingerStatusEvent.class.getSimpleName() + user.followSingerID);
                                                EventManager.getInstance().execute(status);
                                            }
                                        });

                                        // The status row and the user update are written without
                                        // waiting for the status query started above.
                                        DataManager.getInstance().insertStatus(userStatus);

                                        DataManager.getInstance().updateUser(user);
                                    } catch (UnsupportedTypeException e) {
                                        e.printStackTrace();
                                    } catch (DatabaseUnavailableException e) {
                                        e.printStackTrace();
                                    }
                                }

                            });

                            // Sent right after the user lookup is requested, so the icon switches
                            // without waiting for the local updates.
                            changeFollowIcon.sendEmptyMessage(NOTIFICATION_FOLLOW);

                        }
                    }
                });
                EventManager.getInstance().execute(follow);
                // Dialog shown after the request is executed; changeFollowIcon dismisses it on
                // success.
                showDialog(FOLLOWING);
                break;

            case R.id.album_detail_option_fans_quit:
                // Mirrors the follow flow: on result code 0 the singer is removed from the user's
                // list, the count drops by one, cached singer statuses are deleted and an unfollow
                // status is logged.
                UnFollowSingerEvent unFollow = UnFollowSingerEvent.getInstance(mAlbum.SINGER_ID);
                unFollow.addCallback(new IEventCallback() {

                    public void progress(Event event, int progress, String tmpPath) {

                    }

                    public void result(Event event, Object result) {
                        if (((ConnectionBean) result).getResultCode() == 0) {

                            DataManager.getInstance().getUser(HamiMusic.getAccount(AlbumDetail.this), new IDataGetCallback() {

                                public void getData(Object obj) {
                                    UserDBean user = (UserDBean) obj;
                                    try {

                                        UserStatusDBean userStatus = new UserStatusDBean(AlbumDetail.this);
                                        userStatus.setPrivacy("1");
                                        userStatus.setShareId(mAlbum.SINGER_ID);
                                        userStatus.setShareNickName(user.nickname);
                                        userStatus.setShareSNS("");
                                        userStatus.setShareTarget("follow");
                                        userStatus.setMessage("取消追隨");
                                        userStatus.setShareTitle(mAlbum.SINGER_NAME);
                                        userStatus.setShareTime(Long.toString(System.currentTimeMillis() / 1000L));
                                        userStatus.setShareUserName(user.ACCOUNT);
                                        userStatus.setStatusType("mystatus");

                                        String followID = user.followSingerID;
                                        if (!followID.equals("")) {

                                            // The whole ID is removed with one comma, e.g. "7,9"
                                            // minus "9" gives "7" and "11,1" minus "1" gives "11".
                                            followID = ("," + followID + ",").replace("," + mAlbum.SINGER_ID + ",", ",").replaceAll("^,|,$", "");

                                        } else {
                                            followID = "";
                                        }
                                        user.setFollowID(followID);

                                        int followCount = Integer.parseInt(user.countFollow);
                                        // countFollow must parse as an int; the stored count is
                                        // one lower, e.g. "5" becomes "4".
                                        user.setFollowCount(Integer.toString(followCount - 1));

                                        // Removes the singer's stored statuses.
                                        DataManager.getInstance().deleteSingerStatus(mAlbum.SINGER_ID);

                                        DataManager.getInstance().insertStatus(userStatus);

                                        DataManager.getInstance().updateUser(user);
                                    } catch (UnsupportedTypeException e) {
                                        e.printStackTrace();
                                    } catch (DatabaseUnavailableException e) {
                                        e.printStackTrace();
                                    }
                                }

                            });

                            changeFollowIcon.sendEmptyMessage(NOTIFICATION_UNFOLLOW);

                        }

                    }
                });
                EventManager.getInstance().execute(unFollow);
                showDialog(UNFOLLOWING);
                break;

            case R.id.album_detail_option_digital_enable:
                // An existing booklet opens in BookletMain with its folder path plus a trailing
                // "/", and any of the "song", "rcsong" or "rbt" players that is playing is paused.
                // Without the file the download choice (child 2) shows.
                if (mAlbum.isBookletExists()) {
                    Intent intent1 = new Intent(getContext(), BookletMain.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("file_root", mAlbum.getBookletFile().getParent() + "/");
                    bundle1.putString("booklet_id", mAlbum.ALBUM_ID);
                    intent1.putExtras(bundle1);
                    getContext().startActivity(intent1);

                    if (MediaController.getInstance().isPlaying("song") || MediaController.getInstance().isPlaying("rcsong") || MediaController.getInstance().isPlaying("rbt")) {
                        MediaController.getInstance().pause();
                    }

                } else {
                    mDigitalFlipper.setDisplayedChild(2);
                }
                break;
            case R.id.album_detail_option_digital_dl:
                // The download starts with a null callback; its progress and completion reach
                // mDigitalAlbumCallback, registered by signature in refresh().
                if (!mAlbum.isBookletExists()) {
                    mDigitalFlipper.setDisplayedChild(3);
                    mAlbum.downloadBooklet(null);
                } else {
                    mDigitalFlipper.setDisplayedChild(1);
                }
                break;
            case R.id.album_detail_tool_random:
                // Same call as item 4 of the select-all menu.
                Util.playSongList(getContext(), mSongList, "song", true, null);
                break;
            case R.id.album_detail_tool_selectall:
                // Menu indices: 0 download every song, 1 add all to a list, 2 add all to now
                // playing, 3 play the list with false, 4 play it with true.
                new AlertDialog.Builder(AlbumDetail.this).setTitle("功能選單").setAdapter(new SelectAllAdapter(AlbumDetail.this, 0x02), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            for (SongDBean song : mSongList) {
                                song.download();
                            }
                            break;
                        case 1:
                            // Joins every song as "<SONG_ID>*SongDBean" separated by "|", e.g. two
                            // songs give "101*SongDBean|102*SongDBean".
                            StringBuilder idList = new StringBuilder();
                            for (int i = 0; i < mSongList.size(); i++) {
                                if (idList.length() != 0) {
                                    idList.append("|");
                                }
                                idList.append(mSongList.get(i).SONG_ID).append("*").append(SongDBean.class.getSimpleName());
                            }

                            Intent intent = new Intent(AlbumDetail.this, Add2List.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            bundle.putString("song", idList.toString());
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case 2:
                            Util.addCurrSonglist(mSongList, AlbumDetail.this);
                            break;
                        case 3:
                            Util.playSongList(AlbumDetailView.this.getContext(), mSongList, "song", false, null);
                            break;
                        case 4:
                            Util.playSongList(AlbumDetailView.this.getContext(), mSongList, "song", true, null);
                            break;
                        }
                    }
                }).show();
                break;
            }
        }

        /**
         * Booklet download listener: progress 0 to 99 updates the bar and its percentage text, and
         * any result shows child 1 without inspecting the result.
         */
        class DigitalAlbumCallback implements IEventCallback {

            public void progress(Event event, final int progress, String tmpPath) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress >= 0 && progress < 100) {
                            mDigitalProgressBar.setProgress(progress);
                            mDigitalProgressText.setText(progress + "%");
                        }
                    }
                });
            }

            public void result(Event event, Object result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mDigitalFlipper.setDisplayedChild(1);
                    }
                });
            }

        }

        DigitalAlbumCallback mDigitalAlbumCallback = new DigitalAlbumCallback();

        /**
         * Any change or completion reported by DataManager redraws the list through mHandler;
         * redrawn rows run genBody again, which re-reads each song's record.
         */
        class SongCallback implements IDataCallback {

            public void onChanged(List<?> list) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            public void onComplete(List<?> list) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

        }

        /**
         * Created while the view is built on the UI thread, so posted work runs there; it is ready
         * before the constructor body's listeners use it.
         */
        Handler mHandler = new Handler();

        SongCallback mSongCallback = new SongCallback();

    }

    /**
     * Activity-level handler created with the activity on the UI thread; init(), refresh() and the
     * row callbacks post their view updates through it.
     */
    private Handler handler = new Handler();

    /**
     * On the global exit-login event, dismisses the most recent progress dialog if it is still
     * showing.
     */
    class ExitLoginCallback implements IEventCallback {

        public void progress(Event event, int progress, String tmpPath) {

        }

        public void result(Event event, Object result) {

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

    }

    ExitLoginCallback mExitLoginCallback = new ExitLoginCallback();



    /**
     * 建立購買歌曲與追隨歌手用的進度對話框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity calls this once per dialog id on its first showDialog, so each id gets its
        // own ProgressDialog, all indeterminate and cancelable.
        dialog = new ProgressDialog(this);
        switch (id) {
        case 0:
            dialog.setMessage("購買歌曲中，請稍待");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        case 1:
            dialog.setMessage("購買歌曲中，請稍待");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        case FOLLOWING:
            dialog.setMessage("追隨中，請稍待");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        case UNFOLLOWING:
            dialog.setMessage("取消追隨中，請稍待");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        }
        // Ids other than these four fall back to the default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Message codes for initFollowIcon and changeFollowIcon; NOTIFICATION_NOFOLLOW is handled only
     * by initFollowIcon, and these values are separate from the dialog ids.
     */
    private static final int NOTIFICATION_FOLLOW = 0;

    private static final int NOTIFICATION_UNFOLLOW = 1;

    private static final int NOTIFICATION_NOFOLLOW = 2;

}
