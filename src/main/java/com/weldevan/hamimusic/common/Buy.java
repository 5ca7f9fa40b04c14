/*
 * Runs the purchase flow for one song. issue fetches the song's details through a SongInfoEvent,
 * then, through mHandler, picks one of several paths: a not-for-sale notice, the web shop in a
 * browser, or a bill-purchase confirmation. For songs flagged HAOKANG it instead queries the
 * user's free-redemption count and then offers a choice between redeeming and buying. Each
 * confirmed path runs a BuySongEvent or GetSongEvent through EventManager and shows a progress
 * dialog by id on the calling Activity; on success it refreshes MySongEvent and offers to jump to
 * MainTab. The request arguments, fetched song and parsed price are kept in static fields so
 * HaokangBuyHandler can finish the bill path later, and each new issue call overwrites them.
 */
package com.weldevan.hamimusic.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.BuySongEvent;
import com.weldevan.hamimusic.event.GetSongEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.QueryCountsEvent;
import com.weldevan.hamimusic.event.SongInfoEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Buy {
	/**
	 * Created without a Looper argument, so it is bound to the Looper of the thread that first
	 * initialises Buy. Dialogs and toasts built after a network reply are posted through it so
	 * they run there rather than on the reply's thread.
	 */
	static Handler mHandler = new Handler();
	/**
	 * Caller's callback from the latest issue call; HaokangBuyHandler attaches it to the
	 * BuySongEvent it runs.
	 */
	static IEventCallback mCallback;

	/**
	 * Arguments of the latest issue call. mRadioId holds the areaCode argument, and mAlbumID with
	 * mSongID form the web shop address used for accounts that take the browser path.
	 */
	static String mSongID, mRadioId, mAlbumID;
	/**
	 * Parsed from song.PRICE after the details arrive, and a negative value blocks purchase.
	 * Because it is static, a PRICE that fails to parse leaves the value stored by the previous
	 * call (0 before any call).
	 */
	static int price = 0;
	/**
	 * Song details from the latest successful SongInfoEvent. The dialogs here and
	 * HaokangBuyHandler read it, so it must be set before that handler receives a message.
	 */
	static SongDBean song;

	/**
	 * Draws the rows of the two-row redeem-or-buy chooser.
	 */
	static GenClickItemView mGenClickItemView = new GenClickItemView();
	/**
	 * Receives the message sent when the free-redemption count is "0" and the account takes the
	 * bill path; it builds the purchase dialog from the static fields above.
	 */
	static Handler haokangBuyHandler = new HaokangBuyHandler();
	/**
	 * Context of the latest issue call; HaokangBuyHandler builds its dialogs on it and casts it to
	 * Activity for its progress dialog.
	 */
	static Context mContext;

	/**
	 * The counts value of the first HAOKANG entry in the last QueryCountsEvent reply, kept as
	 * text. It is shown in the chooser's first row and compared with "0" to decide whether
	 * redemption is offered.
	 */
	public static String haokangCount;
	

	/**
	 * Starts the flow for song sId: registers a callback on that song's SongInfoEvent, executes
	 * it, then shows progress dialog 0 on context, so context must be an Activity. When callback
	 * is non-null it is also attached to whichever purchase or redemption event the user confirms.
	 * haokang enables the free-redemption branch for songs whose HAOKANG field is "1".
	 */
	public static void issue(Context context, final String aAlbumID, final String sId, final IEventCallback callback, final String areaCode, final boolean haokang) {
		mContext = context;
		mCallback = callback;
		mSongID = sId;
		mRadioId = areaCode;
		mAlbumID = aAlbumID;

		String account = HamiMusic.getAccount(context);
		if (account != null && !account.contains("@")) {
		}

		// Final copy captured by the anonymous callbacks below; unlike mContext, a later issue
		// call does not replace it for this flow.
		final Context context_ = context;
		SongInfoEvent event = SongInfoEvent.getInstance(sId);
		event.addCallback(new IEventCallback() {

			@Override
			public void result(Event event, Object obj) {
				try {
					// Looper.prepare gives this thread a Looper so the Toasts below can be created
					// on it. It throws when the thread already has one; that exception is
					// swallowed so the callback goes on either way.
					Looper.prepare();
				} catch (Exception e) {
				}
				// Only a resultCode of 0 with a SongDBean attached stores song and falls through
				// to the posted purchase logic. Every other outcome ends inside this if chain,
				// either after a toast or after attaching a sub-event.
				if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj).getResultCode() == 0) {
					if (event != null && event.getObject() != null && event.getObject() instanceof SongDBean) {
						song = (SongDBean) event.getObject();
					} else {
						Toast.makeText(context_, "購買期間發生錯誤", Toast.LENGTH_SHORT).show();
						return;
					}

				} else if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj).getResultCode() != 0) {
					if (event != null && event.getObject() != null && event.getObject() instanceof SongDBean) {
						SongDBean song = (SongDBean) event.getObject();
						BuySongEvent buySong = BuySongEvent.getInstance(song, areaCode);
	                    String account = HamiMusic.getAccount(context_);
	                    buySong.account = account;
	                    event.addSubEvent(buySong);
					} else {
						Toast.makeText(context_, "購買期間發生錯誤", Toast.LENGTH_SHORT).show();
					}
					return;
				} else {
					Toast.makeText(context_, "購買期間發生錯誤", Toast.LENGTH_SHORT).show();
					return;
				}
				// The remaining steps touch dialogs and Activity state, so they run through
				// mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Closes progress dialog 0 that issue opened; any exception, such as the
						// dialog not being shown, is only logged.
						try {
							((Activity) context_).dismissDialog(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// PRICE is text. For example "20" gives 20, while "-1" makes the check
							// below refuse the purchase.
							price = Integer.parseInt(song.PRICE);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (price < 0) {
							Toast.makeText(context_, "此歌曲暫不提供購買", Toast.LENGTH_SHORT).show();
							return;
						}

						// Songs whose HAOKANG is "1" take the free-redemption branch only when the
						// caller passed haokang true; every other song goes straight to the
						// bill-or-browser path in the else branch.
						if (song.HAOKANG.equals("1") && haokang) {
                            QueryCountsEvent counts = QueryCountsEvent.getInstance();
							counts.addCallback(new IEventCallback() {
								public void progress(Event event, int total, String fileId) {
								}
								public void result(Event event, Object obj) {
                                    // The reply is read as a ConnectionBean. Only code 0 proceeds,
                                    // and any other code ends the flow without a message.
                                    int resultCode = ((ConnectionBean) obj).getResultCode();
                                    EventManager.getInstance();
                                    if(resultCode == 0) {
                                        try {
                                            // The body is JSON. A body such as
                                            // {"HAOKANG":[{"counts":"3"}]} sets haokangCount to
                                            // "3"; a missing key or a parse error leaves
                                            // haokangCount as it was.
                                            JSONObject jsonObject = new JSONObject(((ConnectionBean) obj).getBody());
                                            if(!jsonObject.isNull("HAOKANG")) {
                                                try {
                                                    JSONArray tmpArray = jsonObject.getJSONArray("HAOKANG");
                                                    JSONObject tmpObject = tmpArray.getJSONObject(0);
                                                    haokangCount = tmpObject.getString("counts");
                                                } catch(JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Any count other than "0" offers the redeem-or-buy
                                        // chooser, while "0" drops to the bill-or-browser path in
                                        // the else branch.
                                        if (!haokangCount.equals("0")) {
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    // Rows are drawn by mGenClickItemView, whose genBody
                                                    // handles positions 0 and 1, the same values the
                                                    // switch below receives as which.
                                                    GeneralAdapter mClickAdapter = new GeneralAdapter(context_, mGenClickItemView, 2);
                                                    new AlertDialog.Builder(context_).setAdapter(mClickAdapter,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                switch (which) {
                                                                    case 0:
                                                                        // Redemption: the confirmation shows the song name
                                                                        // and its original price, and confirming runs a
                                                                        // GetSongEvent for mSongID.
                                                                        new AlertDialog.Builder(context_).setTitle("消費明細").setView(genHaokangView(context_,
                                                                            song.SONG_NAME, price)).setPositiveButton("確認",
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                                    GetSongEvent getSong = GetSongEvent.getInstance(mSongID);
                                                                                    // When given, the caller's callback is registered on
                                                                                    // the same event alongside the internal one.
                                                                                    if (callback != null) {
                                                                                        getSong.addCallback(callback);
                                                                                    }

                                                                                    getSong.addCallback(new IEventCallback() {
                                                                                        public void progress(Event event, int total, String fileId) {
                                                                                        }

                                                                                        /*
                                                                                         * (non-Javadoc)
                                                                                         * @see com.weldevan.hamimusic.event.iface.IEventCallback#result(com.weldevan.hamimusic.event.base.Event, java.lang.Object)
                                                                                         */
                                                                                        public void result(Event event, Object obj) {
                                                                                            // Dialog 2 is the progress dialog shown right after
                                                                                            // getSong is executed.
                                                                                            try {
                                                                                                ((Activity) context_).dismissDialog(2);
                                                                                            } catch (Exception e) {
                                                                                            }
                                                                                            if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj)
                                                                                                .getResultCode() == 0) {
                                                                                                // On success MySongEvent is executed through
                                                                                                // EventManager, then the result dialog is posted
                                                                                                // through mHandler because this reply may arrive on
                                                                                                // another thread.
                                                                                                EventManager manager = EventManager.getInstance();
                                                                                                MySongEvent mySongEvent = MySongEvent.getInstance();
                                                                                                manager.execute(mySongEvent);
                                                                                                mHandler.post(new Runnable() {
                                                                                                    public void run() {
                                                                                                        new AlertDialog.Builder(context_)
                                                                                                            .setTitle("兌換成功")
                                                                                                            .setMessage("前往\"音樂庫\"進行全曲下載與聆聽")
                                                                                                            .setPositiveButton("確認",
                                                                                                                new Dialog.OnClickListener() {

                                                                                                                    @Override
                                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                                        try {
                                                                                                                            // Pauses playback and brings MainTab forward,
                                                                                                                            // reusing an instance already in the task because of
                                                                                                                            // FLAG_ACTIVITY_REORDER_TO_FRONT. It then executes a
                                                                                                                            // GlobalEvent of type BACK; any exception along the
                                                                                                                            // way is only logged.
                                                                                                                            MediaController.getInstance().pause();
                                                                                                                            Intent intent = new Intent(context_, MainTab.class);
                                                                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                                                                                            context_.startActivity(intent);
                                                                                                                            EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
                                                                                                                        } catch (Exception e) {
                                                                                                                            e.printStackTrace();
                                                                                                                        }
                                                                                                                    }
                                                                                                                })
                                                                                                            .setNegativeButton("繼續聆聽",
                                                                                                                new Dialog.OnClickListener() {
                                                                                                                    @Override
                                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                                    }
                                                                                                                }).show();
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                // A failed or non-ConnectionBean reply shows the
                                                                                                // redemption-failed toast through mHandler.
                                                                                                mHandler.post(new Runnable() {
                                                                                                    public void run() {
                                                                                                        Toast.makeText(context_, "兌換失敗", Toast.LENGTH_SHORT)
                                                                                                            .show();
                                                                                                    }
                                                                                                });
                                                                                            }

                                                                                        }
                                                                                    });

                                                                                    // The event is executed first and progress dialog 2
                                                                                    // is shown after, the same order the other paths
                                                                                    // use.
                                                                                    EventManager m = EventManager.getInstance();
                                                                                    m.execute(getSong);
                                                                                    ((Activity) context_).showDialog(2);
                                                                                }
                                                                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            }).show();

                                                                        break;

                                                                    // Paid purchase picked from the chooser; it repeats
                                                                    // the account test of the direct path.
                                                                    case 1:
                                                                        boolean isCHT = false;
                                                                        String account = HamiMusic.getAccount(context_);
                                                                        // An account without "@" counts as isCHT and gets
                                                                        // the in-app bill purchase. A null account, or one
                                                                        // such as "name@host", opens the web shop in a
                                                                        // browser instead.
                                                                        if (account != null && !account.contains("@")) {
                                                                            isCHT = true;
                                                                        }
                                                                        if (!isCHT) {
                                                                            Intent intent = new Intent();
                                                                            // The address puts mAlbumID in the path and mSongID
                                                                            // both in the sid query parameter and in the
                                                                            // fragment.
                                                                            String url = "http://shop.example/albums/view/" + mAlbumID + "?sid=" + mSongID + "#" + mSongID;
                                                                            intent.setData(Uri.parse(url));
                                                                            intent.setAction("android.intent.action.VIEW");
                                                                            context_.startActivity(intent);
                                                                            // Browser accounts get no confirmation dialog.
                                                                            return;
                                                                        }

                                                                        new AlertDialog.Builder(context_)
                                                                            .setTitle("使用電信帳單購買全曲")
                                                                            .setView(
                                                                                genView(context_, song.SONG_NAME, price, song.RBT_ID != null && !song.RBT_ID.equals("")))
                                                                            .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                                    BuySongEvent event = BuySongEvent.getInstance(song, areaCode);
                                                                                    if (callback != null) {
                                                                                        event.addCallback(callback);
                                                                                    }

                                                                                    event.addCallback(new IEventCallback() {
                                                                                        public void progress(Event event, int total, String fileId) {
                                                                                        }

                                                                                        /*
                                                                                         * (non-Javadoc)
                                                                                         * @see com.weldevan.hamimusic.event.iface.IEventCallback#result(com.weldevan.hamimusic.event.base.Event, java.lang.Object)
                                                                                         */
                                                                                        public void result(Event event, Object obj) {
                                                                                            // Dialog 1 is the progress dialog shown right after
                                                                                            // the purchase event is executed.
                                                                                            try {
                                                                                                ((Activity) context_).dismissDialog(1);
                                                                                            } catch (Exception e) {
                                                                                            }
                                                                                            // Code 0 refreshes the library list and posts the
                                                                                            // success dialog; any other result, including a
                                                                                            // non-ConnectionBean, posts the purchase-failed
                                                                                            // toast.
                                                                                            if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj)
                                                                                                .getResultCode() == 0) {
                                                                                                EventManager manager = EventManager.getInstance();
                                                                                                MySongEvent mySongEvent = MySongEvent.getInstance();
                                                                                                manager.execute(mySongEvent);
                                                                                                mHandler.post(new Runnable() {
                                                                                                    public void run() {
                                                                                                        new AlertDialog.Builder(context_)
                                                                                                            .setTitle("成功購買全曲")
                                                                                                            .setMessage("前往\"音樂庫\"進行全曲下載與聆聽")
                                                                                                            .setPositiveButton("確認",
                                                                                                                new Dialog.OnClickListener() {

                                                                                                                    @Override
                                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                                        try {
                                                                                                                            // Same jump as after redemption: pause playback,
                                                                                                                            // bring MainTab forward, then execute the BACK
                                                                                                                            // event.
                                                                                                                            MediaController.getInstance().pause();
                                                                                                                            Intent intent = new Intent(context_, MainTab.class);
                                                                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                                                                                            context_.startActivity(intent);
                                                                                                                            EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
                                                                                                                        } catch (Exception e) {
                                                                                                                            e.printStackTrace();
                                                                                                                        }
                                                                                                                    }
                                                                                                                })
                                                                                                            .setNegativeButton("繼續聆聽",
                                                                                                                new Dialog.OnClickListener() {

                                                                                                                    @Override
                                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                                    }
                                                                                                                }).show();

                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                mHandler.post(new Runnable() {
                                                                                                    public void run() {
                                                                                                        Toast.makeText(context_, "購買失敗", Toast.LENGTH_SHORT)
                                                                                                            .show();
                                                                                                    }
                                                                                                });

                                                                                            }

                                                                                        }
                                                                                    });
                                                                                    EventManager m = EventManager.getInstance();
                                                                                    m.execute(event);
                                                                                    ((Activity) context_).showDialog(1);
                                                                                }
                                                                            }).setNegativeButton("取消", null).show();
                                                                        break;
                                                                }
                                                            }
                                                        }).setTitle("提示").show();
                                                }
                                            });
                                        } else {
                                            // Count "0" applies the same account test. Bill
                                            // accounts are handed to haokangBuyHandler, which
                                            // reads song, price, mContext, mRadioId and mCallback
                                            // from the static fields set by this issue call.
                                            boolean isCHT = false;
                                            String account = HamiMusic.getAccount(context_);
                                            if (account != null && !account.contains("@")) {
                                                isCHT = true;
                                            }
                                            if (!isCHT) {
                                                Intent intent = new Intent();
                                                String url = "http://shop.example/albums/view/" + mAlbumID + "?sid=" + mSongID + "#" + mSongID;
                                                intent.setData(Uri.parse(url));
                                                intent.setAction("android.intent.action.VIEW");
                                                context_.startActivity(intent);
                                            } else {
                                                // The message's what is 0; HaokangBuyHandler does
                                                // not inspect it.
                                                haokangBuyHandler.sendEmptyMessage(0);
                                            }

                                        }
                                    }
								}
							});
							EventManager m = EventManager.getInstance();
							m.execute(counts);

						} else {
							// Direct path for songs without a usable HAOKANG flag, or when haokang
							// is false.
							boolean isCHT = false;
							String account = HamiMusic.getAccount(context_);
							if (account != null && !account.contains("@")) {
								isCHT = true;
							}

							if (!isCHT) {
								Intent intent = new Intent();
									String url = "http://shop.example/albums/view/"+mAlbumID+"?sid="+mSongID+"#"+mSongID;
								intent.setData(Uri.parse(url));
								intent.setAction("android.intent.action.VIEW");
								context_.startActivity(intent);
								
								// Browser accounts end here without a confirmation dialog.
								return;
							}

							new AlertDialog.Builder(context_).setTitle("使用電信帳單購買全曲")
									.setView(genView(context_, song.SONG_NAME, price, song.RBT_ID != null && !song.RBT_ID.equals("") ? true : false)).setPositiveButton("確認", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											BuySongEvent event = BuySongEvent.getInstance(song, areaCode);
											// This path attaches the current account to the event
											// before executing it.
											event.account = HamiMusic.getAccount(context_);
											if (callback != null) {
												event.addCallback(callback);
											}
											event.addCallback(new IEventCallback() {
												public void progress(Event event, int total, String fileId) {
												}

												/*
												 * (non-Javadoc)
												 * @see com.weldevan.hamimusic.event.iface.IEventCallback#result(com.weldevan.hamimusic.event.base.Event, java.lang.Object)
												 */
												public void result(Event event, Object obj) {
													try {
														((Activity) context_).dismissDialog(1);
													} catch (Exception e) {
													}
													// On code 0 the library list is refreshed through
													// MySongEvent before the success dialog is posted.
													if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj).getResultCode() == 0) {
														//check on mysong ui
														EventManager manager = EventManager.getInstance();
														MySongEvent mySongEvent = MySongEvent.getInstance();
														manager.execute(mySongEvent);
														mHandler.post(new Runnable() {
															public void run() {
																 new AlertDialog.Builder(context_)
																.setTitle("成功購買全曲")
																.setMessage("前往\"音樂庫\"進行全曲下載與聆聽")
																.setPositiveButton("確認", new Dialog.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		try {
																			// Pause playback, bring MainTab forward reusing any
																			// existing instance, then execute the BACK event;
																			// exceptions are only logged.
																			MediaController.getInstance().pause();
																			Intent intent = new Intent(context_, MainTab.class);
																			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
																			context_.startActivity(intent);
																			EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	}
																})
																.setNegativeButton("繼續聆聽", new Dialog.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																	}
																})
																.show();
															}
														});

													} else {
														mHandler.post(new Runnable() {
															public void run() {
																Toast.makeText(context_, "購買失敗", Toast.LENGTH_SHORT).show();
															}
														});
													}
												}
											});
											// Progress dialog 1 is shown after execute, and the
											// result callback above dismisses it by the same id.
											EventManager m = EventManager.getInstance();
											m.execute(event);
											((Activity) context_).showDialog(1);
										}
									}).setNegativeButton("取消", null).show();
						}
					}
				});

			}

			@Override
			public void progress(Event event, int progress, String tag) {
			}
		});
		// The event executes only after its callback is attached. Dialog 0 shown next is dismissed
		// only by the runnable posted after a successful lookup. The cast throws unless context is
		// an Activity.
		EventManager manager = EventManager.getInstance();
		manager.execute(event);
		((Activity) context_).showDialog(0);
	}

	/**
	 * Builds each chooser row. A recycled view is reused when its tag holds a ViewHolder;
	 * otherwise R.layout.long_click is inflated and its image and text views are cached. Position
	 * 0 gets the redemption icon and the current haokangCount, for example "免費兌換 (3)", and
	 * position 1 gets the purchase icon and label. Any other position keeps whatever the reused
	 * view last showed.
	 */
	static class GenClickItemView extends GenView {
		private LayoutInflater inflater;

		protected View genBody(Context context, View view, Object arg1, int position) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder holder;
			// A view whose tag is not a ViewHolder is not reused, so the layout is inflated fresh.
			if (view != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = inflater.inflate(R.layout.long_click, null);
				holder = new ViewHolder();

				holder.image = (ImageView) view.findViewById(R.id.long_click_image);
				holder.text = (TextView) view.findViewById(R.id.long_click_text);

				view.setTag(holder);
			}

			switch (position) {
				case 0:
					holder.image.setImageResource(R.drawable.icon_haokang);
                    // haokangCount is read when the row is drawn, so it shows the value from the
                    // latest count query.
                    holder.text.setText("免費兌換 (" + haokangCount + ")");
					
					break;

				case 1:					
					holder.image.setImageResource(R.drawable.icon_buy);
					holder.text.setText("購買");
					break;
			}

			return view;
		}

		/**
		 * Caches the row's views in the view tag so findViewById runs only when a row is inflated.
		 */
		public class ViewHolder {
			ImageView image;
			TextView text;
		}
	}

	/**
	 * Builds the bill-purchase summary: a vertical LinearLayout with the song name and the price,
	 * plus a third line only when isRBT is true. Padding is written in dp, scaled by
	 * HamiMusic.DISPLAY_METRICS.density and truncated to int. For example, at density 1.5 the
	 * value 10 becomes 15 px and 5 becomes 7 px (7.5 truncated).
	 */
	public static View genView(Context context, String songName, int price, boolean isRBT) {
		LinearLayout v = new LinearLayout(context);
		TextView tv1 = new TextView(context);
		TextView tv2 = new TextView(context);
		TextView tv3 = new TextView(context);

		v.setOrientation(LinearLayout.VERTICAL);

		tv1.setTextColor(Color.WHITE);
		tv1.setTextSize(16);
		tv1.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv2.setTextColor(Color.WHITE);
		tv2.setTextSize(16);
		tv2.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 5), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv3.setTextColor(Color.WHITE);
		tv3.setTextSize(16);
		tv3.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 5), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv1.setText("商品名稱: " + songName);
		tv2.setText("金額: " + price);
		tv3.setText("＊贈送來電答鈴");
		v.addView(tv1);
		v.addView(tv2);
		// Without isRBT the view holds only the name and price lines.
		if (isRBT) {
			v.addView(tv3);
		}

		return v;
	}

	/**
	 * Builds the redemption summary: the song name plus a payment line stating free redemption at
	 * the original price, so price 20 shows "付款方式: 免費兌換(原價20元)". It uses the same colours and dp
	 * padding as genView.
	 */
	public static View genHaokangView(Context context, String songName, int price) {
		LinearLayout v = new LinearLayout(context);
		TextView tv1 = new TextView(context);
		TextView tv2 = new TextView(context);
		TextView tv3 = new TextView(context);

		v.setOrientation(LinearLayout.VERTICAL);

		tv1.setTextColor(Color.WHITE);
		tv1.setTextSize(16);
		tv1.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv2.setTextColor(Color.WHITE);
		tv2.setTextSize(16);
		tv2.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 5), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv3.setTextColor(Color.WHITE);
		tv3.setTextSize(16);
		tv3.setPadding((int) (HamiMusic.DISPLAY_METRICS.density * 10), (int) (HamiMusic.DISPLAY_METRICS.density * 5), (int) (HamiMusic.DISPLAY_METRICS.density * 10),
				(int) (HamiMusic.DISPLAY_METRICS.density * 5));

		tv1.setText("商品名稱: " + songName);
		tv2.setText("付款方式: 免費兌換(原價" + price + "元)");
		v.addView(tv1);
		v.addView(tv2);
		return v;
	}

}
