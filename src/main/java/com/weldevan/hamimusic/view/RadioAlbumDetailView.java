/*
 * Shows one album of a radio channel: a header with the cover, album name, singer, language and
 * release date, a list of song rows, and a long-press menu dialog. setAlbum stores the album and
 * radio id, then refreshInfo copies the album's songs into mAlbumRcSongs, hands that list to the
 * media controller's "trial" playlist, and fills the header, fetching missing details or the
 * language name asynchronously. Row taps and the menu's first entry preview a song by its row
 * position in the "trial" playlist. The menu's other entries depend on whether the song is a
 * favorite, bought, or redeemable, and favorite changes made from the favorites channel also
 * rewrite the shared "rcsong" playlist and its current index. Event and media callbacks post their
 * UI work through mHandler or the two message Handlers, and Destroy unregisters the song-list
 * listener.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.common.Buy;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.LangDBean;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GetSongEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.LangListEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.QueryCountsEvent;
import com.weldevan.hamimusic.event.SongInfoEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout that inflates its own layout into itself in init, so the class is usable as
 * soon as it is constructed with a Context.
 */
public class RadioAlbumDetailView extends RelativeLayout {

	/**
	 * Header views found in init and filled by refreshInfo each time the album is set or its
	 * details arrive.
	 */
	ImageView mAlbumCoverView;
	TextView mAlbumNameView;
	TextView mSingerNameView;
	TextView mLangView;
	TextView mPublishDateView;

	/**
	 * The singleton controller shared with other views. This view plays through its "trial"
	 * instance and also edits the "rcsong" instance's list and index.
	 */
	MediaController mMediaController;

	ListView mList;

	GeneralAdapter mAdapter;
	/**
	 * The "trial" instance parameters. An mCurrIndex of -1 means no row is playing, and row
	 * rendering compares this index with each row position to choose the play or stop face.
	 */
	InstanceParameters mInstanceParameters;
	/**
	 * The one list object given to the adapter in setAlbum and to the "trial" playlist in
	 * refreshInfo. It is cleared and refilled in place rather than replaced, so the adapter keeps
	 * showing the current album without a new setData call.
	 */
	List<RcSongDBean> mAlbumRcSongs;
	AlbumDBean mAlbum;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the view. All
	 * UI updates from asynchronous callbacks go through it.
	 */
	Handler mHandler;

	public RadioAlbumDetailView(Context context) {
		super(context);
		// The controller and the trial parameters are fetched before init, because the click
		// handlers and row rendering set up there read mInstanceParameters.
		mMediaController = MediaController.getInstance();
		mInstanceParameters = mMediaController.getInstanceParameters(
				"trial");
		mHandler = new Handler();
		// Instance field initializers such as stopDownloadSong, alertContent and mMySongCallback
		// run after super(context) and before this body, so init can register and reference them.
		init();
	}

	/**
	 * Menu code shared between the long-press callback chain and getAlertList: 7 bought and
	 * favorite, 5 bought only, 6 favorite not bought, 4 neither, 11 redeemable and favorite, 10
	 * redeemable not favorite. A later long press overwrites it.
	 */
	int type;
	/**
	 * Set from the bit flags returned by isMyFavoriteAndIsBought on each long press and read again
	 * by the later redeem-count callback.
	 */
	boolean isFavorite, isBought;
	/**
	 * The "counts" string from the QueryCountsEvent body. When it is not "0" it is passed to
	 * refreshAdapter in place of "0".
	 */
	String haokangCoda;
	boolean isHaokang = false;
	/**
	 * Copied from the song's PRICE when its HAOKANG flag is "1". The redeem dialog parses it with
	 * Integer.parseInt when that menu entry is clicked, so a non-numeric value throws at that
	 * moment.
	 */
	String price;
	/**
	 * Built in a field initializer, which works because super(context) has already run and
	 * getContext returns the context.
	 */
	RelativeLayout alertContent = new RelativeLayout(getContext());
	ProgressBar alertProgress;
	TextView alertTitle;
	/**
	 * The list inside alertDialog. Each long press clears it, rebuilds its rows through
	 * refreshAdapter and has getAlertList install a new item click listener for the current type.
	 */
	RadioLongClickListView listView;
	/**
	 * One dialog reused for every long press; it is shown from the long-press flow and dismissed
	 * after any menu item click.
	 */
	Dialog alertDialog;

	View alertView;

	/**
	 * Only the listener held in mMySongCallback is removed here; call this when the view is
	 * discarded so the event manager stops posting refreshes to it.
	 */
	public void Destroy() {
		EventManager.getInstance().unregisterListener(mMySongCallback);
	}

	/**
	 * Builds the view tree, the adapter, the menu dialog and all list listeners. It runs once from
	 * the constructor.
	 */
	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below resolve against it.
		li.inflate(R.layout.radio_albm_detail, this, true);
		// The adapter delegates row and footer creation to GenAlbumSongListItemView, which reads
		// mAlbumRcSongs and the trial state at draw time.
		mAdapter = new GeneralAdapter(getContext(),
				new GenAlbumSongListItemView());
		mAlbumRcSongs = new ArrayList<RcSongDBean>();

		mAlbumCoverView = (ImageView) findViewById(R.id.radio_album_detail_info_cover);
		mAlbumNameView = (TextView) findViewById(R.id.radio_album_detail_info_desc_album);
		mSingerNameView = (TextView) findViewById(R.id.radio_album_detail_info_desc_singer);
		mLangView = (TextView) findViewById(R.id.radio_album_detail_info_desc_type);
		mPublishDateView = (TextView) findViewById(R.id.radio_album_detail_info_desc_date);
		mList = (ListView) findViewById(R.id.radio_album_detail_list);
		// Inflated without a parent; the menu list is added to it in code below.
		alertView = LayoutInflater.from(getContext()).inflate(
				R.layout.rc_alertdialog, null);
		alertProgress = (ProgressBar) alertView.findViewById(R.id.alert_progressbar);
		// Hidden by default; the long-press flow shows it only while the redeem lookup for a
		// not-bought song is running.
		alertProgress.setVisibility(View.GONE);

		alertTitle = (TextView) alertView.findViewById(R.id.alert_song_name);
		LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are 8 dp converted to pixels and truncated; at a density of 1.5 this gives 12 px
		// on each side.
		listParam.leftMargin = (int) (8 * HamiMusic.DISPLAY_METRICS.density);
		listParam.rightMargin = (int) (8 * HamiMusic.DISPLAY_METRICS.density);
		alertDialog = new Dialog(getContext(), R.style.CustomDialogTheme);
		listView = new RadioLongClickListView(getContext());
		((ViewGroup) alertView).addView(listView, listParam);
		alertDialog.setContentView(alertView);
		mList.setAdapter(mAdapter);
		// Registers the field callback, not an anonymous one, so Destroy can unregister the same
		// object.
		EventManager.getInstance().registerListener(
				MySongEvent.getInstance().getSignature(), mMySongCallback);
		// A tap on a row either stops the preview or switches it. With row 2 playing, tapping row
		// 2 stops it; tapping row 5 pauses row 2 and starts row 5.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MediaController mc = MediaController.getInstance();
				if (mc.isPlaying("trial")) {
					// Whether the tapped row is the one playing is captured before pausing and
					// resetting the index, because both steps lose that information.
					boolean theSameOne = mc.getCurrInstanceParameters().mCurrIndex == position;
					mMediaController.pause();
					// Setting -1 before the refresh makes every row draw its play face until the
					// new song reports onPrepared.
					mInstanceParameters.mCurrIndex = -1;
					mAdapter.notifyDataSetChanged();
					// Only a different row starts a new preview, so a second tap on the playing
					// row acts as stop.
					if (!theSameOne) {
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						// The row position is passed straight to play as a "trial" playlist index,
						// which holds because refreshInfo gave that playlist the same list the
						// adapter shows.
						mMediaController.play("trial",
								position,new IMediaCallback() {

									@Override
									public void onPrepared() {
										// onPrepared refreshes rows so the new row shows its stop
										// face, then clears the loading notice through
										// stopDownloadSong.
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);

									}
									@Override
									public void onError() {
										// On error the loading notice is only dismissed; rows keep
										// whatever state the earlier pause left.
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										// Completion may be reported off the UI thread, so the row
										// refresh is posted to mHandler.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										// The index is cleared before the refresh is posted so the
										// redraw shows no row as playing.
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

					}
				}
				else
				{
					// Nothing is previewing, so the tapped row starts at once with the same
					// callback handling as the switch case above.
					NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
					mMediaController.play("trial",
							position,new IMediaCallback() {

								@Override
								public void onPrepared() {
									mAdapter.notifyDataSetChanged();
									stopDownloadSong.sendEmptyMessage(0);

								}
								@Override
								public void onError() {
									stopDownloadSong.sendEmptyMessage(0);

								}
								@Override
								public void onCompleted() {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onStopped() {
									mInstanceParameters.mCurrIndex = -1;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							});
				}
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long-press position indexes mAlbumRcSongs directly. The footer row holds no
				// song; the press is consumed so no tap follows on it.
				if (position >= mAlbumRcSongs.size()) {
					return true;
				}
				// The song is captured here so every nested callback works on the pressed song,
				// even if the list changes before they run.
				final RcSongDBean rcSong = mAlbumRcSongs.get(position);
				// The lookup answers asynchronously with an Integer of bit flags, and all UI work
				// is posted to mHandler.
				DataManager.getInstance().isMyFavoriteAndIsBought(rcSong,
						new IDataGetCallback() {

							@Override
							public void getData(final Object obj) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										int result = (Integer) obj;
										// Bit 0x0002 marks a favorite and bit 0x0001 a bought
										// song; a result of 3 gives favorite and bought, so type
										// 7, while 2 gives favorite only.
										isFavorite = (result & 0x0002) != 0;
										isBought = (result & 0x0001) != 0;
										// For a bought song the menu is final right away with type
										// 7 or 5, and no redeem lookup is made.
										if (isBought) {
											if (isFavorite && isBought) {
												type = 7;
											} else if (!isFavorite && isBought) {
												type = 5;
											}
											alertTitle.setText(rcSong.SONG_NAME);
											listView.clearListView();
											// "0" goes in the place where the redeem count would
											// go, since a bought song has no redeem entry.
											listView.refreshAdapter(type, "0");
											alertDialog.show();
											// Binds the menu clicks for this type; position is the
											// pressed row and later serves as the "trial" playlist
											// index for the preview entry.
											getAlertList(type, position, rcSong);
										} else {
											if (isFavorite) {
												type = 6;
											} else {
												type = 4;
											}
											alertTitle.setText(rcSong.SONG_NAME);
											listView.clearListView();
											listView.refreshAdapter(type, "0");
											alertDialog.show();
											getAlertList(type, position, rcSong);
											// The progress bar signals that the menu may still
											// change; both later refinement paths hide it again.
											alertProgress.setVisibility(View.VISIBLE);
											// 查是否有豪康
											SongInfoEvent info = SongInfoEvent
													.getInstance(rcSong.SONG_ID);
											// Proceeds only for a ConnectionBean with result code
											// 0 whose event carries a SongDBean; any other answer
											// leaves the provisional menu and the progress bar as
											// they are.
											info.addCallback(new IEventCallback() {
												@Override
												public void result(Event event,
														Object result) {
													if (result != null
															&& result instanceof ConnectionBean) {
														if (((ConnectionBean) result)
																.getResultCode() == 0) {
															if (event != null
																	&& event.getObject() != null
																	&& event.getObject() instanceof SongDBean) {
																final SongDBean song = (SongDBean) event
																		.getObject();
																// A HAOKANG value of "1" means the song may be
																// redeemable, so the price is kept and the user's
																// remaining counts are queried; any other value
																// takes the plain branch further down.
																if (song.HAOKANG
																		.equals("1")) {
																	price = song.PRICE;
																	QueryCountsEvent counts = QueryCountsEvent
																			.getInstance();
																	counts.addCallback(new IEventCallback() {
																		@Override
																		public void result(
																				Event event,
																				Object result) {
																			// A non-zero result code skips parsing and the UI
																			// update, leaving the provisional menu in place.
																			int rc = ((ConnectionBean) result)
																					.getResultCode();
																			if (rc == 0) {
																				// Reset before parsing so a body without a HAOKANG
																				// array, or one that fails to parse, ends up as not
																				// redeemable.
																				isHaokang = false;
																				try {
																					JSONObject jobj = new JSONObject(
																							((ConnectionBean) result)
																									.getBody());
																					if (!jobj
																							.isNull("HAOKANG")) {
																						try {
																							JSONArray jsonArr = jobj
																									.getJSONArray("HAOKANG");
																							JSONObject obj = jsonArr
																									.getJSONObject(0);
																							// Only the first array entry is read. "0" means no
																							// redemptions remain; any other string, such as "3",
																							// marks the song redeemable and is shown in the
																							// menu.
																							haokangCoda = obj
																									.getString("counts");
																							if (haokangCoda
																									.equals("0")) {
																								isHaokang = false;
																							} else {
																								isHaokang = true;
																							}
																						} catch (JSONException e) {
																							e.printStackTrace();
																						}
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																				mHandler.post(new Runnable() {
																					@Override
																					public void run() {
																						// This code is reached only for a song not bought,
																						// so the four tests choose between 6, 4, 11 and 10.
																						// A favorite with counts "3" gets 11, a non-favorite
																						// with counts "0" gets 4.
																						if (isFavorite
																								&& !isBought
																								&& !isHaokang) {
																							type = 6;
																						} else if (!isFavorite
																								&& !isBought
																								&& !isHaokang) {
																							type = 4;
																						} else if (isFavorite
																								&& !isBought
																								&& isHaokang) {
																							type = 11;
																						} else if (!isFavorite
																								&& !isBought
																								&& isHaokang) {
																							type = 10;
																						}
																						listView.clearListView();
																						// The counts string goes into the menu only when
																						// redemption is available; otherwise the same "0" as
																						// the provisional menu is used.
																						if (!isHaokang) {
																							listView.refreshAdapter(
																									type,
																									"0");
																						} else {
																							listView.refreshAdapter(
																									type,
																									haokangCoda);
																						}
																						alertProgress.setVisibility(View.GONE);
																						// Gives the rebuilt menu focus in touch mode once
																						// its rows have changed.
																						listView.requestFocusFromTouch();
																						// Listeners are rebound because the type may have
																						// moved from 4 or 6 to 10 or 11, whose menus have an
																						// extra entry, so positions map to different
																						// actions.
																						getAlertList(
																								type,
																								position,
																								rcSong);
																					}
																				});
																			}
																		}

																		@Override
																		public void progress(
																				Event event,
																				int progress,
																				String tmpPath) {
																		}
																	});
																	// The counts query starts only after its callback is
																	// attached, so its result cannot be missed.
																	EventManager
																			.getInstance()
																			.execute(
																					counts);
																} else {
																	// The song is not redeemable, so the flag is cleared
																	// and the menu is rebuilt as type 6 or 4 with the
																	// progress bar hidden.
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			alertProgress.setVisibility(View.GONE);
																			isHaokang = false;
																			if (isFavorite
																					&& !isBought
																					&& !isHaokang) {
																				type = 6;
																			} else if (!isFavorite
																					&& !isBought
																					&& !isHaokang) {
																				type = 4;
																			}
																			alertTitle
																					.setText(rcSong.SONG_NAME);
																			listView.clearListView();
																			listView.refreshAdapter(
																					type,
																					"0");
																			getAlertList(
																					type,
																					position,
																					rcSong);
																		}
																	});
																}
															}
														}
													}
												}

												@Override
												public void progress(
														Event event,
														int progress,
														String tmpPath) {
												}
											});
											// Starts the song-info request after its callback is
											// attached.
											EventManager.getInstance().execute(
													info);
										}

									}
								});
							}
						});
				// Returning true consumes the long press, so the row's tap handler does not also
				// run.
				return true;
			}
		});
		// When the trial preview stops elsewhere, rows are redrawn so no row keeps its stop face.
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.TRIAL_STOPPED)
						.getSignature(), new IEventCallback() {

					@Override
					public void result(Event event, Object result) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void progress(Event event, int progress,
							String tmpPath) {
					}
				});

	}

	/**
	 * Built in a field initializer on the constructing thread, so media callbacks from any thread
	 * can close the loading notice with sendEmptyMessage. The dismiss text must match the text
	 * given to issue for the notice to close.
	 */
	Handler stopDownloadSong = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NotifyView.getInstance(getContext()).dismiss("歌曲載入中，請稍候");
		};
	};

	String mRadioId;

	/**
	 * Stores the album and the radio id used by the favorite logic, attaches the shared song list
	 * to the adapter, and starts the refresh.
	 */
	public void setAlbum(final AlbumDBean album, String radioId) {
		mAlbum = album;
		mRadioId = radioId;
		// The adapter gets the list reference before refreshInfo fills it, so the later in-place
		// refill and notify are enough to show the songs.
		mAdapter.setData(mAlbumRcSongs, true);
		mAdapter.notifyDataSetChanged();
		refreshInfo();
	}

	/**
	 * Everything is posted to mHandler, so this may be called from the feed query callback below
	 * and still run on the handler's thread.
	 */
	private void refreshInfo() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The old album's songs are removed before copying so a second call, such as the
				// repeat after a detail query, does not add the songs twice.
				mAlbumRcSongs.clear();
				List<RcSongDBean> rcSongs = mAlbum.getRcSongs();
				for (RcSongDBean rcSong : rcSongs) {
					mAlbumRcSongs.add(rcSong);
				}
				mAdapter.notifyDataSetChanged();

				// The "trial" playlist is set to a copy of the list the adapter shows. This is what
				// lets play("trial", position) use a row position directly as a playlist index.
				try {
					mMediaController.setPlaylist(
							"trial", mAlbumRcSongs);
				} catch (InvalidPlaylistException e) {
					e.printStackTrace();
				}

				// The placeholder cover shows while the image loads; a null bitmap leaves the
				// placeholder or the previous image in place.
				ResourceManager.getInstance().asyncLoad(mAlbum,
						ResourceManager.TYPE_SMALL,
						new IResourceCallback() {

							@Override
							public void onLoaded(Bitmap bm, IResourceBean bean) {
								if (bm != null) {
									mAlbumCoverView.setImageBitmap(bm);
								}
							}

							@Override
							public void onLoading(IResourceBean bean) {
								mAlbumCoverView
										.setImageResource(R.drawable.cover_65x65);
							}
						});

				mAlbumNameView.setText(mAlbum.ALBUM_NAME);
				mSingerNameView.setText(mAlbum.SINGER_NAME);
				// Cleared before the asynchronous lookup so the previous album's language does not
				// linger if no name is found.
				mLangView.setText("");
				// When no language record exists yet, the language list is fetched through
				// LangListEvent and getLang is retried once; if it still returns null, the field
				// stays empty.
				DataManager.getInstance().getLang(mAlbum.LANG_ID,new IDataGetCallback() {
							public void getData(final Object obj) {
								if(obj!=null)
								{
									final LangDBean lang=(LangDBean) obj;
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mLangView.setText(lang.LANG_NAME);
										}
									});
								}
								else {
									LangListEvent event = LangListEvent.getInstance();
									event.addCallback(new IEventCallback() {

										@Override
										public void result(Event event, Object result) {
											// The retry runs after the language list event reports
											// a result, whatever that result was.
											DataManager.getInstance().getLang(mAlbum.LANG_ID,new IDataGetCallback() {
														@Override
														public void getData(final Object obj) {
															if(obj!=null)
															{
																final LangDBean lang=(LangDBean) obj;
																mHandler.post(new Runnable() {
																	@Override
																	public void run() {
																		mLangView.setText(lang.LANG_NAME);
																	}
																});
															}
														}
													});
										}

										@Override
										public void progress(Event event,int progress, String tmpPath) {
										}
									});
									EventManager.getInstance().execute(event);
								}
							}
						});
				// Cleared first so a value that fails to parse leaves the field blank instead of
				// showing the previous album's date.
				mPublishDateView.setText("");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				try {
					// RELEASE_DATE holds seconds, so it is multiplied by 1000 as a long for Date;
					// "86400" becomes 86400000 ms. A null or non-numeric value throws and the
					// catch leaves the field blank.
					mPublishDateView.setText(sdf.format(new Date(Long
							.parseLong(mAlbum.RELEASE_DATE) * 1000)));
				} catch (Exception e) {
				}
				// A null or empty LASTMODIFY triggers a detail fetch from the feed while a loading
				// notice is shown.
				if (mAlbum.LASTMODIFY == null
						|| mAlbum.LASTMODIFY.equals("")) {
					NotifyView.getInstance(getContext()).issue("專輯資訊載入中，請稍候");
					mAlbum.queryDetailFromFeed(new IEventCallback() {
						@Override
						public void result(Event event, Object result) {
							if (result instanceof ConnectionBean) {
								ConnectionBean connectionBean = (ConnectionBean) result;
								if (connectionBean.getResultCode() == 0) {
									// On result code 0 the notice is closed, the album is written
									// through write(null), and refreshInfo runs again so the
									// header and songs show what the query stored. For any other
									// result the notice stays up.
									stopGetAlbumInfo.sendEmptyMessage(0);
									mAlbum.write(null);
									// The repeat pass posts again and re-tests LASTMODIFY against
									// whatever the query left in the album.
									refreshInfo();
								}
							}
						}

						@Override
						public void progress(Event event, int progress,
								String tmpPath) {}
					});
				}
			}
		});
	}

	/**
	 * Closes the album-details notice from the feed callback thread; like stopDownloadSong, it
	 * matches the notice by its exact text.
	 */
	Handler stopGetAlbumInfo = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NotifyView.getInstance(getContext()).dismiss("專輯資訊載入中，請稍候");
		};
	};

	/**
	 * Row and footer factory for mAlbumRcSongs. Each row binds preview and favorite controls to
	 * its song and decides its faces from the trial state and the favorites channel.
	 */
	class GenAlbumSongListItemView extends GenView {
		private LayoutInflater inflater;

		/**
		 * Reuses a recycled row when it carries a ViewHolder tag, otherwise inflates a new one,
		 * then rebinds every listener and face to the element at this position.
		 */
		@Override
		protected View genBody(Context context, View convertView,
				Object element, int position) {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			int currIndex = mMediaController.getInstanceParameters(
					"rcsong").mCurrIndex;
			ViewHolder holder;
			// Recycled views without a ViewHolder tag, such as a footer passed back, are not
			// reused and a new row is inflated.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.radio_album_detail_list_body, null);
				holder = new ViewHolder();
				holder.playFlipper = (ViewFlipper) convertView
						.findViewById(R.id.radio_album_detail_list_play_stop_flipper);
				holder.play = (ImageView) convertView
						.findViewById(R.id.radio_album_detail_list_play);
				holder.stop = (ImageView) convertView
						.findViewById(R.id.radio_album_detail_list_stop);
				holder.name = (TextView) convertView
						.findViewById(R.id.radio_album_detail_list_songname);
				holder.favoriteFlipper = (ViewFlipper) convertView
						.findViewById(R.id.radio_album_detail_list_favorite_flipper);
				holder.favorite = (ImageView) convertView
						.findViewById(R.id.radio_album_detail_list_favorite);
				holder.unfavorite = (ImageView) convertView
						.findViewById(R.id.radio_album_detail_list_unfavorite);
				holder.mask = (ImageView) convertView
						.findViewById(R.id.radio_album_detail_list_mask);
				convertView.setTag(holder);
			}
			// An element that is not an RcSongDBean gets the view back without any binding.
			if (element instanceof RcSongDBean) {
				final RcSongDBean rcSong = (RcSongDBean) element;
				// Both flippers carry the bound song id; the favorite buttons act only while their
				// flipper still carries the id of the song they were bound with.
				holder.playFlipper.setTag(rcSong.SONG_ID);
				holder.favoriteFlipper.setTag(rcSong.SONG_ID);
				final ViewFlipper playFlipper = holder.playFlipper;
				final ViewFlipper finalFavoriteFlipper = holder.favoriteFlipper;
				ImageView mask = holder.mask;
				// Starts the preview at this row position with the same callback handling as a row
				// tap.
				holder.play.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								position,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);

									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

					}
				});
				// Pauses playback and clears the trial index, then redraws so this row shows its
				// play face again.
				holder.stop.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMediaController.pause();
						mInstanceParameters.mCurrIndex = -1;
						mAdapter.notifyDataSetChanged();
					}
				});
				holder.favorite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rcSong.SONG_ID.equals((String) finalFavoriteFlipper
								.getTag())) {
							// The flipper changes before the request so the button responds at
							// once; a failed request flips it back.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									finalFavoriteFlipper.showNext();
								}
							});

							RadioPlayingView.getInstance(getContext())
									.toggleMyFavorite(rcSong.SONG_ID);
							// Only a Boolean true counts as success; null or false reverts the
							// flipper.
							rcSong.addToFavorite(new IEventCallback() {
								@Override
								public void result(Event event, Object result) {
									if (result != null
											&& result instanceof Boolean
											&& (Boolean) result) {
										RadioPlayingView.getInstance(
												getContext())
												.toggleMyFavorite(rcSong.SONG_ID);
										List<MediaBaseDBean> list = mMediaController
												.getInstanceParameters(
														"rcsong").mMediaList;
										int index = mMediaController
												.getInstanceParameters("rcsong").mCurrIndex;
										// Only when this album was opened from the favorites
										// channel is the song inserted at the front of the
										// "rcsong" playlist, with the current index moved by one
										// to keep the same song current. With index 3, the current
										// song moves to 4.
										if (mRadioId
												.equals(RcDBean
														.obtainMyFavorite(getContext()).RC_ID)) {
											list.add(0, rcSong);
											try {
												mMediaController
														.setPlaylist(
																"rcsong",
																list);
												mMediaController
														.getInstanceParameters("rcsong").mCurrIndex = index + 1;
											} catch (InvalidPlaylistException e) {
												e.printStackTrace();
											}
										}
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(getContext(),
														"已加入我的最愛",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									} else {
										// The request failed, so the flipper returns to the face
										// it had before the click.
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.showNext();
											}
										});
										RadioPlayingView.getInstance(
												getContext())
												.toggleMyFavorite(rcSong.SONG_ID);
									}
								}

								@Override
								public void progress(Event event,
										int progress, String tmpPath) {
								}
							}, mRadioId, null);
						}
					}
				});
				holder.unfavorite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rcSong.SONG_ID.equals((String) finalFavoriteFlipper
								.getTag())) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									finalFavoriteFlipper.showNext();
								}
							});
							// Here a null result means failure and reverts the flipper; any
							// non-null result is taken as success.
							rcSong.removeFromFavorite(new IEventCallback() {
								@Override
								public void result(Event event, Object result) {
									if (result == null) {
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.showNext();
											}
										});
									} else {
										RadioPlayingView.getInstance(
												getContext())
												.toggleMyFavorite(rcSong.SONG_ID);
										List<MediaBaseDBean> list = mMediaController
												.getInstanceParameters(
														"rcsong").mMediaList;
										int index = mMediaController
												.getInstanceParameters("rcsong").mCurrIndex;
										int newIndex = -1;
										// The "rcsong" playlist changes only if it holds the song
										// and this album came from the favorites channel.
										if (list.contains(rcSong)) {
											if (mRadioId
													.equals(RcDBean
															.obtainMyFavorite(getContext()).RC_ID)) {
												// 現在所在的song
												MediaBaseDBean mb = mMediaController
														.getInstanceParameters(
																"rcsong").mCurrMedium;
												// 是否為現在所在的song
												if (rcSong.getKey().equals(
														mb.getKey())) {
													// 如果是 播放list只有一首 則停止播放
													if (list.size() <= 1) {
														mMediaController
																.pause();
														RadioPlayingView.getInstance(
																getContext())
																.invalidMyFavorite();
													}
													// 如果是 播放不是最後一首 則順推
													if (index != list.size() - 1) {
														// The removed song is the current one and not last,
														// so the next song slides into the same index and
														// plays. Removing C from A, B, C, D at index 2 plays
														// D at index 2.
														newIndex = index;
														list.remove(rcSong);
														try {
															mMediaController
																	.setPlaylist(
																			"rcsong",
																			list);
														} catch (InvalidPlaylistException e) {
															e.printStackTrace();
														}
														mMediaController
																.getInstanceParameters("rcsong").mCurrIndex = newIndex;
														mMediaController
																.play("rcsong",
																		mMediaController
																				.getInstanceParameters("rcsong").mCurrIndex,
																		RadioPlayingView
																				.getInstance(
																						getContext())
																				.getRadioPlayingCallback());
													}
													// 如果是 播放是最後一首 則冒回第一首
													else {
														// The removed current song was last, so playback
														// wraps to the first song. Removing D from A, B, C,
														// D at index 3 plays A at index 0.
														newIndex = 0;
														list.remove(rcSong);
														try {
															mMediaController
																	.setPlaylist(
																			"rcsong",
																			list);
														} catch (InvalidPlaylistException e) {
															e.printStackTrace();
														}
														mMediaController
																.getInstanceParameters("rcsong").mCurrIndex = newIndex;
														mMediaController
																.play("rcsong",
																		mMediaController
																				.getInstanceParameters("rcsong").mCurrIndex,
																		RadioPlayingView
																				.getInstance(
																						getContext())
																				.getRadioPlayingCallback());
													}

												}
												// 若不是
												else {
													// 被刪除的song排在正在播放的song之前 則要減1
													if (index > list
															.indexOf(rcSong)) {
														// A song removed before the current one shifts it
														// down by one. With C playing at index 2, removing B
														// moves C to index 1; removing D leaves it at 2.
														newIndex = index - 1;
													} else {
														newIndex = index;
													}
													list.remove(rcSong);
													try {
														mMediaController
																.setPlaylist(
																		"rcsong",
																		list);
													} catch (InvalidPlaylistException e) {
														e.printStackTrace();
													}
													mMediaController
															.getInstanceParameters("rcsong").mCurrIndex = newIndex;
													// The current song has not changed, so only the
													// player's display is refreshed and playback is not
													// restarted.
													RadioPlayingView
															.getInstance(
																	getContext())
															.updateInfo();
												}
											}
										}
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(getContext(),
														"已從我的最愛移除",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}
								}

								@Override
								public void progress(Event event,
										int progress, String tmpPath) {
								}
							}, null);
						}
					}
				});

				holder.name.setText(rcSong.SONG_NAME);

				// A row shows its stop face and mask only when the controller's current instance
				// is this view's trial instance, the trial index equals this position, and trial
				// is playing.
				if (mMediaController.getCurrInstanceParameters() == mInstanceParameters
						&& mInstanceParameters.mCurrIndex == position
						&& mMediaController
								.isPlaying("trial")) {
					holder.playFlipper.setDisplayedChild(1);
					holder.mask.setVisibility(View.VISIBLE);
				} else {
					holder.playFlipper.setDisplayedChild(0);
					holder.mask.setVisibility(View.GONE);
				}

				// Favorite state is looked up per row on every bind and applied through mHandler;
				// child 1 is shown for songs in the favorites channel and child 0 otherwise.
				DataManager.getInstance().getMyFavoriteRc(
						new IDataGetCallback() {
							@Override
							public void getData(Object obj) {
								if (obj instanceof RcDBean) {
									RcDBean rc = (RcDBean) obj;
									List<RcSongDBean> rcSongs = rc.getRcSongs();
									if (rcSongs.contains(rcSong)) {
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.setDisplayedChild(1);
											}
										});
									} else {
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.setDisplayedChild(0);
											}
										});
									}
								}
							}
						});

			}

			return convertView;
		}

		/**
		 * Caches a row's child views so a recycled row skips findViewById.
		 */
		public class ViewHolder {
			ViewFlipper playFlipper;
			ImageView play;
			ImageView stop;
			TextView name;
			ViewFlipper favoriteFlipper;
			ImageView favorite;
			ImageView unfavorite;
			ImageView mask;
		}

		/**
		 * One footer view is kept and reused; only its text changes between calls.
		 */
		private TextView mFooterView;

		@Override
		protected View genFooter(Context context) {
			// The window metrics are read but sizing uses HamiMusic.DISPLAY_METRICS; the height is
			// a dp value converted to pixels, so 30 dp at density 2.0 is 60 px.
			if (mFooterView == null) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				mFooterView.setTextColor(Color.WHITE);
				if (HamiMusic.isPad()) {
					mFooterView.setTextSize(30);
					mFooterView.setHeight((int) (162 * HamiMusic.DISPLAY_METRICS.density));
				} else {
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int) (30 * HamiMusic.DISPLAY_METRICS.density));
				}
			}
			// Set on every call so the count follows the list after refreshInfo refills it; five
			// songs read "5 首歌曲".
			mFooterView.setText(new StringBuilder(mAlbumRcSongs.size() + "")
					.append(" 首歌曲").toString());
			return mFooterView;
		}
	}

	/**
	 * Installs the menu's single click listener for the given type, replacing the previous one; a
	 * type outside 4, 5, 6, 7, 10 and 11 leaves the old listener. Position 0 always previews
	 * songIndex through "trial", and every click ends by dismissing the dialog.
	 */
	void getAlertList(int type, final int songIndex, final RcSongDBean rcSong) {
		// alertDialog
		// 4 試聽(未我最愛)我最愛兩秒
		// 5 試聽聆聽
		// 6 試聽(我最愛)我最愛兩秒
		// 7 我最愛聆聽
		// 10 豪康(未我最愛)我最愛
		// 11 豪康(我的最愛)我最愛
		if (type == 7) {
			// Type 7 menu: 0 previews, 1 removes the song from favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1: {
						// The "rcsong" playlist's current song is compared by reference with the
						// pressed song, and a playlist of one song or fewer counts as the last
						// one.
						MediaBaseDBean mb = mMediaController
								.getInstanceParameters(
										"rcsong").mMediaList
								.get(mMediaController.getInstanceParameters(
										"rcsong").mCurrIndex);
						boolean isCurrent = false;
						if (mb == rcSong) {
							isCurrent = true;
						}
						boolean isLast = false;
						int size = mMediaController.getInstanceParameters(
								"rcsong").mMediaList
								.size();
						if (size <= 1) {
							isLast = true;
						}
						// The removal reports through the callback, and the result is handled on
						// mHandler.
						listView.removeFromFavorite(false, rcSong, isCurrent,
								isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											final Object result) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& (Boolean) result) {
													// After a successful removal the rows are redrawn
													// and the player's favorite mark is toggled; the
													// "rcsong" playlist is then adjusted exactly as in
													// the row's unfavorite handler.
													mAdapter.notifyDataSetChanged();
													RadioPlayingView
															.getInstance(
																	getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													List<MediaBaseDBean> list = mMediaController
															.getInstanceParameters(
																	"rcsong").mMediaList;
													int index = mMediaController
															.getInstanceParameters("rcsong").mCurrIndex;
													int newIndex = -1;
													if (list.contains(rcSong)) {
														if (mRadioId
																.equals(RcDBean
																		.obtainMyFavorite(getContext()).RC_ID)) {
															// 現在所在的song
															MediaBaseDBean mb = mMediaController
																	.getInstanceParameters(
																			"rcsong").mCurrMedium;
															// 是否為現在所在的
															// song
															if (rcSong
																	.getKey()
																	.equals(mb
																			.getKey())) {
																// 如果是 播放list只有一首
																// 則停止播放
																if (list.size() <= 1) {
																	mMediaController
																			.pause();
																	RadioPlayingView
																			.getInstance(
																					getContext())
																			.invalidMyFavorite();
																}
																// 如果是 播放不是最後一首
																// 則順推
																if (index != list
																		.size() - 1) {
																	// Here play receives the new index directly, so the
																	// removed song's successor or the first song starts
																	// playing.
																	newIndex = index;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}
																// 如果是 播放是最後一首
																// 則冒回第一首
																else {
																	newIndex = 0;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}

															}
															// 若不是
															else {
																// 被刪除的song排在正在播放的song之前
																// 則要減1
																if (index > list
																		.indexOf(rcSong)) {
																	newIndex = index - 1;
																} else {
																	newIndex = index;
																}
																list.remove(rcSong);
																try {
																	mMediaController
																			.setPlaylist(
																					"rcsong",
																					list);
																} catch (InvalidPlaylistException e) {
																	e.printStackTrace();
																}
																mMediaController
																		.getInstanceParameters("rcsong").mCurrIndex = newIndex;
																RadioPlayingView
																		.getInstance(
																				getContext())
																		.updateInfo();
															}
														}
													}
													// A Boolean true shows the removed message; anything
													// else shows the failure toast and leaves the
													// playlist alone.
													Toast.makeText(
															getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(getContext(),
															"移除失敗",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								});
					}
						break;
					default:
						break;
					}
					// Dismissed after any position, including the default, so each menu choice
					// closes the dialog.
					alertDialog.dismiss();
				}
			});
		}

		else if (type == 6) {
			// Type 6 menu: 0 previews, 1 starts a purchase, 2 removes from favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1:
						// The purchase is handed to Buy.issue with a callback that does nothing,
						// so this view does not react to its outcome.
						Buy.issue(getContext(), rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRadioId, false);
						break;
					case 2: {
						MediaBaseDBean mb = mMediaController
								.getInstanceParameters(
										"rcsong").mMediaList
								.get(mMediaController.getInstanceParameters(
										"rcsong").mCurrIndex);
						boolean isCurrent = false;
						if (mb == rcSong) {
							isCurrent = true;
						}
						boolean isLast = false;
						int size = mMediaController.getInstanceParameters(
								"rcsong").mMediaList
								.size();
						if (size <= 1) {
							isLast = true;
						}
						listView.removeFromFavorite(false, rcSong, isCurrent,
								isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											final Object result) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& (Boolean) result) {
													mAdapter.notifyDataSetChanged();
													RadioPlayingView
															.getInstance(
																	getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													List<MediaBaseDBean> list = mMediaController
															.getInstanceParameters(
																	"rcsong").mMediaList;
													int index = mMediaController
															.getInstanceParameters("rcsong").mCurrIndex;
													int newIndex = -1;
													if (list.contains(rcSong)) {
														if (mRadioId
																.equals(RcDBean
																		.obtainMyFavorite(getContext()).RC_ID)) {
															// 現在所在的song
															MediaBaseDBean mb = mMediaController
																	.getInstanceParameters(
																			"rcsong").mCurrMedium;
															// 是否為現在所在的
															// song
															if (rcSong
																	.getKey()
																	.equals(mb
																			.getKey())) {
																// 如果是 播放list只有一首
																// 則停止播放
																if (list.size() <= 1) {
																	mMediaController
																			.pause();
																	RadioPlayingView
																			.getInstance(
																					getContext())
																			.invalidMyFavorite();
																}
																// 如果是 播放不是最後一首
																// 則順推
																if (index != list
																		.size() - 1) {
																	newIndex = index;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}
																// 如果是 播放是最後一首
																// 則冒回第一首
																else {
																	newIndex = 0;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}

															}
															// 若不是
															else {
																// 被刪除的song排在正在播放的song之前
																// 則要減1
																if (index > list
																		.indexOf(rcSong)) {
																	newIndex = index - 1;
																} else {
																	newIndex = index;
																}
																list.remove(rcSong);
																try {
																	mMediaController
																			.setPlaylist(
																					"rcsong",
																					list);
																} catch (InvalidPlaylistException e) {
																	e.printStackTrace();
																}
																mMediaController
																		.getInstanceParameters("rcsong").mCurrIndex = newIndex;
																RadioPlayingView
																		.getInstance(
																				getContext())
																		.updateInfo();
															}
														}
													}
													Toast.makeText(
															getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(getContext(),
															"移除失敗",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								});
					}
						break;
					default:
						break;
					}
					alertDialog.dismiss();
				}
			});
		}

		else if (type == 4) {
			// Type 4 menu: 0 previews, 1 starts a purchase, 2 adds to favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1:
						Buy.issue(getContext(), rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {

									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRadioId, false);
						break;
					case 2:
						// The first callback adjusts the favorites playlist and reports failure;
						// the second callback shows the added toast and redraws rows on success.
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(
									Event event,
									final Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& (Boolean) result) {
											RadioPlayingView.getInstance(
													getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
											// When opened from the favorites channel, the song is
											// inserted at the front of "rcsong" and the current
											// index moves up by one so the same song stays
											// current.
											if (mRadioId
													.equals(RcDBean
															.obtainMyFavorite(getContext()).RC_ID)) {
												int index = mMediaController
														.getInstanceParameters("rcsong").mCurrIndex;
												List<MediaBaseDBean> list = mMediaController
														.getInstanceParameters(
																"rcsong").mMediaList;
												list.add(0, rcSong);
												try {
													mMediaController
															.setPlaylist(
																	"rcsong",
																	list);
													mMediaController
															.getInstanceParameters("rcsong").mCurrIndex = index + 1;
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											}
										}
										else {
											// The failure toast is suppressed for the "trial"
											// account, so a trial user sees nothing when adding
											// fails.
											if (!HamiMusic
													.getAccount(
															getContext())
													.equals("trial")) {
												Toast.makeText(
														getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
							}

							@Override
							public void progress(
									Event event,
									int progress,
									String tmpPath) {
							}
						}, mRadioId,
								new IEventCallback() {

									@Override
									public void result(Event event,
											Object result) {
										if (result instanceof Boolean
												&& (Boolean) result) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															getContext(),
															"已加入我的最愛",
															Toast.LENGTH_SHORT)
															.show();
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(
											Event event,
											int progress,
											String tmpPath) {

									}
								});
						break;
					default:
						break;
					}
					alertDialog.dismiss();
				}
			});
		}

		else if (type == 5) {
			// Type 5 menu: 0 previews, 1 adds to favorites; a bought song has no purchase entry.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1:
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(
									Event event,
									final Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& (Boolean) result) {
											RadioPlayingView.getInstance(
													getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
											if (mRadioId
													.equals(RcDBean
															.obtainMyFavorite(getContext()).RC_ID)) {
												List<MediaBaseDBean> list = mMediaController
														.getInstanceParameters(
																"rcsong").mMediaList;
												int index = mMediaController
														.getInstanceParameters("rcsong").mCurrIndex;
												list.add(0, rcSong);
												try {
													mMediaController
															.setPlaylist(
																	"rcsong",
																	list);
													mMediaController
															.getInstanceParameters("rcsong").mCurrIndex = index + 1;
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											}
										}
										else {
											if (!HamiMusic
													.getAccount(
															getContext())
													.equals("trial")) {
												Toast.makeText(
														getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
							}

							@Override
							public void progress(
									Event event,
									int progress,
									String tmpPath) {
							}
						}, mRadioId,
								new IEventCallback() {

									@Override
									public void result(Event event,
											Object result) {
										if (result instanceof Boolean
												&& (Boolean) result) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															getContext(),
															"已加入我的最愛",
															Toast.LENGTH_SHORT)
															.show();
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(
											Event event,
											int progress,
											String tmpPath) {

									}
								});
						break;
					default:
						break;
					}
					alertDialog.dismiss();
				}
			});
		}

		else if (type == 10) {
			// Type 10 menu: 0 previews, 1 redeems, 2 starts a purchase, 3 adds to favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1:
						// The confirmation shows the song name and the price saved during the long
						// press, parsed as an int at this click.
						new android.app.AlertDialog.Builder(getContext())
								.setTitle("消費明細")
								.setView(
										Buy.genHaokangView(
												getContext(),
												rcSong.SONG_NAME,
												Integer.parseInt(price)))
								.setPositiveButton(
										"確認",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Confirming requests the song; the hosting
												// activity's dialog 2 is shown while it runs and
												// dismissed when the result arrives.
												GetSongEvent getSong = GetSongEvent
														.getInstance(rcSong.SONG_ID);
												getSong.addCallback(new IEventCallback() {

													@Override
													public void result(
															Event event,
															Object result) {
														((Activity) getContext())
																.dismissDialog(2);
														if (result != null
																&& result instanceof ConnectionBean
																&& ((ConnectionBean) result)
																		.getResultCode() == 0) {
															// On success the user's song list is reloaded, and
															// the result redraws the rows.
															MySongEvent mySong = MySongEvent
																	.getInstance();
															mySong.addCallback(new IEventCallback() {
																@Override
																public void result(
																		Event event,
																		Object result) {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			mAdapter.notifyDataSetChanged();
																		}
																	});
																}

																@Override
																public void progress(
																		Event event,
																		int progress,
																		String tmpPath) {
																}
															});
															EventManager
																	.getInstance()
																	.execute(
																			mySong);
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	// After a redeem the user may jump to the music
																	// library or keep listening.
																	new android.app.AlertDialog.Builder(
																			getContext())
																			.setTitle(
																					"兌換資訊")
																			.setMessage(
																					"前往\"音樂庫\"進行全曲下載與聆聽")
																			.setPositiveButton(
																					"確定",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							try {
																								MediaController
																										.getInstance()
																										.pause();
																								// Playback is paused first; REORDER_TO_FRONT brings
																								// an existing MainTab to the front of its task, and
																								// a BACK global event is fired after the activity
																								// start.
																								Intent newintent = new Intent(
																										getContext(),
																										MainTab.class);
																								newintent
																										.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
																								getContext()
																										.startActivity(
																												newintent);
																								EventManager
																										.getInstance()
																										.execute(
																												GlobalEvent
																														.getInstance(GlobalEvent.TYPE.BACK));
																							} catch (Exception e) {
																								e.printStackTrace();
																							}
																						}
																					})
																			.setNegativeButton(
																					"繼續聆聽",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																						}
																					})
																			.show();
																}
															});
														} else {
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	Toast.makeText(
																			getContext(),
																			"兌換失敗",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														}
													}

													@Override
													public void progress(
															Event event,
															int progress,
															String tmpPath) {

													}
												});
												// The request starts before the progress dialog is
												// shown; its callback dismisses dialog 2 through the
												// same Activity cast.
												EventManager.getInstance()
														.execute(getSong);
												((Activity) getContext())
														.showDialog(2);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
						break;
					case 2:
						Buy.issue(getContext(), rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRadioId, false);
						break;
					case 3:
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(
									Event event,
									final Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& (Boolean) result) {
											RadioPlayingView.getInstance(
													getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
											if (mRadioId
													.equals(RcDBean
															.obtainMyFavorite(getContext()).RC_ID)) {
												List<MediaBaseDBean> list = mMediaController
														.getInstanceParameters(
																"rcsong").mMediaList;
												int index = mMediaController
														.getInstanceParameters("rcsong").mCurrIndex;
												list.add(0, rcSong);
												try {
													mMediaController
															.setPlaylist(
																	"rcsong",
																	list);
													mMediaController
															.getInstanceParameters("rcsong").mCurrIndex = index + 1;
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											}
										}
										else {
											if (!HamiMusic
													.getAccount(
															getContext())
													.equals("trial")) {
												Toast.makeText(
														getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
							}

							@Override
							public void progress(
									Event event,
									int progress,
									String tmpPath) {
							}
						}, mRadioId,
								new IEventCallback() {

									@Override
									public void result(Event event,
											Object result) {
										if (result instanceof Boolean
												&& (Boolean) result) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															getContext(),
															"已加入我的最愛",
															Toast.LENGTH_SHORT)
															.show();
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(
											Event event,
											int progress,
											String tmpPath) {

									}
								});
						break;
					default:
						break;
					}
					alertDialog.dismiss();
				}
			});
		}

		else if (type == 11) {
			// Type 11 menu: 0 previews, 1 redeems, 2 starts a purchase, 3 removes from favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						NotifyView.getInstance(getContext()).issue("歌曲載入中，請稍候");
						mMediaController.play("trial",
								songIndex,new IMediaCallback() {

									@Override
									public void onPrepared() {
										mAdapter.notifyDataSetChanged();
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onError() {
										stopDownloadSong.sendEmptyMessage(0);
									}
									@Override
									public void onCompleted() {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}

									@Override
									public void onStopped() {
										mInstanceParameters.mCurrIndex = -1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								});

						break;
					case 1:
						new android.app.AlertDialog.Builder(getContext())
								.setTitle("消費明細")
								.setView(
										Buy.genHaokangView(
												getContext(),
												rcSong.SONG_NAME,
												Integer.parseInt(price)))
								.setPositiveButton(
										"確認",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												GetSongEvent getSong = GetSongEvent
														.getInstance(rcSong.SONG_ID);
												getSong.addCallback(new IEventCallback() {

													@Override
													public void result(
															Event event,
															Object result) {
														((Activity) getContext())
																.dismissDialog(2);
														if (result != null
																&& result instanceof ConnectionBean
																&& ((ConnectionBean) result)
																		.getResultCode() == 0) {
															MySongEvent mySong = MySongEvent
																	.getInstance();
															mySong.addCallback(new IEventCallback() {
																@Override
																public void result(
																		Event event,
																		Object result) {
																	mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			mAdapter.notifyDataSetChanged();
																		}
																	});
																}

																@Override
																public void progress(
																		Event event,
																		int progress,
																		String tmpPath) {
																}
															});
															EventManager
																	.getInstance()
																	.execute(
																			mySong);
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	// Unlike type 10, rows are redrawn here before the
																	// prompt, as well as again when the song list reload
																	// finishes.
																	mAdapter.notifyDataSetChanged();
																	new android.app.AlertDialog.Builder(
																			getContext())
																			.setTitle(
																					"兌換資訊")
																			.setMessage(
																					"前往\"音樂庫\"進行全曲下載與聆聽")
																			.setPositiveButton(
																					"確定",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							try {
																								MediaController
																										.getInstance()
																										.pause();
																								Intent newintent = new Intent(
																										getContext(),
																										MainTab.class);
																								newintent
																										.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
																								getContext()
																										.startActivity(
																												newintent);
																								EventManager
																										.getInstance()
																										.execute(
																												GlobalEvent
																														.getInstance(GlobalEvent.TYPE.BACK));
																							} catch (Exception e) {
																								e.printStackTrace();
																							}
																						}
																					})
																			.setNegativeButton(
																					"繼續聆聽",
																					new DialogInterface.OnClickListener() {
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																						}
																					})
																			.show();
																}
															});
														} else {
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	Toast.makeText(
																			getContext(),
																			"兌換失敗",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														}
													}

													@Override
													public void progress(
															Event event,
															int progress,
															String tmpPath) {

													}
												});
												EventManager.getInstance()
														.execute(getSong);
												((Activity) getContext())
														.showDialog(2);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
						break;
					case 2:
						Buy.issue(getContext(), rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {

									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRadioId, false);

						break;
					case 3: {
						// Same current-song and last-song checks as the type 7 removal, read from
						// the "rcsong" playlist before the request.
						MediaBaseDBean mb = mMediaController
								.getInstanceParameters(
										"rcsong").mMediaList
								.get(mMediaController.getInstanceParameters(
										"rcsong").mCurrIndex);
						boolean isCurrent = false;
						if (mb == rcSong) {
							isCurrent = true;
						}
						boolean isLast = false;
						int size = mMediaController.getInstanceParameters(
								"rcsong").mMediaList
								.size();
						if (size <= 1) {
							isLast = true;
						}
						listView.removeFromFavorite(false, rcSong, isCurrent,
								isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											final Object result) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& (Boolean) result) {
													mAdapter.notifyDataSetChanged();
													RadioPlayingView
															.getInstance(
																	getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													List<MediaBaseDBean> list = mMediaController
															.getInstanceParameters(
																	"rcsong").mMediaList;
													int index = mMediaController
															.getInstanceParameters("rcsong").mCurrIndex;
													int newIndex = -1;
													if (list.contains(rcSong)) {
														if (mRadioId
																.equals(RcDBean
																		.obtainMyFavorite(getContext()).RC_ID)) {
															// 現在所在的song
															MediaBaseDBean mb = mMediaController
																	.getInstanceParameters(
																			"rcsong").mCurrMedium;
															// 是否為現在所在的
															// song
															if (rcSong
																	.getKey()
																	.equals(mb
																			.getKey())) {
																// 如果是 播放list只有一首
																// 則停止播放
																if (list.size() <= 1) {
																	mMediaController
																			.pause();
																	RadioPlayingView
																			.getInstance(
																					getContext())
																			.invalidMyFavorite();
																}
																// 如果是 播放不是最後一首
																// 則順推
																if (index != list
																		.size() - 1) {
																	newIndex = index;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}
																// 如果是 播放是最後一首
																// 則冒回第一首
																else {
																	newIndex = 0;
																	list.remove(rcSong);
																	try {
																		mMediaController
																				.setPlaylist(
																						"rcsong",
																						list);
																	} catch (InvalidPlaylistException e) {
																		e.printStackTrace();
																	}
																	mMediaController
																			.play("rcsong",
																					newIndex,
																					RadioPlayingView
																							.getInstance(
																									getContext())
																							.getRadioPlayingCallback());
																}

															}
															// 若不是
															else {
																// 被刪除的song排在正在播放的song之前
																// 則要減1
																if (index > list
																		.indexOf(rcSong)) {
																	newIndex = index - 1;
																} else {
																	newIndex = index;
																}
																list.remove(rcSong);
																try {
																	mMediaController
																			.setPlaylist(
																					"rcsong",
																					list);
																} catch (InvalidPlaylistException e) {
																	e.printStackTrace();
																}
																mMediaController
																		.getInstanceParameters("rcsong").mCurrIndex = newIndex;
																RadioPlayingView
																		.getInstance(
																				getContext())
																		.updateInfo();
															}
														}
													}
													Toast.makeText(
															getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(getContext(),
															"移除失敗",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								});
					}
						break;
					default:
						break;
					}
					alertDialog.dismiss();
				}
			});
		}

	}

	/**
	 * Created in a field initializer so it exists before init registers it and can be unregistered
	 * by Destroy.
	 */
	MySongCallback mMySongCallback = new MySongCallback();

	/**
	 * Listens for the user's song list event and redraws rows on the handler thread whenever it
	 * reports; progress is ignored.
	 */
	class MySongCallback implements IEventCallback {
		@Override
		public void result(Event event, Object result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {
		}
	}
}
