/*
 * A single shared radio panel lets the user pick a channel on a cyclic wheel and plays that
 * channel's songs through the shared MediaController under the "rcsong" key. Channel and song
 * lists arrive through DataManager listeners, which refill the wheel and restart playback. Global
 * radio events from EventManager switch the play/stop button and send timed listening logs.
 * registerCallback attaches these listeners and clear, reached through destroy, detaches them.
 * Worker threads post their UI changes through mHandler, and the chosen channel id is kept in
 * shared preferences so the wheel reopens on it.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralWheelAdapter;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.widget.wheel.OnWheelScrollListener;
import com.weldevan.component.widget.wheel.WheelView;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.common.Buy;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.BatchLogEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.RcListEvent;
import com.weldevan.hamimusic.event.SendLogEvent;
import com.weldevan.hamimusic.event.base.ConnectionEvent;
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
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for every control wired in init, and onClick dispatches on the view
 * id.
 */
public class RadioPlayingView extends RelativeLayout implements
		View.OnClickListener {
	/**
	 * Name of the shared-preferences file that holds the last played channel.
	 */
	private final String PREF_RADIO = "radio";
	/**
	 * Key under which the last played channel id is stored.
	 */
	private final String PREF_RADIO_LASTRC = "last_rc";
	/**
	 * Assigned only through setContext and used when a purchase is started; every other call uses
	 * getContext, which is the application context the instance was built with.
	 */
	Context mContext;
	RelativeLayout mLayout;
	WebView mBanner;
	RelativeLayout mPanelLayout;
	ImageView mRcCoverView;
	TextView mRcNameView;
	ImageView mListRcSongs;
	ImageView mPrevView;
	ImageView mPlayView;
	ImageView mStopView;
	ImageView mNextView;
	ImageView mFavoriteView;
	ImageView mUnFavoriteView;
	ImageView mTipsView;
	ImageView mBuySong;
	ImageView mBoughtSong;
	ViewFlipper mBuyFlipper;
	ViewFlipper mFavoriteFlipper;
	ViewFlipper mPlayStopFlipper;
	RelativeLayout mTipsLayout;
	ImageView mTipsBg;
	ImageView mTipsContent;
	GeneralWheelAdapter<?> mAdapter;
	WheelView mWheelView;
	/**
	 * Bound to the thread that builds the view; worker threads and data callbacks post their UI
	 * updates through it.
	 */
	Handler mHandler = new Handler();
	/**
	 * The one instance handed out by getInstance and cleared by destroy.
	 */
	private static RadioPlayingView mRadioPlayingView;
	/**
	 * Backs the wheel adapter; setRcs replaces the whole list, and wheel positions index into it.
	 */
	List<RcDBean> mRcList = new ArrayList<RcDBean>();
	RadioPlayingCallback mMediaCallback = new RadioPlayingCallback();
	/**
	 * Channel whose songs make up the current playlist; null until the first play and set back to
	 * null by clear.
	 */
	RcDBean mCurrRc = null;
	String mCurrSongsJSON = "";
	MediaController mMediaController = MediaController.getInstance();
	/**
	 * Playback state of the "rcsong" instance: mMediaList holds the playlist and mCurrIndex the
	 * playing position, where -1 means no song.
	 */
	InstanceParameters mInstanceParameters = mMediaController
			.getInstanceParameters("rcsong");
	/**
	 * Song-list signature of mCurrRc at the time it was last played, compared in play to skip a
	 * restart.
	 */
	private long mCurrSignature;

	public RadioPlayingCallback getRadioPlayingCallback() {
		return mMediaCallback;
	}

	/**
	 * Returns "-2" when nothing has been saved, so getLastRcIndex falls back to position 0 unless
	 * a channel really has that id.
	 */
	private String getLastRc() {
		return getContext().getSharedPreferences(PREF_RADIO, Context.MODE_PRIVATE).getString(
				PREF_RADIO_LASTRC, "-2");
	}

	/**
	 * commit writes synchronously; play calls this from its worker thread, not the UI thread.
	 */
	private void setLastRc(String rcId) {
		getContext().getSharedPreferences(PREF_RADIO, Context.MODE_PRIVATE).edit()
				.putString(PREF_RADIO_LASTRC, rcId).commit();
	}

	/**
	 * The instance is built with the application context so it can outlive any activity; contexts
	 * passed to later calls are ignored.
	 */
	public static RadioPlayingView getInstance(Context context) {
		if (mRadioPlayingView == null) {
			mRadioPlayingView = new RadioPlayingView(context.getApplicationContext());
		}
		return mRadioPlayingView;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Detaches the listeners and drops the instance, so the next getInstance inflates a fresh
	 * view; any exception is only printed.
	 */
	public static void destroy() {
		try {
			if (mRadioPlayingView != null) {
				mRadioPlayingView.clear();
			}
			mRadioPlayingView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes exactly what registerCallback attached and forgets the current channel; it does not
	 * stop playback or detach the view.
	 */
	protected void clear() {
		mCurrRc = null;
		DataManager.getInstance().unregisterRcListener(mRcDataCallback);
		DataManager.getInstance().unregisterRcSongListener(mRcSongDataCallback);
		EventManager.getInstance().unregisterListener(mRadioStoppedCallback);
		EventManager.getInstance().unregisterListener(mRadioPlayedCallback);
		EventManager.getInstance().unregisterListener(mRadioProgressCallback);
	}

	/**
	 * Set from outside; when true, a changed channel list makes RcDataCallback start playing the
	 * restored channel.
	 */
	boolean mPause;

	public void setPause(boolean pause) {
		mPause = pause;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private RadioPlayingView(Context context) {
		super(context);
		init();
	}

	/**
	 * Inflates the layout, binds the views, gives the wheel an empty adapter, then calls reset to
	 * add the scroll listener, request the channel list and set repeat-all.
	 */
	private void init() {
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.radio, this, true);
		mRcCoverView = (ImageView) findViewById(R.id.radio_cover);
		mRcNameView = (TextView) findViewById(R.id.radio_rcname);
		mListRcSongs = (ImageView) findViewById(R.id.radio_listallsongs);
		mRcSongNameView = (TextView) findViewById(R.id.radio_song_name);
		mRcSongDescView = (TextView) findViewById(R.id.radio_song_others);
		mFavoriteFlipper = (ViewFlipper) findViewById(R.id.radio_love_flipper);
		mFavoriteView = (ImageView) findViewById(R.id.radio_love);
		mBuySong = (ImageView) findViewById(R.id.radio_buy);
		mBoughtSong = (ImageView) findViewById(R.id.radio_bought);
		mBuyFlipper = (ViewFlipper) findViewById(R.id.radio_buy_flipper);
		mUnFavoriteView = (ImageView) findViewById(R.id.radio_loved);
		mPlayStopFlipper = (ViewFlipper) findViewById(R.id.radio_play_stop);
		mPlayView = (ImageView) findViewById(R.id.radio_play);
		mStopView = (ImageView) findViewById(R.id.radio_stop);
		mPrevView = (ImageView) findViewById(R.id.radio_prev);
		mNextView = (ImageView) findViewById(R.id.radio_next);
		mWheelView = (WheelView) findViewById(R.id.radio_wheel);
		mBanner = (WebView) findViewById(R.id.radio_banner);
		mPanelLayout = (RelativeLayout) findViewById(R.id.radio_panel_layout);
		mLayout = (RelativeLayout) findViewById(R.id.radio_layout);

		mBuySong.setOnClickListener(this);
		mBoughtSong.setOnClickListener(this);
		mRcCoverView.setOnClickListener(this);
		mListRcSongs.setOnClickListener(this);
		mFavoriteView.setOnClickListener(this);
		mUnFavoriteView.setOnClickListener(this);
		mPlayView.setOnClickListener(this);
		mStopView.setOnClickListener(this);
		mPrevView.setOnClickListener(this);
		mNextView.setOnClickListener(this);
		// Starts empty; setRcs swaps in a new adapter once the channel list arrives.
		mAdapter = new GeneralWheelAdapter<RcDBean>(getContext(),
				new WheelListItemView(), mRcList);
		mWheelView.setAdapter(mAdapter);
		// Cyclic, so scrolling past the last channel wraps to the first.
		mWheelView.setCyclic(true);
		mWheelView.setCenterDrawableResource(R.drawable.d_bg02);
		reset();
	}

	/**
	 * Not called by the constructor, so the owner must call it before data or radio events reach
	 * this view.
	 */
	public void registerCallback() {
		DataManager.getInstance().registerRcSongListener(mRcSongDataCallback);
		DataManager.getInstance().registerRcListener(mRcDataCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent
						.getInstance(GlobalEvent.TYPE.RADIO_STOPPED)
						.getSignature(), mRadioStoppedCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent
						.getInstance(GlobalEvent.TYPE.RADIO_PLAYING)
						.getSignature(), mRadioPlayedCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent
						.getInstance(GlobalEvent.TYPE.RADIO_PROGRESS)
						.getSignature(), mRadioProgressCallback);
	}

	/**
	 * Each call adds one more scroll listener to the wheel.
	 */
	public void reset() {
		mWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// When scrolling stops, the centred channel is played; play returns at once if it
				// is the same channel with an unchanged song list.
				play(mRcList.get(wheel.getCurrentItem()));
			}
		});
		// Requests the channel list; the answer comes back through mRcDataCallback only after
		// registerCallback.
		refresh();
		// Repeat-all makes next and previous wrap around the channel's playlist.
		mInstanceParameters.mRepeatMode = MediaController.REPEAT_MODE_ALL;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The banner is shown only when the space below the control panel is at least 90 dp; for
		// example, at density 2 that means 180 px. This check runs on every layout pass that meets
		// it.
		int panel = mPanelLayout.getBottom();
		int layoutHeight = mLayout.getHeight();
		int require = (int) (90 * HamiMusic.DISPLAY_METRICS.density);// 需要空餘以顯示banner
		if (layoutHeight - panel >= require) {
			// The banner becomes visible only when its page has finished loading.
			mBanner.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mBanner.setVisibility(View.VISIBLE);
					mBanner.setVerticalScrollBarEnabled(false);
					mBanner.setHorizontalScrollBarEnabled(false);
				}
			});
			// Waits one second on a background thread, then posts loadUrl back to the handler's
			// thread, because WebView calls must run there.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mBanner.loadUrl("http://musicstore.example/page/player_ad");
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Finds the saved channel id in the list by linear search and returns 0 when the list is empty
	 * or the id is absent.
	 */
	int getLastRcIndex(List<RcDBean> list) {
		int currentIndex = 0;
		String lastRcId = getLastRc();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).RC_ID.equals(lastRcId)) {
				currentIndex = i;
				break;
			}
		}
		return currentIndex;
	}

	/**
	 * Flips the favourite icon only when the song now playing in the radio instance has this id;
	 * showNext toggles between the two flipper children. An invalid index throws inside the try,
	 * and the exception is only printed.
	 */
	public void toggleMyFavorite(String SONG_ID) {
		InstanceParameters params = mMediaController
				.getInstanceParameters("rcsong");
		try {
			MediaBaseDBean medium = params.mMediaList.get(params.mCurrIndex);
			if (medium instanceof RcSongDBean) {
				if (((RcSongDBean) medium).SONG_ID.equals(SONG_ID)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mFavoriteFlipper.showNext();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All work runs on the handler thread. With no current song it blanks the song details and
	 * disables the favourite buttons; otherwise it fills the details and starts asynchronous
	 * checks for favourite state, ownership and the cover.
	 */
	public void updateInfo() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mInstanceParameters.mCurrIndex == -1) {
					mRcCoverView.setImageResource(R.drawable.cover_65x65);
					mRcSongNameView.setText("");
					mRcSongDescView.setText("");
					mFavoriteView.setEnabled(false);
					mUnFavoriteView.setEnabled(false);
					mFavoriteFlipper.setDisplayedChild(0);
				} else {
					// Guards against an index beyond a playlist that has shrunk since the index
					// was set.
					if (mInstanceParameters.mCurrIndex < mInstanceParameters.mMediaList
							.size()) {
						MediaBaseDBean medium = (MediaBaseDBean) mInstanceParameters.mMediaList
								.get(mInstanceParameters.mCurrIndex);
						if (medium instanceof RcSongDBean) {
							final RcSongDBean rcSong = (RcSongDBean) medium;
							mFavoriteView.setEnabled(true);
							mUnFavoriteView.setEnabled(true);
							// The song counts as a favourite when the favourites channel's song
							// list contains it, which selects flipper child 1.
							DataManager.getInstance().getMyFavoriteRc(
									new IDataGetCallback() {
										@Override
										public void getData(Object obj) {
											if (obj instanceof RcDBean) {
												RcDBean rc = (RcDBean) obj;
												if (rc.getRcSongs().contains(
														rcSong)) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															mFavoriteFlipper
																	.setDisplayedChild(1);
														}
													});
												} else {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															mFavoriteFlipper
																	.setDisplayedChild(0);
														}
													});
												}
											}
										}
									});
							// Ownership decides the buy button: a missing song record or one not
							// owned leaves buying enabled, and an owned one shows the bought
							// state.
							DataManager.getInstance().getSong(rcSong.SONG_ID,
									new IDataGetCallback() {
										@Override
										public void getData(final Object obj) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													if (obj == null
															|| !(obj instanceof SongDBean)) {
														mBuySong.setEnabled(true);
														mBuyFlipper
																.setDisplayedChild(0);
													} else {
														SongDBean song = (SongDBean) obj;
														if (song.isMyOwner()) {
															mBuySong.setEnabled(false);
															mBuyFlipper
																	.setDisplayedChild(1);
														} else {
															mBuySong.setEnabled(true);
															mBuyFlipper
																	.setDisplayedChild(0);
														}
													}
												}
											});
										}
									});
							mRcSongNameView.setText(rcSong.SONG_NAME);
							// Builds the subtitle; for example, singer "A" and album "B" give "A
							// B", while a null or empty singer gives just "B".
							StringBuilder sb = new StringBuilder();
							if (rcSong.SINGER_NAME != null
									&& rcSong.SINGER_NAME.length() > 0) {
								sb.append(rcSong.SINGER_NAME);
								sb.append(" ");
							}
							sb.append(rcSong.ALBUM_NAME);
							mRcSongDescView.setText(sb.toString());
							// 更新封面
							ResourceManager
									.getInstance()
									.asyncLoad(
											rcSong,
											ResourceManager.TYPE_SMALL,
											new IResourceCallback() {
												@Override
												public void onLoading(
														IResourceBean bean) {
													mRcCoverView
															.setImageResource(R.drawable.cover_65x65);
												}

												@Override
												public void onLoaded(
														Bitmap bitmap,
														IResourceBean bean) {
													// The bitmap is applied only if the same song object
													// is still at the current index, so a slow load
													// cannot overwrite the cover of a newer track.
													if (bitmap != null
															&& mInstanceParameters.mMediaList
																	.get(mInstanceParameters.mCurrIndex) == rcSong) {
														mRcCoverView
																.setImageBitmap(bitmap);
													}
												}
											});
						}
					}
				}
			}
		});
	}

	/**
	 * Returns null before any channel has been played.
	 */
	public String getRCID() {
		return mCurrRc != null ? mCurrRc.RC_ID : null;
	}

	/**
	 * This runs on a new thread. If the same radio is already current and its song list has the same
	 * signature as the last one played, the call returns without restarting playback. Repeated
	 * change notifications for an unchanged list are therefore no-ops.
	 */
	public void play(final RcDBean rc) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The first play after creation or clear always proceeds and saves the channel id.
				if (mCurrRc == null) {
					mCurrRc = rc;
					setLastRc(rc.RC_ID);
				} else {
					// Channels whose songs loaded in the same millisecond share a signature, so
					// it only tells an unchanged list of the same channel.
					if (mCurrRc.RC_ID.equals(rc.RC_ID) && mCurrSignature == rc.getRcSongsSignature())
						return;
					mCurrRc = rc;
					setLastRc(rc.RC_ID);
				}
				// Recorded before playback starts, so a repeat notification for the same list
				// returns early.
				mCurrSignature = mCurrRc.getRcSongsSignature();
				// Each block checks again that rc is still current, because another play thread
				// may have replaced mCurrRc in the meantime, and that newer call then owns the
				// title and playlist.
				synchronized (mCurrRc) {
					if (!rc.equals(mCurrRc)) {
						return;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mRcNameView.setText(rc.RC_NAME);
						}
					});
				}
				synchronized (mCurrRc) {
					if (!rc.equals(mCurrRc)) {
						return;
					}
					try {
						// Loads the channel's songs as the radio playlist and starts from the
						// first song.
						mMediaController.setPlaylist(
								"rcsong",
								mCurrRc.getRcSongs());
						if (mCurrRc.getRcSongs().size() > 0) {
							mMediaController.play(
									"rcsong", 0,
									mMediaCallback);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									NotifyView.getInstance(getContext())
											.issue("歌曲載入中，請稍候");
								}
							});
						} else {
							// An empty channel pauses playback and lets updateInfo show the blank
							// state.
							mMediaController.pause();
							updateInfo();
						}
					} catch (InvalidPlaylistException e) {
						e.printStackTrace();
					}
				}
				synchronized (mCurrRc) {
					if (!rc.equals(mCurrRc)) {
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * Returns the channel centred on the wheel, which can differ from mCurrRc; List.get throws
	 * when the wheel list is empty.
	 */
	public RcDBean getCurrRc() {
		return mRcList.get(mWheelView.getCurrentItem());
	}

	TextView mRcSongNameView;
	TextView mRcSongDescView;

	/**
	 * The new adapter is built right away, but it is attached to the wheel on the handler thread.
	 */
	private synchronized void setRcs(final List<RcDBean> rcs) {
		mRcList = rcs;
		mAdapter = new GeneralWheelAdapter<RcDBean>(getContext(),
				new WheelListItemView(), mRcList);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWheelView.setAdapter(mAdapter);
				if (mWheelView.getCurrentItem() >= rcs.size()) {
				}
			}
		});
	}

	/**
	 * A view can have only one parent, so the shared instance must be detached before it is added
	 * elsewhere.
	 */
	public void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(this);
		}
	}

	/**
	 * Fires the channel-list event; the result comes back asynchronously through DataManager.
	 */
	public void refresh() {
		RcListEvent event = RcListEvent.getInstance();
		EventManager.getInstance().execute(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_listallsongs:
			// Opens the song list of the wheel's centred channel and then closes the player.
			GlobalEvent event = GlobalEvent
					.getInstance(GlobalEvent.TYPE.RADIOPAGE_CHANGE2RCLIST);
			event.setObj(mRcList.get(mWheelView.getCurrentItem()));
			EventManager.getInstance().execute(event);
			event = GlobalEvent
					.getInstance(GlobalEvent.TYPE.RADIOPAGE_CLOSEPLAYER);
			EventManager.getInstance().execute(event);
			break;
		case R.id.radio_cover:
			event = GlobalEvent
					.getInstance(GlobalEvent.TYPE.RADIOPAGE_CHANGE2ALBUMLIST);
			try {
				AlbumDBean album = new AlbumDBean(v.getContext());
				// Builds a composite album id; for example, album "12" on channel "7" gives
				// "12:7". Any failure is swallowed, so the tap then does nothing.
				album.ALBUM_ID = ((RcSongDBean)mCurrRc.getRcSongs().get(mInstanceParameters.mCurrIndex)).ALBUM_ID + ":" + mCurrRc.RC_ID;
				event.setObj(album);
				EventManager.getInstance().execute(event);
				event = GlobalEvent
						.getInstance(GlobalEvent.TYPE.RADIOPAGE_CLOSEPLAYER);
				EventManager.getInstance().execute(event);
			} catch (UnsupportedTypeException
					| DatabaseUnavailableException e) {
			} catch (Exception e) {
			}
			break;
		case R.id.radio_love:
			// The icon is flipped before the result arrives and flipped back if adding fails.
			mFavoriteFlipper.showNext();
			if(mCurrRc != null && mCurrRc.getRcSongs() != null){
				((RcSongDBean) mCurrRc.getRcSongs().get(mInstanceParameters.mCurrIndex)).addToFavorite(new IEventCallback() {
					@Override
					public void result(Event event, Object result) {
						boolean isSuccess = false;
						if(result instanceof Boolean){
							isSuccess = (Boolean)result;
						}
						if(!isSuccess){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mFavoriteFlipper.showNext();
								}
							});							
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(),
											"已加入我的最愛", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
					@Override
					public void progress(Event event, int progress, String tmpFileName) {
					}
				}, mCurrRc.RC_ID, null);
			}
			break;
		case R.id.radio_loved:
			if(mCurrRc != null && mCurrRc.getRcSongs() != null){
				// The icon is flipped first and flipped back if removal fails.
				mFavoriteFlipper.showNext();
				((RcSongDBean) mCurrRc.getRcSongs().get(mInstanceParameters.mCurrIndex)).removeFromFavorite(new IEventCallback() {
					@Override
					public void result(Event event, Object result) {
						boolean isSuccess = false;
						if(result instanceof Boolean){
							isSuccess = (Boolean)result;
						}
						if(!isSuccess){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mFavoriteFlipper.showNext();
								}
							});							
						} else {
							// This branch applies only when the current radio is the favorites
							// radio. The media list is rebuilt as a new copy of its songs. An
							// emptied list sets the index to -1 and pauses. Otherwise, whatever
							// song now sits at the index is played, wrapping to the first song
							// when the index has passed the end.
							if(mCurrRc != null){
								if(mCurrRc.RC_ID.equals(RcDBean.obtainMyFavorite(getContext()).RC_ID)){
									List<MediaBaseDBean> mediaList = new ArrayList<MediaBaseDBean>();
									mediaList.addAll(mCurrRc.getRcSongs());
									mInstanceParameters.mMediaList = mediaList;
									if(mInstanceParameters.mMediaList.size() == 0){
										mInstanceParameters.mCurrIndex = -1;
									} else if(mInstanceParameters.mCurrIndex >= mInstanceParameters.mMediaList.size()){
										mInstanceParameters.mCurrIndex = 0;
									}
									if(mInstanceParameters.mCurrIndex < 0){
										mMediaController.pause();
										updateInfo();
									} else {
										mMediaController.play("rcsong",
												mInstanceParameters.mCurrIndex, mMediaCallback);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												NotifyView.getInstance(getContext())
														.issue("歌曲載入中，請稍候");
											}
										});
									}									
								}
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(),
											"已從我的最愛移除", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
					@Override
					public void progress(Event event, int progress, String tmpFileName) {
					}
				}, null);
			}
			break;
		case R.id.radio_buy:
			// Only a valid index holding a radio song starts a purchase.
			if (mInstanceParameters.mCurrIndex < mInstanceParameters.mMediaList
					.size()) {
				MediaBaseDBean medium = mInstanceParameters.mMediaList
						.get(mInstanceParameters.mCurrIndex);
				if (medium instanceof RcSongDBean) {
					RcSongDBean rcSong = (RcSongDBean) medium;
					// Uses mContext from setContext rather than the application context, so
					// setContext must have been called first.
					Buy.issue(mContext, rcSong.ALBUM_ID, rcSong.SONG_ID, new IEventCallback(){
						@Override
						public void result(Event event, Object result) {
							if(result != null
									&& result instanceof ConnectionBean){
								ConnectionBean bean = (ConnectionBean) result;
								// A result code of 0 counts as a successful purchase and switches
								// to the bought state.
								if(bean.getResultCode() == 0){
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											mBuySong.setEnabled(false);
											mBuyFlipper.setDisplayedChild(1);
										}
									});
								}
							}
						}
						@Override
						public void progress(Event event, int progress,
								String tmpFileName) {
						}
					}, mCurrRc.RC_ID, true);
				}
			}
			break;
		case R.id.radio_bought:
			Toast.makeText(getContext(), "此歌曲已購買", Toast.LENGTH_SHORT).show();
			break;
		case R.id.radio_play:
			// The button switches to stop only when resume reports that it succeeded.
			if (mMediaController.resume("rcsong")) {
				mPlayStopFlipper.setDisplayedChild(1);
			}
			break;
		case R.id.radio_stop:
			mMediaController.pause();
			mPlayStopFlipper.setDisplayedChild(0);
			break;
		case R.id.radio_prev:
			// Previous and next follow the repeat-all mode set in reset, so they wrap at the ends
			// of the playlist.
			mMediaController.playPrev("rcsong",
					mMediaCallback);
			NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
			break;
		case R.id.radio_next:
			mMediaController.playNext("rcsong",
					mMediaCallback);
			NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
			break;
		}
	}

	/**
	 * Reloads and replays the favourites channel when it is current; it needs mCurrRc to be
	 * non-null, or the equals call throws.
	 */
	public void invalidMyFavorite() {
		if(mCurrRc.equals(RcDBean.obtainMyFavorite(getContext()))){
			DataManager.getInstance().getMyFavoriteRc(new IDataGetCallback(){
				@Override
				public void getData(final Object obj) {
					try{
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								RcDBean myFavorite = (RcDBean) obj;
								// Replacing mCurrRc with the reloaded object means play compares
								// its id and signature against the newly loaded song list.
								mCurrRc = myFavorite;
								play(mCurrRc);
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
		
	}

	/**
	 * Builds each wheel row as a vertical pair of single-line texts and reuses a row whenever
	 * convertView carries a ViewHolder tag.
	 */
	class WheelListItemView extends GenView {
		public class ViewHolder {
			LinearLayout layout;
			TextView rcName;
			TextView rcIntro;
		}

		@Override
		protected View genBody(Context context, View convertView,
				Object element, int index) {
			ViewHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				DisplayMetrics dm = HamiMusic.DISPLAY_METRICS;
				holder = new ViewHolder();
				holder.layout = new LinearLayout(context);
				holder.rcName = new TextView(context);
				holder.rcIntro = new TextView(context);
				holder.rcName.setSingleLine();
				holder.rcIntro.setSingleLine();
				holder.rcName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				holder.rcIntro.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				holder.rcName.setTextColor(Color.BLACK);
				holder.rcIntro.setTextColor(0xff666666);

				// Tablets get larger text than phones: 50 and 35 against 20 and 14.
				if(HamiMusic.isPad()){
					holder.rcName.setTextSize(50);
					holder.rcIntro.setTextSize(35);					
				} else {
					holder.rcName.setTextSize(20);
					holder.rcIntro.setTextSize(14);					
				}
				holder.layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// Weights 7 and 10 split the row height between the name and the intro.
				param1.weight = 7;
				param2.weight = 10;

				// Scales sizes against a 320 px width; for example, 720 px gives a rate of 2.25, a
				// minimum height of 103 px and a left margin of 157 px.
				float rate = dm.widthPixels / 320f;
				holder.layout.setMinimumHeight((int) (46 * rate));
				param1.leftMargin = (int) (70 * rate);
				param2.leftMargin = (int) (70 * rate);
				holder.layout.addView(holder.rcName, param1);
				holder.layout.addView(holder.rcIntro, param2);
				convertView = holder.layout;
				convertView.setTag(holder);
			}
			// Rows for anything other than a channel keep whatever text they had before.
			if (element instanceof RcDBean) {
				RcDBean rc = (RcDBean) element;
				holder.rcName.setText(rc.RC_NAME);
				holder.rcIntro.setText(rc.RC_INTRO);
			}
			return convertView;
		}
	}

	/**
	 * On a radio-stopped event, switches the flipper back to the play button.
	 */
	class RadioStoppedCallback implements IEventCallback {
		@Override
		public void result(Event event, Object result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlayStopFlipper.setDisplayedChild(0);
				}
			});
		}
		@Override
		public void progress(Event event, int progress, String tmpFileName) {
		}
	}

	/**
	 * Switches to the stop button only when the active media instance is the radio one, so
	 * playback elsewhere does not change this panel.
	 */
	class RadioPlayedCallback implements IEventCallback {
		@Override
		public void result(Event event, Object result) {
			RadioPlayingView.this.post(new Runnable() {
				@Override
				public void run() {
					if (MediaController.getInstance()
							.getCurrInstanceParameters() == MediaController
							.getInstance()
							.getInstanceParameters(
									"rcsong")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mPlayStopFlipper.setDisplayedChild(1);
							}
						});
					}
				}
			});
		}
		@Override
		public void progress(Event event, int progress, String tmpFileName) {
		}
	}

	/**
	 * Dismisses the loading notice; it runs on the looper of the thread that built the view.
	 */
	Handler stopDownloadSong = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NotifyView.getInstance(getContext()).dismiss("歌曲載入中，請稍候");
		}
	};

	/**
	 * Passed to MediaController with every play, next and previous call, so it reports on
	 * whichever radio song is loading.
	 */
	class RadioPlayingCallback implements IMediaCallback {
		@Override
		public void onPrepared() {
			// Changes the flipper directly instead of posting, unlike onCompleted.
			mPlayStopFlipper.setDisplayedChild(1);
			stopDownloadSong.sendEmptyMessage(0);
			try {
				if (mInstanceParameters.mCurrIndex < mInstanceParameters.mMediaList
						.size()) {
					MediaBaseDBean medium = (MediaBaseDBean) mInstanceParameters.mMediaList
							.get(mInstanceParameters.mCurrIndex);
					if (medium instanceof RcSongDBean) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateInfo();
		}

		@Override
		public void onCompleted() {
			// Posts to the handler, then resets the button and refreshes the details.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlayStopFlipper.setDisplayedChild(0);
					updateInfo();
				}
			});
		}

		@Override
		public void onError() {
			mPlayStopFlipper.setDisplayedChild(0);
			stopDownloadSong.sendEmptyMessage(0);
		}

		@Override
		public void onStopped() {
			mPlayStopFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Log type sent with each listening record.
	 */
	public static final String RADIO = "radio";
	/**
	 * Second within each minute of playback at which a listening log is sent.
	 */
	public static final int RADIO_LOG_TIME = 15;

	/**
	 * The event object carries the playback position in milliseconds. For example, 75,000 ms gives
	 * 75 % 60 = 15, which matches; integer division means any position from 75,000 to 75,999 ms
	 * matches too. An invalid index skips the work, and any exception is swallowed.
	 */
	class RadioProgressCallback implements IEventCallback {
		@Override
		public void result(Event event, Object result) {
			try{
			if(mInstanceParameters.mCurrIndex < 0
					|| mInstanceParameters.mMediaList.size() <= mInstanceParameters.mCurrIndex){
			} else {
				MediaBaseDBean medium = mInstanceParameters.mMediaList
						.get(mInstanceParameters.mCurrIndex);
				// 每分鐘播放至第 RADIO_LOG_TIME 秒時送出收聽紀錄
				if (event.getObject() instanceof Integer
						&& ((Integer) event.getObject()) / 1000 % 60 == RADIO_LOG_TIME) {
					try {
						new RcSongDBean(getContext());
					} catch (UnsupportedTypeException e) {
						e.printStackTrace();
					} catch (DatabaseUnavailableException e) {
						e.printStackTrace();
					}
					// The cast assumes a radio song; any other type throws, and the outer catch
					// drops that tick.
					RcSongDBean rcSong = (RcSongDBean) medium;
					SendLogEvent log = SendLogEvent.getInstance(RADIO,
							HamiMusic.getAccount(getContext()), getRCID(),
							rcSong.ALBUM_ID, rcSong.SONG_ID, String
									.valueOf(new Date().getTime()), HamiMusic
									.getVersionCode());
					log.addCallback(new IEventCallback() {

						@Override
						public void result(Event event, Object result) {
							// Any nonzero result code stores the same fields in a local
							// PlayLogDBean so they are kept locally.
							ConnectionBean status = (ConnectionBean) result;
							EventManager.getInstance();
							// 送出失敗時寫入本機紀錄
							if (status.getResultCode() != 0) {
								SendLogEvent logEvent = (SendLogEvent) event;
								try {
									PlayLogDBean log = new PlayLogDBean(getContext());
									log.TYPE = (String) logEvent.getDataSource().get(
											ConnectionEvent.Parameter.SendLog.TYPE);
									log.CHANNEL_ID = (String) logEvent
											.getDataSource().get(
													ConnectionEvent.Parameter.SendLog.CHANNEL_ID);
									log.SONG_ID = (String) logEvent.getDataSource()
											.get(ConnectionEvent.Parameter.SendLog.SONG_ID);
									log.ALBUM_ID = (String) logEvent.getDataSource()
											.get(ConnectionEvent.Parameter.SendLog.ALBUM_ID);
									log.TIMESTAMP = (String) logEvent.getDataSource()
											.get(ConnectionEvent.Parameter.SendLog.TIMESTAMP);
									log.ACCOUNT = HamiMusic.getAccount(getContext());
									log.VERSION = (String) logEvent.getDataSource()
											.get(ConnectionEvent.Parameter.SendLog.VERSION);
									log.write(null);
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
							}
						}
						@Override
						public void progress(Event event, int progress,
								String tmpFileName) {
						}
					});
					EventManager.getInstance().execute(log);
					// After each send, any logs the batch event holds are sent as well.
					BatchLogEvent batch = BatchLogEvent.getInstance(getContext());
					if (batch.getSubEvents().size() > 0)
						EventManager.getInstance().execute(batch);
				}
			}
			}catch(Exception e){
			}
		}
		@Override
		public void progress(Event event, int progress, String tmpFileName) {
			
		}
	}

	/**
	 * onComplete only refills the wheel; onChanged also restores the saved channel and may start
	 * playing it.
	 */
	class RcDataCallback implements IDataCallback {
		@Override
		public void onComplete(List<?> list) {
			setRcs((List<RcDBean>) list);
		}

		@Override
		public void onChanged(List<?> list) {
			// The saved channel's position is found in the incoming list before it replaces
			// mRcList.
			final int index = getLastRcIndex((List<RcDBean>) list);
			setRcs((List<RcDBean>) list);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWheelView.setCurrentItem(index);
				}
			});
			// The bounds check covers an empty list, where the index is 0 but there is nothing to
			// play.
			if (mPause && index < mRcList.size()) {
				play(mRcList.get(index));
			}
		}
	}

	/**
	 * Reacts only when the changed songs belong to the current channel; play then skips the
	 * restart if the signature is unchanged.
	 */
	class RcSongDataCallback implements IDataCallback {
		@Override
		public void onComplete(List<?> list) {
		}

		@Override
		public void onChanged(List<?> list) {
			if (list.size() > 0 && list.get(0) instanceof RcDBean) {
				if (mCurrRc != null
						&& mCurrRc.RC_ID.equals(((RcDBean) list.get(0)).RC_ID))
					play(mCurrRc);
			}
		}
	}

	/**
	 * Kept as fields so that clear can unregister the same objects that registerCallback attached.
	 */
	RcDataCallback mRcDataCallback = new RcDataCallback();
	RcSongDataCallback mRcSongDataCallback = new RcSongDataCallback();
	RadioStoppedCallback mRadioStoppedCallback = new RadioStoppedCallback();
	RadioPlayedCallback mRadioPlayedCallback = new RadioPlayedCallback();
	RadioProgressCallback mRadioProgressCallback = new RadioProgressCallback();
}
