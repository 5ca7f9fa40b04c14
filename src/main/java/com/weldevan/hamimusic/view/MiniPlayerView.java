/*
 * A compact player strip for one of two playback queues: "song" for GENERAL and "rcsong" for
 * RADIO. It sits above a sliding drawer that holds a single shared full playing view. init wires
 * the views, the drawer listeners and the EventManager listeners; the playing, stopped, progress,
 * cancel, close and back events are turned into UI updates posted through the handle view.
 * refreshInfo reads the current entry from MediaController, fills the strip, and starts background
 * threads that record two usage events. The first drawer open of each type shows a guide dialog,
 * and every listener registered in init is unregistered when the view detaches.
 */
package com.weldevan.hamimusic.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.util.List;

/**
 * One click listener serves both the strip and the play/pause control; onClick tells them apart by
 * view id.
 */
public class MiniPlayerView extends LinearLayout implements View.OnClickListener {

	/**
	 * The drawer handle image. Besides toggling the drawer when clicked, its post method runs
	 * every UI update below on the UI thread, whichever thread the event arrives on.
	 */
	ImageView mHandler;
	RelativeLayout mMainLayout;
	RelativeLayout mPlayerLayout;
	SlidingDrawer mDrawer;
	RelativeLayout mDrawerContent;

	TextView mCurrTime;
	RelativeLayout mControlLayout;
	ImageView mControl;
	TextView mSongNameView;
	TextView mSingerAlbumView;
	ImageView mIcon;

	WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

	/**
	 * Host-supplied handlers. Each gets an empty message (what 0) after the drawer closes or
	 * opens.
	 */
	Handler mOnCloseHandler;
	Handler mOnOpenHandler;

	/**
	 * These are stored as fields only so that onDetachedFromWindow can unregister the same
	 * instances that init registered.
	 */
	IEventCallback mPlayingCallback;
	IEventCallback mCloseCallback;
	IEventCallback mStoppedCallback;
	IEventCallback mProgressCallback;
	IEventCallback mCancelCallback;
	IEventCallback mBackCallback;

	/**
	 * Both keys default to true when absent, so the first read after a fresh install reports a
	 * first time.
	 */
	private final String PREF_MISC = "misc";
	private final String PREF_MISC_GENERAL_FIRSTTIME = "general_first_time";

	private final String PREF_MISC_RADIO_FIRSTTIME = "radio_first_time";

	// Returns whether this is the first call, and clears the flag for later calls
	private boolean isGeneralFirstTime() {
		boolean first = getContext().getSharedPreferences(PREF_MISC, Context.MODE_PRIVATE).getBoolean(
				PREF_MISC_GENERAL_FIRSTTIME, true);
		getContext().getSharedPreferences(PREF_MISC, Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_MISC_GENERAL_FIRSTTIME, false).commit();
		return first;
	}

	/**
	 * Works like isGeneralFirstTime but for the radio guide. It writes false on every call, so
	 * only the first call ever returns true.
	 */
	private boolean isRadioFirstTime() {
		boolean first = getContext().getSharedPreferences(PREF_MISC, Context.MODE_PRIVATE).getBoolean(
				PREF_MISC_RADIO_FIRSTTIME, true);
		getContext().getSharedPreferences(PREF_MISC, Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_MISC_RADIO_FIRSTTIME, false).commit();
		return first;
	}

	public enum TYPE {
		GENERAL, RADIO
	}

	/**
	 * Fixed after construction. It selects the layout, the queue name ("song" or "rcsong"), the
	 * event types and the guide dialog.
	 */
	TYPE mType = TYPE.GENERAL;

	/**
	 * init has to run before any method touches the view fields. The playing view singleton is
	 * also fetched here, so an instance exists before the drawer first scrolls.
	 */
	public MiniPlayerView(Context context, TYPE type) {
		super(context);
		mType = type;
		if (type == TYPE.GENERAL) {
			init(R.layout.mini_player);
			SongPlayingView.getInstance(context.getApplicationContext());
		} else {
			init(R.layout.mini_radio);
			RadioPlayingView.getInstance(context);
		}
	}

	/**
	 * Moves the one shared playing view into this drawer with no conditions. It is detached from
	 * its current parent first, because an Android view can have only one parent at a time.
	 */
	void forceRequestView() {
		if (mType == TYPE.GENERAL) {
			final SongPlayingView mSongPlayingView = SongPlayingView.getInstance(getContext().getApplicationContext());
			mSongPlayingView.removeFromParent();
			mDrawerContent.addView(mSongPlayingView);
		} else if (mType == TYPE.RADIO) {
			final RadioPlayingView mRadioPlayingView = RadioPlayingView.getInstance(getContext().getApplicationContext());
			mRadioPlayingView.removeFromParent();
			mDrawerContent.addView(mRadioPlayingView);
		}
	}

	/**
	 * The same move as forceRequestView, but it happens only while this window has focus and the
	 * drawer is open. A mini player on a background screen therefore leaves the shared view where
	 * it is.
	 */
	void requestView() {
		if (mType == TYPE.GENERAL) {
			if (hasWindowFocus() && isOpen()) {
				final SongPlayingView mSongPlayingView = SongPlayingView.getInstance(getContext().getApplicationContext());
				mSongPlayingView.removeFromParent();
				mDrawerContent.addView(mSongPlayingView);
			}
		} else if (mType == TYPE.RADIO) {
			if (isOpen() && hasWindowFocus()) {
				final RadioPlayingView mRadioPlayingView = RadioPlayingView.getInstance(getContext().getApplicationContext());
				mRadioPlayingView.removeFromParent();
				mDrawerContent.addView(mRadioPlayingView);
			}
		}
	}

	/**
	 * The host screen adds this view to its window once, so leaving the window means the screen is
	 * gone; the listeners registered in init go with it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventManager.getInstance().unregisterListener(mPlayingCallback);
		EventManager.getInstance().unregisterListener(mCloseCallback);
		EventManager.getInstance().unregisterListener(mStoppedCallback);
		EventManager.getInstance().unregisterListener(mProgressCallback);
		EventManager.getInstance().unregisterListener(mCancelCallback);
		EventManager.getInstance().unregisterListener(mBackCallback);
	}

	public void setOnCloseHandle(Handler handler) {
		mOnCloseHandler = handler;
	}

	public void setOnOpenHandler(Handler handler) {
		mOnOpenHandler = handler;
	}

	/**
	 * Inflates with attachToRoot true, which places the layout's children inside this LinearLayout
	 * so the findViewById calls below can reach them. Both mini_player and mini_radio have to
	 * define every id looked up here.
	 */
	void init(int resourceId) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resourceId, this, true);

		mHandler = (ImageView) findViewById(R.id.miniplayer_drawer_handle);
		mMainLayout = (RelativeLayout) findViewById(R.id.miniplayer_layout);
		mPlayerLayout = (RelativeLayout) findViewById(R.id.miniplayer_player);
		mDrawer = (SlidingDrawer) findViewById(R.id.miniplayer_drawer);
		mDrawerContent = (RelativeLayout) findViewById(R.id.miniplayer_drawer_content);

		mCurrTime = (TextView) findViewById(R.id.miniplayer_player_time);
		mControlLayout = (RelativeLayout) findViewById(R.id.miniplayer_player_control_layout);
		mControl = (ImageView) findViewById(R.id.miniplayer_player_control);
		mSongNameView = (TextView) findViewById(R.id.miniplayer_player_text_song);
		mSingerAlbumView = (TextView) findViewById(R.id.miniplayer_player_text_album);
		mIcon = (ImageView) findViewById(R.id.miniplayer_player_icon);

		// The strip stays hidden until a playing event for this type makes it visible.
		this.setVisibility(View.GONE);
		mPlayerLayout.setOnClickListener(this);
		mControlLayout.setOnClickListener(this);

		// When a closed drawer starts to slide, the shared view is moved in at that point, so the
		// content is already there as the drawer comes into sight.
		mDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

			@Override
			public void onScrollEnded() {
			}

			@Override
			public void onScrollStarted() {
				if (!mDrawer.isOpened()) {
					forceRequestView();
				}
			}
		});

		// Closing the drawer brings the compact strip back, because the full view is no longer
		// showing.
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				mPlayerLayout.setVisibility(View.VISIBLE);
				if (mOnCloseHandler != null) {
					mOnCloseHandler.sendEmptyMessage(0);
				}
			}
		});

		// The full view replaces the strip while the drawer is open. For RADIO, playback is paused
		// only when the current parameters are the very same object as the "trial" parameters; ==
		// compares references, not contents.
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				mPlayerLayout.setVisibility(View.GONE);
				if (mType == TYPE.GENERAL) {
					if (isGeneralFirstTime()) {
						mShowGeneralGuideHandler.sendEmptyMessage(0);
					}
				} else if (mType == TYPE.RADIO) {
					if (isRadioFirstTime()) {
						mShowRadioGuideHandler.sendEmptyMessage(0);
					}
					final MediaController mMediaController = MediaController.getInstance();
					if (mMediaController.getCurrInstanceParameters() == mMediaController
							.getInstanceParameters("trial")) {
						mMediaController.pause();
					}
				}
				if (mOnOpenHandler != null) {
					mOnOpenHandler.sendEmptyMessage(0);
				}
			}
		});

		// TYPE has just two values, so one of the first two branches is always taken.
		final GlobalEvent.TYPE which = mType == TYPE.GENERAL ? GlobalEvent.TYPE.GENERAL_PLAYING
				: mType == TYPE.RADIO ? GlobalEvent.TYPE.RADIO_PLAYING : null;
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(which).getSignature(), mPlayingCallback = new IEventCallback() {

			@Override
			public void result(Event event, Object object) {
				// Updates the text, shows the strip, and then broadcasts the matching
				// MINIPLAYER_*_OPEN event so that other listeners learn the strip has appeared.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						refreshInfo();
						MiniPlayerView.this.setVisibility(View.VISIBLE);
						if (mType == TYPE.GENERAL) {
							EventManager.getInstance().execute(
									GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_OPEN));
						} else if (mType == TYPE.RADIO) {
							EventManager.getInstance().execute(
									GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_RADIO_OPEN));
						}
					}
				});
			}

			@Override
			public void progress(Event event, int pos, String tmppath) {
			}
		});

		// Only GENERAL strips listen for the close event. A RADIO strip is hidden only by its
		// cancel event.
		if (mType == TYPE.GENERAL) {
			EventManager.getInstance().registerListener(
					GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE).getSignature(),
					mCloseCallback = new IEventCallback() {

						@Override
						public void result(Event event, Object object) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									MiniPlayerView.this.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void progress(Event event, int pos, String tmppath) {
						}
					});
		}

		final GlobalEvent.TYPE stoppedType = mType == TYPE.GENERAL ? GlobalEvent.TYPE.GENERAL_STOPPED
				: mType == TYPE.RADIO ? GlobalEvent.TYPE.RADIO_STOPPED : null;
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(stoppedType).getSignature(), mStoppedCallback = new IEventCallback() {

			@Override
			public void result(Event event, Object object) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Any stop resets the control to the play icon. Only an empty queue also
						// clears the cover, the texts and the time. In that case a GENERAL strip
						// hides, while a RADIO strip stays visible with blank info.
						mControl.setImageResource(R.drawable.player_b_play);
						InstanceParameters mInstanceParameters = MediaController.getInstance().getInstanceParameters(
								mType == TYPE.GENERAL ? "song" : "rcsong");
						if (mInstanceParameters.mMediaList.size() == 0) {
							mIcon.setImageResource(R.drawable.cover_320x320);
							mSongNameView.setText("");
							mSingerAlbumView.setText("");
							mCurrTime.setText("00:00");
							if (mType == TYPE.GENERAL) {
								MiniPlayerView.this.setVisibility(View.GONE);
							}
						}
					}
				});
			}

			@Override
			public void progress(Event event, int pos, String tmppath) {
			}
		});

		final GlobalEvent.TYPE progressType = mType == TYPE.GENERAL ? GlobalEvent.TYPE.GENERAL_PROGRESS
				: mType == TYPE.RADIO ? GlobalEvent.TYPE.RADIO_PROGRESS : null;
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(progressType).getSignature(), mProgressCallback = new IEventCallback() {

			@Override
			public void result(Event event, Object object) {
				// Payloads other than Integer are ignored. The tick is applied only while this
				// type's queue is playing, so a late tick that arrives after a pause cannot
				// overwrite the time. A negative value, such as -1, is shown as formatTime(0L).
				if (event.getObject() instanceof Integer) {
					final int progress = ((Integer) event.getObject()).intValue();

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							final MediaController mMediaController = MediaController.getInstance();
							if ((mType == TYPE.GENERAL && mMediaController.isPlaying("song"))
									|| (mType == TYPE.RADIO && mMediaController.isPlaying("rcsong"))) {
								if (progress < 0) {
									mCurrTime.setText(Util.formatTime(0L));
								} else {
									mCurrTime.setText(Util.formatTime(progress));
								}
							}
						}
					});
				}
			}

			@Override
			public void progress(Event event, int pos, String tmppath) {
			}
		});

		final GlobalEvent.TYPE cancelType = mType == TYPE.GENERAL ? GlobalEvent.TYPE.GENERAL_CANCEL
				: mType == TYPE.RADIO ? GlobalEvent.TYPE.RADIO_CANCEL : null;
		// A cancel hides the strip for either type, and the drawer state is left as it is.
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(cancelType).getSignature(), mCancelCallback = new IEventCallback() {

			@Override
			public void result(Event event, Object object) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void progress(Event event, int pos, String tmppath) {
			}
		});

		// Sends a message instead of calling close directly. The close then runs on the looper of
		// the thread that built this view, which is where closeDrawer was created.
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK).getSignature(),
				mBackCallback = new IEventCallback() {

					@Override
					public void result(Event event, Object object) {
						closeDrawer.sendEmptyMessage(0);
					}

					@Override
					public void progress(Event event, int pos, String tmppath) {
					}

				});
	}

	/**
	 * Written by refreshInfo and read later inside the runnable it posts. If two refreshes happen
	 * before the first runnable runs, both runnables read the latest queue.
	 */
	InstanceParameters instanceParameters;

	Handler closeDrawer = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			close();
		}
	};

	/**
	 * The message-driven counterpart of open(), bound to the constructing thread's looper just
	 * like closeDrawer.
	 */
	Handler openDrawer = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			open();
		}
	};

	/**
	 * Opens through a click on the handle, which SlidingDrawer treats as a toggle. The isOpened
	 * guard keeps that click from closing a drawer that is already open.
	 */
	public void open() {
		if (!mDrawer.isOpened()) {
			mHandler.performClick();
		}
	}

	/**
	 * SlidingDrawer.open() opens at once without animation, unlike the handle click used in
	 * open().
	 */
	public void openDrawer() {
		if (!mDrawer.isOpened()) {
			mDrawer.open();
		}
	}

	public void close() {
		if (mDrawer.isOpened()) {
			mDrawer.close();
		}
	}

	public boolean isOpen() {
		return mDrawer.isOpened();
	}

	/**
	 * A tap on the strip toggles the drawer through the handle. The control pauses the playing
	 * queue or resumes this type's queue by name, and shows the stop icon while playing and the
	 * play icon while paused.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.miniplayer_player:
			mHandler.performClick();
			break;
		case R.id.miniplayer_player_control_layout:
			MediaController mMediaController = MediaController.getInstance();
			if (mMediaController.isPlaying(mType == TYPE.GENERAL ? "song" : "rcsong")) {
				mMediaController.pause();
				mControl.setImageResource(R.drawable.player_b_play);
			} else {
				mMediaController.resume(mType == TYPE.GENERAL ? "song" : "rcsong");
				mControl.setImageResource(R.drawable.player_b_stop);
			}
			break;
		}
	}

	/**
	 * Chooses the queue on the calling thread; all display work happens in the posted runnable.
	 */
	public void refreshInfo() {
		if (mType == TYPE.GENERAL) {
			instanceParameters = MediaController.getInstance().getInstanceParameters("song");
		} else if (mType == TYPE.RADIO) {
			instanceParameters = MediaController.getInstance().getInstanceParameters("rcsong");
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The shared view moves here even when there is no current entry to show.
				forceRequestView();

				try {
					// Skips display when the index is past the end of the list, for example a list
					// of three with mCurrIndex 3. The finally block still runs after this return,
					// so usage events are recorded even when nothing is displayed.
					if (instanceParameters == null || instanceParameters.mMediaList.size() <= instanceParameters.mCurrIndex) {
						return;
					}
					MediaBaseDBean media = instanceParameters.mMediaList.get(instanceParameters.mCurrIndex);
					mSongNameView.setText(media.getSongName());
					// Joins the non-empty names: singer "A" and album "B" give "A - B", an album
					// alone gives "B", and two empty names give "". A null name throws, and the
					// catch below reports it.
					StringBuilder builder = new StringBuilder();
					if (!media.getSingerName().equals("")) {
						builder.append(media.getSingerName());
					}
					if (!media.getAlbumName().equals("")) {
						if (builder.length() > 0) {
							builder.append(" - ");
						}
						builder.append(media.getAlbumName());
					}
					mSingerAlbumView.setText(builder.toString());

					if (MediaController.getInstance().isPlaying(mType == TYPE.GENERAL ? "song" : "rcsong")) {
						mControl.setImageResource(R.drawable.player_b_stop);
					} else {
						mControl.setImageResource(R.drawable.player_b_play);
					}

					// Cover art loads asynchronously for the three known bean types. onLoading
					// puts the placeholder back, and a null bitmap leaves whatever image is
					// already shown. Any other media type gets the placeholder directly.
					if (media instanceof SongDBean) {
						SongDBean song = (SongDBean) media;
						ResourceManager.getInstance().asyncLoad(song, ResourceManager.TYPE_SMALL, new IResourceCallback() {

							@Override
							public void onLoaded(final Bitmap mBitmap, IResourceBean mSource) {
								if (mBitmap != null) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mIcon.setImageBitmap(mBitmap);
										}
									});
								}
							}

							@Override
							public void onLoading(IResourceBean mSource) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										mIcon.setImageResource(R.drawable.cover_320x320);
									}
								});
							}
						});
					} else if (media instanceof RcSongDBean) {
						RcSongDBean rcSong = (RcSongDBean) media;
						ResourceManager.getInstance().asyncLoad(rcSong, ResourceManager.TYPE_SMALL, new IResourceCallback() {

							@Override
							public void onLoaded(final Bitmap mBitmap, IResourceBean mSource) {
								if (mBitmap != null) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mIcon.setImageBitmap(mBitmap);
										}
									});
								}
							}

							@Override
							public void onLoading(IResourceBean mSource) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										mIcon.setImageResource(R.drawable.cover_320x320);
									}
								});
							}
						});
					} else if (media instanceof SdcardSongDBean) {
						SdcardSongDBean sdcardsong = (SdcardSongDBean) media;
						ResourceManager.getInstance().asyncLoad(sdcardsong, ResourceManager.TYPE_SMALL,
								new IResourceCallback() {

									// Unlike the other two branches, this one sets the placeholder
									// directly rather than posting it.
									@Override
									public void onLoading(IResourceBean mSource) {
										mIcon.setImageResource(R.drawable.cover_320x320);
									}

									@Override
									public void onLoaded(final Bitmap mBitmap, IResourceBean mSource) {
										if (mBitmap != null) {
											mHandler.post(new Runnable() {

												@Override
												public void run() {
													mIcon.setImageBitmap(mBitmap);
												}
											});
										}
									}
								});
					} else {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								mIcon.setImageResource(R.drawable.cover_320x320);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (instanceParameters != null) {
						// Records two fixed event labels for the same queue and index. Each call
						// starts its own worker thread.
						addSmartEvent("\u6700\u8fd1\u64ad\u653e", instanceParameters.mWhich, instanceParameters.mCurrIndex);
						addSmartEvent("\u6700\u5e38\u64ad\u653e", instanceParameters.mWhich, instanceParameters.mCurrIndex);
					}
				}

			}
		});
	}

	/**
	 * The method-level lock covers only starting the thread. The worker locks the queue's list, so
	 * its read does not overlap other code that locks the same list. Only the "song" and "trial"
	 * queues are recorded. Only SongDBean, keyed by SONG_ID, and SdcardSongDBean, keyed by
	 * FULLPATH, produce a record. An index that is out of range is caught and printed, and nothing
	 * is written.
	 */
	private synchronized void addSmartEvent(final String event, final String which, final int index) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (which.equals("song") || which.equals("trial")) {
					synchronized (MediaController.getInstance().getInstanceParameters(which).mMediaList) {
						try {
							List<MediaBaseDBean> mMediaList = MediaController.getInstance().getInstanceParameters(which).mMediaList;
							MediaBaseDBean mediaBase = mMediaList.get(index);
							SonglistEventDBean mSonglistEventDBean = new SonglistEventDBean(getContext());
							mSonglistEventDBean.ACCOUNT = HamiMusic.getAccount(getContext());
							// The timestamp is stored as epoch milliseconds in decimal text, for
							// example "1700000000000".
							mSonglistEventDBean.TIMESTAMP = String.valueOf(System.currentTimeMillis());
							if (mediaBase instanceof SongDBean) {
								mSonglistEventDBean.SONG = ((SongDBean) mediaBase).SONG_ID;
								mSonglistEventDBean.TYPECLASS = SongDBean.class.getSimpleName();
								mSonglistEventDBean.EVENT = event;
								DataManager.getInstance().addSmartEvent(mSonglistEventDBean, true, null);
							} else if (mediaBase instanceof SdcardSongDBean) {
								mSonglistEventDBean.SONG = ((SdcardSongDBean) mediaBase).FULLPATH;
								mSonglistEventDBean.TYPECLASS = SdcardSongDBean.class.getSimpleName();
								mSonglistEventDBean.EVENT = event;
								DataManager.getInstance().addSmartEvent(mSonglistEventDBean, true, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Inflates the guide into a new RelativeLayout and shows it in a dialog that fills the parent,
	 * using the custom theme. The close image dismisses the dialog; the guide is never shown again
	 * because isGeneralFirstTime has already cleared its flag.
	 */
	Handler mShowGeneralGuideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final RelativeLayout rl = new RelativeLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.playerguide, rl, true);

			ImageView close = (ImageView) rl.findViewById(R.id.playerguide_close);

			final Dialog dialog = new Dialog(getContext(), R.style.CustomDialogTheme);
			dialog.setContentView(rl, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			dialog.show();

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	};

	/**
	 * Same as the general guide, but inflates the radioguide layout. That layout must also contain
	 * a view with the id playerguide_close, since the cast and listener below assume it.
	 */
	Handler mShowRadioGuideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final RelativeLayout rl = new RelativeLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.radioguide, rl, true);

			ImageView close = (ImageView) rl.findViewById(R.id.playerguide_close);

			final Dialog dialog = new Dialog(getContext(), R.style.CustomDialogTheme);
			dialog.setContentView(rl, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			dialog.show();

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	};

}
