/*
 * Shows one playlist (an RcDBean) as a tappable song list under its name, and lets the user play,
 * buy, redeem, favorite or unfavorite each song. setRc hands the playlist's songs to a
 * GeneralAdapter, whose GenRcSongListItemView builds each row and a song-count footer. Tapping a
 * row plays that index through the shared MediaController; long-pressing opens a custom dialog
 * whose menu is picked by an integer type. That type is worked out in stages from asynchronous
 * DataManager, SongInfoEvent and QueryCountsEvent results, and getAlertList then binds each menu
 * row to an action for that type. Async results are posted to mHandler so views are only touched
 * on the thread that built this view, and the MySongEvent listener registered in init stays
 * registered until Destroy is called.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GetSongEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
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
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context given to this view must be an Activity, because the footer builder and the redeem
 * flow both cast it to Activity.
 */
public class RcDetailView extends RelativeLayout {
	/**
	 * Field initializers such as mAdapter, mHandler and stopDownloadSong run before the
	 * constructor body, so init can already use them.
	 */
	public RcDetailView(Context context) {
		super(context);
		init();
	}

	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper, normally
	 * the UI thread, so every Runnable posted here may safely touch views.
	 */
	Handler mHandler = new Handler();

	TextView mRcName;
	ListView mList;
	/**
	 * Stays null until setRc is called; the long-press handler, getAlertList and the footer all
	 * dereference it, so setRc must run before the list is shown or pressed.
	 */
	RcDBean mRc;
	/**
	 * isFavorite and isBought hold the flags of the most recent long-press; every new press
	 * overwrites them, and the later async callbacks read them back.
	 */
	boolean isFavorite;
	boolean isBought;
	/**
	 * Menu code chosen on long-press: 3 favorite and bought, 2 bought only, 1 favorite only, 0
	 * neither, 9 favorite with a non-zero HAOKANG count, 8 not favorite with a non-zero HAOKANG
	 * count.
	 */
	int type;
	/**
	 * Copied from the song record only when its HAOKANG field is "1"; that is the only path that
	 * can produce type 8 or 9, whose redeem dialog parses this value as an int.
	 */
	String price;
	/**
	 * The "counts" string read from the QueryCountsEvent reply; passed to the menu list instead of
	 * "0" when isHaokang is true.
	 */
	String haokangCoda;
	/**
	 * True only when the counts reply held a HAOKANG entry whose counts value is not "0".
	 */
	boolean isHaokang = false;

	/**
	 * The dialog layout is inflated once in init and reused for every long-press; only its title,
	 * progress bar and menu contents change per press.
	 */
	View alertView;
	Dialog alertDialog;
	RelativeLayout alertContent = new RelativeLayout(getContext());
	/**
	 * The menu list inside the long-press dialog; getAlertList replaces its item click listener
	 * each time the menu type is worked out.
	 */
	RadioLongClickListView listView;
	ProgressBar alertProgress;
	TextView alertTitle;

	/**
	 * GenRcSongListItemView supplies the row and footer views for this adapter; the data list
	 * itself is given later by setRc.
	 */
	GeneralAdapter mAdapter = new GeneralAdapter(getContext(),
			new GenRcSongListItemView());

	/**
	 * The process-wide player; the remove-from-favorite branches read and write its current list
	 * and index directly.
	 */
	MediaController mMediaController = MediaController.getInstance();

	/**
	 * Must be called when this view is dropped, or the event manager keeps calling
	 * mMySongCallback, which posts adapter refreshes to a view no longer shown.
	 */
	public void Destroy() {
		EventManager.getInstance().unregisterListener(mMySongCallback);
	}

	/**
	 * Builds the layout, the adapter binding, the reusable long-press dialog, the tap and
	 * long-press listeners, and the MySongEvent registration.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true places the layout inside this RelativeLayout, which is
		// what lets the findViewById calls below find its children.
		inflater.inflate(R.layout.rc_detail, this, true);

		mRcName = (TextView) findViewById(R.id.rc_detail_name);
		mList = (ListView) findViewById(R.id.rc_detail_list);
		mList.setAdapter(mAdapter);
		alertView = LayoutInflater.from(getContext()).inflate(
				R.layout.rc_alertdialog, null);
		alertProgress = (ProgressBar) alertView
				.findViewById(R.id.alert_progressbar);
		// Hidden until an unbought song's extra lookups are running, so bought songs show their
		// menu without a spinner.
		alertProgress.setVisibility(View.GONE);
		alertTitle = (TextView) alertView.findViewById(R.id.alert_song_name);
		// The menu list fills the dialog width with an 8dp margin each side, converted with the
		// display density; at density 2.0 that is 16 pixels per side.
		final LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		listParam.leftMargin = (int) (8 * HamiMusic.DISPLAY_METRICS.density);
		listParam.rightMargin = (int) (8 * HamiMusic.DISPLAY_METRICS.density);
		// The dialog takes its look from CustomDialogTheme and holds alertView, with the menu list
		// appended after the views already in that layout.
		alertDialog = new Dialog(this.getContext(), R.style.CustomDialogTheme);
		listView = new RadioLongClickListView(getContext());
		((ViewGroup) alertView).addView(listView, listParam);

		alertDialog.setContentView(alertView);

		// A tap plays the tapped index under the "rcsong" playlist key, with a notice shown until
		// the player reports it is prepared or failed.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The same notice text is later passed to dismiss by stopDownloadSong, so both
				// strings must stay identical.
				NotifyView.getInstance(RcDetailView.this.getContext()).issue(
						"歌曲載入中，請稍候");
				mMediaController.play("rcsong", position, new IMediaCallback() {

					@Override
					public void onStopped() {
					}

					@Override
					public void onPrepared() {
						// Dismissal goes through the stopDownloadSong handler so it runs on the
						// thread that owns that handler, whatever thread the player calls back on.
						stopDownloadSong.sendEmptyMessage(0);
						// Refreshes the now-playing panel once the new song is ready.
						RadioPlayingView.getInstance(RcDetailView.this
								.getContext()).updateInfo();
					}

					@Override
					public void onError() {
						stopDownloadSong.sendEmptyMessage(0);
					}

					@Override
					public void onCompleted() {
					}
				});
			}
		});

		// Keyed by the MySongEvent signature, so every completed MySongEvent anywhere in the app
		// refreshes this list until Destroy unregisters it.
		EventManager.getInstance().registerListener(
				MySongEvent.getInstance().getSignature(), mMySongCallback);
		// A long-press first shows a menu built from the favorite and bought flags; for unbought
		// songs it then refines the menu after a song-info lookup and, if needed, a counts query.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// position indexes mRc's song list directly, the same list handed to the adapter
				// in setRc. The footer row holds no song; the press is consumed so no tap follows.
				if (position >= mRc.getRcSongs().size()) {
					return true;
				}
				final RcSongDBean rcSong = (RcSongDBean) mRc.getRcSongs().get(position);

				// The callback receives an Integer whose low two bits carry the favorite and
				// bought flags.
				DataManager.getInstance().isMyFavoriteAndIsBought(rcSong,
						new IDataGetCallback() {

							@Override
							public void getData(final Object obj) {
								// The flags are applied on the handler's thread because the code
								// below updates the dialog's views.
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// bit 1 marks a favorite, bit 0 a bought song
										int result = (Integer) obj;
										// For example result 3 gives favorite and bought (type 3),
										// result 2 gives favorite only, result 1 bought only, and
										// result 0 neither.
										isFavorite = (result & 2) != 0;
										isBought = (result & 1) != 0;
										// A bought song needs no further lookups, so the menu
										// built here is final and the spinner stays hidden.
										if (isBought) {
											if (isFavorite && isBought) {
												type = 3;
											} else if (!isFavorite && isBought) {
												type = 2;
											}
											alertTitle.setText(rcSong.SONG_NAME);
											// The menu list is cleared and refilled for the type
											// before the dialog is shown, and getAlertList binds
											// actions for that same type so row positions match
											// their labels.
											listView.clearListView();
											listView.refreshAdapter(type, "0");
											alertDialog.show();
											getAlertList(type, position, rcSong);

										} else {
											// An unbought song first gets a provisional type 1 or
											// 0 menu, shown at once with the spinner while the
											// song-info lookup runs.
											if (isFavorite) {
												type = 1;
											} else {
												type = 0;
											}
											alertTitle.setText(rcSong.SONG_NAME);
											listView.clearListView();
											listView.refreshAdapter(type, "0");
											alertDialog.show();
											getAlertList(type, position, rcSong);
											alertProgress
													.setVisibility(View.VISIBLE);
											// Fetches this song's record so its HAOKANG flag and
											// price can decide whether a redeem option is offered.
											SongInfoEvent info = SongInfoEvent
													.getInstance(rcSong.SONG_ID);
											info.addCallback(new IEventCallback() {

												@Override
												public void progress(
														Event event,
														int progress,
														String tmpPath) {
												}

												@Override
												public void result(Event event,
														Object result) {
													// Only a successful reply (result code 0) carrying a
													// SongDBean moves on; any other reply leaves the
													// provisional menu and the spinner as they are.
													if (result != null
															&& result instanceof ConnectionBean
															&& ((ConnectionBean) result)
																	.getResultCode() == 0
															&& event != null
															&& event
																	.getObject() != null
															&& event
																	.getObject() instanceof SongDBean) {
														SongDBean song = (SongDBean) event
																.getObject();
														// A HAOKANG value of "1" starts a counts query; any
														// other value rebuilds the plain menu in the else
														// branch.
														if (song.HAOKANG
																.equals("1")) {
															price = song.PRICE;
															QueryCountsEvent counts = QueryCountsEvent
																	.getInstance();
															counts.addCallback(new IEventCallback() {

																@Override
																public void progress(
																		Event event,
																		int progress,
																		String tmpPath) {

																}

																@Override
																public void result(
																		Event event,
																		Object result) {
																	// The counts result is cast to ConnectionBean
																	// without a type check, and a non-zero result code
																	// posts nothing, so the provisional menu remains.
																	int resultCode = ((ConnectionBean) result)
																			.getResultCode();
																	EventManager.getInstance();
																	if (resultCode == 0) {
																		// Reset first, so a missing HAOKANG key or a JSON
																		// parse failure leaves the song treated as having no
																		// count.
																		isHaokang = false;

																		try {
																			JSONObject jsonObject = new JSONObject(
																					((ConnectionBean) result)
																							.getBody());
																			// isNull is true for both a missing key and an
																			// explicit JSON null, so either skips the counts
																			// read.
																			if (!jsonObject
																					.isNull("HAOKANG")) {
																				try {
																					// Only the first element of the HAOKANG array is
																					// read, and its "counts" field is kept as a string.
																					JSONObject obj = jsonObject
																							.getJSONArray(
																									"HAOKANG")
																							.getJSONObject(
																									0);
																					haokangCoda = obj
																							.getString("counts");
																					// For example counts "2" sets isHaokang, giving type
																					// 8 or 9 and passing "2" to the menu, while counts
																					// "0" keeps the type 0 or 1 menu with "0".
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
																		// The final menu is rebuilt on the handler's thread,
																		// replacing the provisional one already on screen.
																		mHandler.post(new Runnable() {

																			@Override
																			public void run() {
																				// Every branch here requires !isBought, since only
																				// unbought songs reach this path; the favorite flag
																				// then picks 1 or 0 without a count and 9 or 8 with
																				// one.
																				if (isFavorite
																						&& !isBought
																						&& !isHaokang) {
																					type = 1;
																				} else if (!isFavorite
																						&& !isBought
																						&& !isHaokang) {
																					type = 0;
																				} else if (isFavorite
																						&& !isBought
																						&& isHaokang) {
																					type = 9;
																				} else if (!isFavorite
																						&& !isBought
																						&& isHaokang) {
																					type = 8;
																				}
																				// The list is cleared before refresh so the
																				// provisional rows are not kept alongside the new
																				// ones.
																				listView.clearListView();
																				if (!isHaokang) {
																					listView.refreshAdapter(
																							type,
																							"0");
																				} else {
																					listView.refreshAdapter(
																							type,
																							haokangCoda);
																				}
																				// The spinner shown for the provisional menu is
																				// hidden once the final menu is in place.
																				alertProgress
																						.setVisibility(View.GONE);
																				// Rebinding the click listener is needed because the
																				// menu rows and their order differ by type.
																				getAlertList(
																						type,
																						position,
																						rcSong);
																			}

																		});
																	}
																}
															});
															EventManager
																	.getInstance()
																	.execute(
																			counts);
														} else {
															// The song has no HAOKANG flag, so isHaokang is
															// forced false and the plain unbought menu (type 1
															// or 0) is rebuilt.
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	alertProgress
																			.setVisibility(View.GONE);
																	isHaokang = false;
																	if (isFavorite
																			&& !isBought
																			&& !isHaokang) {
																		type = 1;
																	} else if (!isFavorite
																			&& !isBought
																			&& !isHaokang) {
																		type = 0;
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
											});
											// The callback is attached before execute is called,
											// so it is in place when the result is delivered.
											EventManager.getInstance().execute(
													info);
										}
									}
								});
							}
						});

				// Returning true consumes the long-press so no tap follows.
				return true;
			}
		});

	}

	/**
	 * A single instance, so the same object can be passed both to registerListener in init and to
	 * unregisterListener in Destroy.
	 */
	MySongCallback mMySongCallback = new MySongCallback();

	/**
	 * Binds menu rows to actions for one menu type; position is the pressed song's index in mRc's
	 * song list and rcSong that song. Types other than 0, 1, 2, 3, 8 and 9 leave the previous
	 * listener in place.
	 */
	void getAlertList(final int type, final int position,
			final RcSongDBean rcSong) {
		// Type 1 (favorite, not bought): row 0 plays, row 1 buys, row 2 removes the song from the
		// favorites.
		if (type == 1) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position1, long arg3) {
					// position1 is the menu row; position (captured from the long-press) is still
					// the song index.
					switch (position1) {
					case 0:
						// Plays with the whole song list and the pressed index, so later songs
						// follow in this playlist's order.
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					case 1:
						// On a successful purchase (result code 0) the adapter is refreshed on the
						// handler's thread so the row can drop its download icon.
						Buy.issue(RcDetailView.this.getContext(),
								rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										if (result != null
												&& result instanceof ConnectionBean
												&& ((ConnectionBean) result)
														.getResultCode() == 0) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRc.RC_ID, false);
						break;
					case 2:
						// The player's list size and index are read before the removal, since the
						// removal may change that list.
						int mediaSize = mMediaController
								.getCurrInstanceParameters().mMediaList.size();
						int currIndex = mMediaController
								.getCurrInstanceParameters().mCurrIndex;
						final boolean isCurrent;
						// Compares by reference, so isCurrent holds only when the player's current
						// entry is this very RcSongDBean object.
						if (mMediaController.getCurrInstanceParameters().mMediaList
								.get(currIndex) == rcSong)
							isCurrent = true;
						else
							isCurrent = false;
						// With at most one entry in the player's list, removing this song leaves
						// nothing else to play.
						final boolean isLast;
						if (mediaSize > 1)
							isLast = false;
						else
							isLast = true;
						// Copies into final locals so the async callback below sees the values
						// from before the removal.
						final int finalCurrIndex = currIndex;
						final List<MediaBaseDBean> mediaList = mMediaController
								.getCurrInstanceParameters().mMediaList;

						Log.e("@@@", "isLast: " + isLast);
						// The first argument is true when this playlist is the user's favorites
						// list, which is the case where removal also changes the player's list.
						listView.removeFromFavorite(mRc.RC_ID
								.equals(RcDBean.obtainMyFavorite(
										RcDetailView.this.getContext()).RC_ID),
								rcSong, isCurrent, isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										// The removal result is handled on the handler's thread
										// because it updates the adapter, the player and toasts.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& ((Boolean) result)
																.booleanValue()) {
													// The adapter is given the playlist's songs again
													// and notified, so the removed row disappears.
													mAdapter.setData(
															mRc.getRcSongs(),
															true);
													mAdapter.notifyDataSetChanged();
													RadioPlayingView.getInstance(
															RcDetailView.this
																	.getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													// The player's list is rebuilt only when the
													// playlist shown here is the favorites list, since
													// only then did the removed song belong to it.
													if (mRc.RC_ID
															.equals(RcDBean
																	.obtainMyFavorite(
																			RcDetailView.this
																					.getContext()).RC_ID)) {
														try {
															mMediaController
																	.setPlaylist(
																			"rcsong",
																			mRc.getRcSongs());
														} catch (InvalidPlaylistException e) {
															e.printStackTrace();
														}
														// No song remains, so playback is paused and the
														// now-playing panel is told its favorites list is
														// gone.
														if (isLast) {
															mMediaController
																	.pause();
															RadioPlayingView
																	.getInstance(
																			RcDetailView.this
																					.getContext())
																	.invalidMyFavorite();
														} else if (isCurrent) {
															// If the removed current song sat at the last index
															// of mediaList, playback wraps to index 0; otherwise
															// the same index is kept and played. For example
															// with 5 songs and current index 4, it restarts at
															// 0.
															if (finalCurrIndex == mediaList
																	.size() - 1) {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = 0;
															} else {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
															}

															mMediaController
																	.play("rcsong",
																			mMediaController
																					.getCurrInstanceParameters().mCurrIndex,
																			RadioPlayingView
																					.getInstance(
																							RcDetailView.this
																									.getContext())
																					.getRadioPlayingCallback());
														} else if (position > finalCurrIndex) {
															// When another song is removed, the index stays
															// if that song came after it, and drops by one
															// otherwise (4 songs, removing index 1 moves index
															// 3 to 2).
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
														} else {
															// Here the removed song came before the current one,
															// so the current index moves down by one; current 2
															// after removing index 0 becomes 1.
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex - 1;
														}
													}
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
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
						break;
					default:
						break;
					}

					// The dialog closes right after the chosen action is started; results arrive
					// later through the callbacks.
					alertDialog.dismiss();
				}
			});
		} else if (type == 3) {
			// Type 3 (favorite and bought): row 0 plays and row 1 removes from the favorites;
			// there is no buy row.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position1, long arg3) {
					switch (position1) {
					case 0:
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					// Same removal flow as row 2 of the type 1 menu, with the same index rules.
					case 1:
						int currIndex = mMediaController
								.getCurrInstanceParameters().mCurrIndex;
						final boolean isCurrent;
						if (mMediaController.getCurrInstanceParameters().mMediaList
								.get(currIndex) == rcSong)
							isCurrent = true;
						else
							isCurrent = false;
						final boolean isLast;
						if (mMediaController.getCurrInstanceParameters().mMediaList
								.size() > 1)
							isLast = false;
						else
							isLast = true;
						final int finalCurrIndex = currIndex;
						final List<MediaBaseDBean> mediaList = mMediaController
								.getCurrInstanceParameters().mMediaList;

						Log.e("@@@", "isLast: " + isLast);
						listView.removeFromFavorite(mRc.RC_ID
								.equals(RcDBean.obtainMyFavorite(
										RcDetailView.this.getContext()).RC_ID),
								rcSong, isCurrent, isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& ((Boolean) result)
																.booleanValue()) {
													mAdapter.setData(
															mRc.getRcSongs(),
															true);
													mAdapter.notifyDataSetChanged();
													RadioPlayingView.getInstance(
															RcDetailView.this
																	.getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													if (mRc.RC_ID
															.equals(RcDBean
																	.obtainMyFavorite(
																			RcDetailView.this
																					.getContext()).RC_ID)) {
														try {
															mMediaController
																	.setPlaylist(
																			"rcsong",
																			mRc.getRcSongs());
														} catch (InvalidPlaylistException e) {
															e.printStackTrace();
														}
														if (isLast) {
															mMediaController
																	.pause();
															RadioPlayingView
																	.getInstance(
																			RcDetailView.this
																					.getContext())
																	.invalidMyFavorite();
														} else if (isCurrent) {
															// As in the type 1 branch, the last index wraps to
															// 0; for example 3 songs with current index 2
															// restart at 0.
															if (finalCurrIndex == mediaList
																	.size() - 1) {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = 0;
															} else {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
															}

															mMediaController
																	.play("rcsong",
																			mMediaController
																					.getCurrInstanceParameters().mCurrIndex,
																			RadioPlayingView
																					.getInstance(
																							RcDetailView.this
																									.getContext())
																					.getRadioPlayingCallback());
														} else if (position > finalCurrIndex) {
															// Removing a song after the current one keeps the
															// index; current 1 after removing index 3 stays 1.
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
														} else {
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex - 1;
														}
													}
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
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
						break;
					default:
						break;
					}

					alertDialog.dismiss();
				}
			});
		} else if (type == 0) {
			// Type 0 (neither favorite nor bought): row 0 plays, row 1 buys, row 2 adds to the
			// favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position1, long arg3) {
					switch (position1) {
					case 0:
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					case 1:
						Buy.issue(RcDetailView.this.getContext(),
								rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										if (result != null
												&& result instanceof ConnectionBean
												&& ((ConnectionBean) result)
														.getResultCode() == 0) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRc.RC_ID, false);
						break;
					case 2:
						// The first callback handles the per-song outcome (toggle the now-playing
						// favorite mark or show a failure toast); the second shows the added toast
						// and refreshes the list on success.
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& ((Boolean) result)
														.booleanValue()) {
											RadioPlayingView.getInstance(
													RcDetailView.this
															.getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
										} else {
											// A failure is shown as a toast except when the
											// account is "trial".
											if (!HamiMusic
													.getAccount(
															RcDetailView.this
																	.getContext())
													.equals("trial")) {
												Toast.makeText(
														RcDetailView.this
																.getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									}
								});

							}

							@Override
							public void progress(Event event, int progress,
									String tmpPath) {
							}
						}, mRc.RC_ID, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								// Only a Boolean true result shows the added toast; anything else
								// is left silent here because the first callback already covers
								// failure.
								if (result instanceof Boolean
										&& ((Boolean) result).booleanValue()) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													RcDetailView.this
															.getContext(),
													"已加入我的最愛",
													Toast.LENGTH_SHORT).show();
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}

							@Override
							public void progress(Event event, int progress,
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
		} else if (type == 2) {
			// Type 2 (bought, not favorite): row 0 plays and row 1 adds to the favorites; there is
			// no buy row.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position1, long arg3) {
					switch (position1) {
					case 0:
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					case 1:
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& ((Boolean) result)
														.booleanValue()) {
											RadioPlayingView.getInstance(
													RcDetailView.this
															.getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
										} else {
											if (!HamiMusic
													.getAccount(
															RcDetailView.this
																	.getContext())
													.equals("trial")) {
												Toast.makeText(
														RcDetailView.this
																.getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									}
								});

							}

							@Override
							public void progress(Event event, int progress,
									String tmpPath) {
							}
						}, mRc.RC_ID, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								if (result instanceof Boolean
										&& ((Boolean) result).booleanValue()) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													RcDetailView.this
															.getContext(),
													"已加入我的最愛",
													Toast.LENGTH_SHORT).show();
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}

							@Override
							public void progress(Event event, int progress,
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
		} else if (type == 8) {
			// Type 8 (not favorite, non-zero HAOKANG count): row 0 plays, row 1 redeems, row 2
			// buys, row 3 adds to the favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position1, long arg3) {
					switch (position1) {
					case 0:
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					case 1:
						// Row 1 asks for confirmation in a dialog built from the song name and the
						// price stored during the long-press lookup.
						new AlertDialog.Builder(
								RcDetailView.this.getContext())
								.setTitle("消費明細")
								.setView(
										Buy.genHaokangView(
												RcDetailView.this.getContext(),
												rcSong.SONG_NAME,
												Integer.parseInt(price)))
								.setPositiveButton(
										"確認",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												// On confirmation a GetSongEvent is run for this
												// song while Activity dialog id 2 is shown as a wait
												// indicator.
												GetSongEvent getSong = GetSongEvent
														.getInstance(rcSong.SONG_ID);
												getSong.addCallback(new IEventCallback() {

													@Override
													public void progress(
															Event event,
															int progress,
															String tmpPath) {
													}

													@Override
													public void result(
															Event event,
															Object result) {
														((Activity) RcDetailView.this
																.getContext())
																.dismissDialog(2);
														// Dialog id 2 is dismissed before the result is
														// checked, so it closes on both success and failure.
														if (result != null
																&& result instanceof ConnectionBean
																&& ((ConnectionBean) result)
																		.getResultCode() == 0) {

															// A successful redeem reruns MySongEvent, whose
															// callback refreshes the list so the row reflects
															// the new ownership.
															MySongEvent mySong = MySongEvent
																	.getInstance();
															mySong.addCallback(new IEventCallback() {

																@Override
																public void result(
																		Event event,
																		Object result) {
																	mHandler
																			.post(new Runnable() {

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

															// The follow-up dialog offers to leave for the main
															// tab or to keep listening; the negative button does
															// nothing beyond closing.
															mHandler.post(new Runnable() {

																@Override
																public void run() {
																	new AlertDialog.Builder(
																			RcDetailView.this
																					.getContext())
																			.setTitle(
																					"兌換資訊")
																			.setMessage(
																					"前往\"音樂庫\"進行全曲下載與聆聽")
																			.setPositiveButton(
																					"確定",
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface arg0,
																								int arg1) {
																							// Going to the main tab pauses playback, brings
																							// MainTab to the front with REORDER_TO_FRONT, and
																							// fires a GlobalEvent BACK; any exception is only
																							// printed.
																							try {
																								MediaController
																										.getInstance()
																										.pause();
																								Intent mTabIntent = new Intent(
																										RcDetailView.this
																												.getContext(),
																										MainTab.class);
																								mTabIntent
																										.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
																								RcDetailView.this
																										.getContext()
																										.startActivity(
																												mTabIntent);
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
																			RcDetailView.this
																					.getContext(),
																			"兌換失敗",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});

														}
													}
												});
												// The event is executed first and dialog id 2 shown
												// right after, on the same click.
												EventManager
														.getInstance()
														.execute(getSong);
												((Activity) RcDetailView.this
														.getContext())
														.showDialog(2);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int arg1) {
											}
										}).show();
						break;
					case 2:
						// Same purchase flow as the buy rows of types 0 and 1.
						Buy.issue(RcDetailView.this.getContext(),
								rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										if (result != null
												&& result instanceof ConnectionBean
												&& ((ConnectionBean) result)
														.getResultCode() == 0) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRc.RC_ID, false);
						break;
					// Same add-to-favorites flow as the type 0 and type 2 menus.
					case 3:
						listView.addToFavorite(rcSong, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (result != null
												&& result instanceof Boolean
												&& ((Boolean) result)
														.booleanValue()) {
											RadioPlayingView.getInstance(
													RcDetailView.this
															.getContext())
													.toggleMyFavorite(
															rcSong.SONG_ID);
										} else {
											if (!HamiMusic
													.getAccount(
															RcDetailView.this
																	.getContext())
													.equals("trial")) {
												Toast.makeText(
														RcDetailView.this
																.getContext(),
														"加入失敗",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});

							}

							@Override
							public void progress(Event event, int progress,
									String tmpPath) {
							}
						}, mRc.RC_ID, new IEventCallback() {
							@Override
							public void result(Event event, Object result) {
								if (result instanceof Boolean
										&& ((Boolean) result).booleanValue()) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													RcDetailView.this
															.getContext(),
													"已加入我的最愛",
													Toast.LENGTH_SHORT).show();
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}

							@Override
							public void progress(Event event, int progress,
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
		} else if (type == 9) {
			// Type 9 (favorite, non-zero HAOKANG count): row 0 plays, row 1 redeems, row 2 buys,
			// row 3 removes from the favorites.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position1, long arg3) {
					switch (position1) {
					case 0:
						listView.play("rcsong", mRc.getRcSongs(), position,
								new IMediaCallback() {

									@Override
									public void onStopped() {
									}

									@Override
									public void onPrepared() {
										RadioPlayingView.getInstance(
												RcDetailView.this.getContext())
												.updateInfo();
									}

									@Override
									public void onError() {
									}

									@Override
									public void onCompleted() {
									}
								});
						break;
					case 1:
						new AlertDialog.Builder(RcDetailView.this.getContext())
								.setTitle("消費明細")
								.setView(
										Buy.genHaokangView(
												RcDetailView.this.getContext(),
												rcSong.SONG_NAME,
												Integer.parseInt(price)))
								.setPositiveButton(
										"確認",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												GetSongEvent getSong = GetSongEvent
														.getInstance(rcSong.SONG_ID);
												getSong.addCallback(new IEventCallback() {

													@Override
													public void progress(
															Event event,
															int progress,
															String tmpPath) {
													}

													@Override
													public void result(
															Event event,
															Object result) {
														((Activity) RcDetailView.this
																.getContext())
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
																	mHandler
																			.post(new Runnable() {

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
																	// Unlike the type 8 flow, the adapter is also
																	// refreshed here right away, before the MySongEvent
																	// result arrives.
																	mAdapter.notifyDataSetChanged();
																	new AlertDialog.Builder(
																			RcDetailView.this
																					.getContext())
																			.setTitle(
																					"兌換資訊")
																			.setMessage(
																					"前往\"音樂庫\"進行全曲下載與聆聽")
																			.setPositiveButton(
																					"確定",
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface arg0,
																								int arg1) {
																							try {
																								MediaController
																										.getInstance()
																										.pause();
																								Intent mTabIntent = new Intent(
																										RcDetailView.this
																												.getContext(),
																										MainTab.class);
																								mTabIntent
																										.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
																								RcDetailView.this
																										.getContext()
																										.startActivity(
																												mTabIntent);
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
																			RcDetailView.this
																					.getContext(),
																			"兌換失敗",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});

														}
													}
												});
												EventManager
														.getInstance()
														.execute(getSong);
												((Activity) RcDetailView.this
														.getContext())
														.showDialog(2);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int arg1) {
											}
										}).show();
						break;
					case 2:
						Buy.issue(RcDetailView.this.getContext(),
								rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										if (result != null
												&& result instanceof ConnectionBean
												&& ((ConnectionBean) result)
														.getResultCode() == 0) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRc.RC_ID, false);
						break;
					case 3:
						// Same removal flow as the type 1 menu, with the same pre-removal snapshot
						// of the player's list and index.
						int mediaSize = mMediaController
								.getCurrInstanceParameters().mMediaList.size();
						int currIndex = mMediaController
								.getCurrInstanceParameters().mCurrIndex;
						MediaBaseDBean bean = mMediaController
								.getCurrInstanceParameters().mMediaList
								.get(currIndex);
						final boolean isCurrent;
						if (mMediaController.getCurrInstanceParameters().mMediaList
								.get(currIndex) == rcSong)
							isCurrent = true;
						else
							isCurrent = false;
						final boolean isLast;
						if (mediaSize > 1)
							isLast = false;
						else
							isLast = true;
						final int finalCurrIndex = currIndex;
						final List<MediaBaseDBean> mediaList = mMediaController
								.getCurrInstanceParameters().mMediaList;

						Log.e("@@@", "isLast: " + isLast);
						listView.removeFromFavorite(mRc.RC_ID
								.equals(RcDBean.obtainMyFavorite(
										RcDetailView.this.getContext()).RC_ID),
								rcSong, isCurrent, isLast, new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												if (result != null
														&& result instanceof Boolean
														&& ((Boolean) result)
																.booleanValue()) {
													mAdapter.setData(
															mRc.getRcSongs(),
															true);
													mAdapter.notifyDataSetChanged();
													RadioPlayingView.getInstance(
															RcDetailView.this
																	.getContext())
															.toggleMyFavorite(
																	rcSong.SONG_ID);
													if (mRc.RC_ID
															.equals(RcDBean
																	.obtainMyFavorite(
																			RcDetailView.this
																					.getContext()).RC_ID)) {
														try {
															mMediaController
																	.setPlaylist(
																			"rcsong",
																			mRc.getRcSongs());
														} catch (InvalidPlaylistException e) {
															e.printStackTrace();
														}
														if (isLast) {
															mMediaController
																	.pause();
															RadioPlayingView
																	.getInstance(
																			RcDetailView.this
																					.getContext())
																	.invalidMyFavorite();
														} else if (isCurrent) {
															if (finalCurrIndex == mediaList
																	.size() - 1) {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = 0;
															} else {
																mMediaController
																		.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
															}

															mMediaController
																	.play("rcsong",
																			mMediaController
																					.getCurrInstanceParameters().mCurrIndex,
																			RadioPlayingView
																					.getInstance(
																							RcDetailView.this
																									.getContext())
																					.getRadioPlayingCallback());
														} else if (position > finalCurrIndex) {
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex;
														} else {
															mMediaController
																	.getCurrInstanceParameters().mCurrIndex = finalCurrIndex - 1;
														}
													}
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
															"已從我的最愛移除",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															RcDetailView.this
																	.getContext(),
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
	 * Must be called before the list is used; it stores the playlist, gives its song list to the
	 * adapter and sets the header name.
	 */
	public void setRc(RcDBean rc) {
		mRc = rc;
		mAdapter.setData(mRc.getRcSongs(), true);
		mAdapter.notifyDataSetChanged();
		mRcName.setText(mRc.RC_NAME);

	}

	/**
	 * Only dismisses the loading notice; the message content is ignored, so any message sent here
	 * has the same effect.
	 */
	Handler stopDownloadSong = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NotifyView.getInstance(RcDetailView.this.getContext()).dismiss(
					"歌曲載入中，請稍候");

		}

	};

	/**
	 * Row and footer factory used by mAdapter; it reads mRc from the enclosing view, so it depends
	 * on setRc having been called.
	 */
	class GenRcSongListItemView extends GenView {
		private LayoutInflater inflater;

		/**
		 * Caches a row's child views on the row through setTag, so recycled rows skip
		 * findViewById.
		 */
		public class ViewHolder {
			ImageView albumPic;
			ImageView favorite, unfavorite, download;
			ViewFlipper favoriteFlipper;
			TextView songName;
			TextView others;
		}

		/**
		 * Built once and reused, so later calls only update its song-count text.
		 */
		private TextView mFooterView;

		@Override
		protected View genFooter(Context context) {
			if (mFooterView == null) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(dm);

				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER);
				mFooterView.setTextColor(Color.WHITE);

				// Pads get larger text and a taller footer; at density 1.5 the height is 243
				// pixels on a pad and 45 on a phone.
				if (HamiMusic.isPad()) {
					mFooterView.setTextSize(30);
					mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 162));
				} else {
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 30));
				}
			}
			// The count follows the current song list, for example 12 songs give "12 首歌曲".
			mFooterView.setText(new StringBuilder().append(
					mRc.getRcSongs().size()).append(" 首歌曲").toString());
			return mFooterView;
		}

		/**
		 * Builds or reuses a row, then starts several async lookups whose results are applied on
		 * the handler's thread and checked against the row's tags.
		 */
		@Override
		protected View genBody(final Context context, View convertView,
				Object element, final int position) {
			if (inflater == null)
				inflater = LayoutInflater.from(context);
			final ViewHolder holder;
			// A recycled view without a ViewHolder tag is inflated again instead of reused.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				convertView = inflater.inflate(R.layout.rc_detail_list_body,
						null);
				holder = new ViewHolder();
				holder.albumPic = (ImageView) convertView
						.findViewById(R.id.rc_detail_list_album_cover);
				holder.songName = (TextView) convertView
						.findViewById(R.id.rc_detail_list_song_name);
				holder.others = (TextView) convertView
						.findViewById(R.id.rc_detail_list_song_others);
				holder.favoriteFlipper = (ViewFlipper) convertView
						.findViewById(R.id.rc_detail_list_favorite_flipper);
				holder.favorite = (ImageView) convertView
						.findViewById(R.id.rc_detail_list_favorite);
				holder.unfavorite = (ImageView) convertView
						.findViewById(R.id.rc_detail_list_unfavorite);
				holder.download = (ImageView) convertView
						.findViewById(R.id.rc_detail_list_download);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// In the favorites playlist itself, rows show the download icon instead of the
			// favorite toggle; elsewhere the toggle shows and download is hidden.
			if (mRc.RC_ID.equals(RcDBean.obtainMyFavorite(context).RC_ID)) {
				holder.favoriteFlipper.setVisibility(View.GONE);
				holder.download.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteFlipper.setVisibility(View.VISIBLE);
				holder.download.setVisibility(View.GONE);
			}
			if (element instanceof RcSongDBean) {
				final RcSongDBean rcSong = (RcSongDBean) element;
				// tags guard against recycled rows receiving stale async results
				holder.albumPic.setTag(rcSong.ALBUM_ID);
				holder.favoriteFlipper.setTag(rcSong.SONG_ID);
				holder.download.setTag(rcSong.SONG_ID);
				final ImageView finalAlbumPic = holder.albumPic;
				final ViewFlipper finalFavoriteFlipper = holder.favoriteFlipper;
				final ImageView finalDownloadImageView = holder.download;
				// Hides the download icon when the stored song record reports the user owns it.
				DataManager.getInstance().getSong(rcSong.SONG_ID,
						new IDataGetCallback() {

							@Override
							public void getData(final Object obj) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (obj != null
												&& obj instanceof SongDBean) {
											SongDBean song = (SongDBean) obj;
											if (song.isMyOwner())
												holder.download
														.setVisibility(View.GONE);
										}
									}
								});

							}
						});
				// Tapping the favorite icon flips the toggle and the now-playing mark at once,
				// then asks to add the song; the comment below covers the failure path.
				holder.favorite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Proceeds only while the flipper's tag still names this song, so a tap on
						// a recycled row does not act on an old song.
						if (rcSong.SONG_ID.equals(finalFavoriteFlipper
								.getTag())) {
							finalFavoriteFlipper.showNext();
							RadioPlayingView.getInstance(
									RcDetailView.this.getContext())
									.toggleMyFavorite(rcSong.SONG_ID);
							rcSong.addToFavorite(new IEventCallback() {

								@Override
								public void result(Event event, Object result) {
									if (result != null
											&& result instanceof Boolean
											&& ((Boolean) result)
													.booleanValue()) {

										mHandler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														RcDetailView.this
																.getContext(),
														"已加入我的最愛",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									} else {
										// revert the optimistic toggle
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.showNext();
												RadioPlayingView
														.getInstance(
																RcDetailView.this
																		.getContext())
														.toggleMyFavorite(
																rcSong.SONG_ID);
											}
										});

									}
								}

								@Override
								public void progress(Event event,
										int progress, String tmpPath) {
								}

							}, mRc.RC_ID, null);
						}
					}
				});
				// Mirrors the favorite click: flip first, call removeFromFavorite, and flip back
				// with the now-playing mark on failure.
				holder.unfavorite
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (rcSong.SONG_ID.equals(finalFavoriteFlipper
										.getTag())) {
									finalFavoriteFlipper.showNext();
									RadioPlayingView.getInstance(
											RcDetailView.this.getContext())
											.toggleMyFavorite(rcSong.SONG_ID);
									rcSong.removeFromFavorite(
											new IEventCallback() {

												@Override
												public void result(
														Event event,
														Object result) {
													if (result != null
															&& result instanceof Boolean
															&& ((Boolean) result)
																	.booleanValue()) {
														mHandler.post(new Runnable() {

																			@Override
																			public void run() {
																				Toast.makeText(
																						RcDetailView.this
																								.getContext(),
																						"已從我的最愛移除",
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
													} else {
														// revert the optimistic toggle
														mHandler.post(new Runnable() {

																			@Override
																			public void run() {
																				finalFavoriteFlipper
																						.showNext();
																				RadioPlayingView
																						.getInstance(
																								RcDetailView.this
																										.getContext())
																						.toggleMyFavorite(
																								rcSong.SONG_ID);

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

											}, null);
								}

							}
						});
				// The download icon starts a purchase for this song; the last argument here is
				// true, while the dialog menus pass false.
				holder.download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Buy.issue(RcDetailView.this.getContext(),
								rcSong.ALBUM_ID, rcSong.SONG_ID,
								new IEventCallback() {
									@Override
									public void result(Event event,
											Object result) {
										if (result != null
												&& result instanceof ConnectionBean
												&& ((ConnectionBean) result)
														.getResultCode() == 0) {
											mHandler.post(new Runnable() {
												final ImageView finalDownloadImageView2 = finalDownloadImageView;

												@Override
												public void run() {
													// The icon is hidden only if its tag still names
													// this song, since the row may have been reused
													// while the purchase ran.
													if (rcSong.SONG_ID
															.equals(finalDownloadImageView2
																	.getTag()))
														finalDownloadImageView2
																.setVisibility(View.GONE);
												}
											});
										}
									}

									@Override
									public void progress(Event event,
											int progress, String tmpPath) {
									}
								}, mRc.RC_ID, true);
					}
				});
				// Album art is loaded in the small size; onLoading shows the default cover and
				// onLoaded replaces it.
				ResourceManager.getInstance().asyncLoad(rcSong, ResourceManager.TYPE_SMALL,
						new IResourceCallback() {

							@Override
							public void onLoaded(final Bitmap bitmap,
									IResourceBean from) {
								// A null bitmap leaves the default cover in place.
								if (bitmap != null) {

									mHandler.post(new Runnable() {

										@Override
										public void run() {
											// The bitmap is set only if the image view's tag still
											// holds this song's album id.
											if (((String) finalAlbumPic
													.getTag())
													.equals(rcSong.ALBUM_ID))
												finalAlbumPic
														.setImageBitmap(bitmap);
										}
									});
								}
							}

							@Override
							public void onLoading(IResourceBean from) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										finalAlbumPic
												.setImageResource(R.drawable.cover_65x65);
									}
								});

							}
						});
				holder.songName.setText(rcSong.SONG_NAME);
				// Builds "singer album", dropping the singer and its space when the singer name is
				// null or empty; with no singer only the album name shows.
				StringBuilder sb = new StringBuilder();
				if (rcSong.SINGER_NAME != null
						&& rcSong.SINGER_NAME.length() > 0)
					sb.append(rcSong.SINGER_NAME).append(" ");
				sb.append(rcSong.ALBUM_NAME);
				holder.others.setText(sb.toString());

				// Sets the toggle from the favorites playlist: child 1 when the song is in it,
				// child 0 otherwise; results that are not an RcDBean change nothing.
				DataManager.getInstance().getMyFavoriteRc(
						new IDataGetCallback() {

							@Override
							public void getData(Object obj) {
								if (obj instanceof RcDBean) {
									RcDBean rc = (RcDBean) obj;
									if (rc.getRcSongs().contains((rcSong)))
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.setDisplayedChild(1);
											}
										});
									else
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												finalFavoriteFlipper
														.setDisplayedChild(0);
											}
										});
								}

							}
						});
				// Hides the download icon whenever any song record is returned for this id,
				// whether or not it is owned.
				DataManager.getInstance().getSong(rcSong.SONG_ID,
						new IDataGetCallback() {

							@Override
							public void getData(Object obj) {
								if (obj != null)
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											finalDownloadImageView
													.setVisibility(View.GONE);
										}
									});
							}
						});
			}

			return convertView;
		}
	}

	/**
	 * Refreshes the list on the handler's thread whenever a MySongEvent result arrives; progress
	 * updates are ignored.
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
