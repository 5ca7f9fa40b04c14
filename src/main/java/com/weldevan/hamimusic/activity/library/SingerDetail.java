/*
 * Shows one singer's detail screen: photo, name, a follow or unfollow control, and the singer's
 * songs as a list that starts downloads, plays songs and shows download progress. The activity
 * wraps one inner view, SingerDetailView, whose constructor reads the singer id from the launching
 * intent and calls init, which loads the singer synchronously and then starts async requests for
 * the user's follow list, the singer's SNS field, the photo and the song list. Async results reach
 * the views through Handler fields built during onCreate on the main thread. Each list row
 * registers a download listener with EventManager and keeps it in the adapter, and onDestroy calls
 * Destroy to unregister those listeners.
 */
package com.weldevan.hamimusic.activity.library;

import android.app.Activity;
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
import android.util.DisplayMetrics;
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
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.SingerDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.FollowSingerEvent;
import com.weldevan.hamimusic.event.QuerySingerStatusEvent;
import com.weldevan.hamimusic.event.UnFollowSingerEvent;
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
import com.weldevan.hamimusic.view.NotifyView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingerDetail extends TemplateActivity {

	/**
	 * Message codes shared by initFollowIcon and changeFollowIcon; the first two also serve as
	 * dialog ids in onCreateDialog.
	 */
	private static final int NOTIFICATION_FOLLOW = 0;
	private static final int NOTIFICATION_UNFOLLOW = 1;
	private static final int NOTIFICATION_NOFOLLOW = 2;

	SingerDetailView mSingerDetailView;
	RelativeLayout mLayout;
	/**
	 * Dialog ids passed to showDialog and dismissDialog; their values 0 and 1 equal
	 * NOTIFICATION_FOLLOW and NOTIFICATION_UNFOLLOW, which is how showDialog(FOLLOWING) reaches
	 * the matching case in onCreateDialog.
	 */
	final int FOLLOWING = 0;
	final int UNFOLLOWING = 1;
	RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Records this activity's canonical class name under "LAST_ACTIVITY"; onDestroy clears the
		// same preferences file.
		getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE).edit()
				.putString("activity", getClass().getCanonicalName())
				.commit();
		
		// The view is built and handed to the template, and the mini player enabled, before
		// super.onCreate runs.
		mSingerDetailView = new SingerDetailView(this);
		setView(mSingerDetailView);
		enableMiniPlayer();
		super.onCreate(savedInstanceState);

		// The content view is a plain RelativeLayout holding the detail view at full width and
		// height.
		mLayout = new RelativeLayout(this);
		mLayout.addView(mSingerDetailView, mParam);
		setContentView(mLayout);


	}

	@Override
	protected void onDestroy() {
		// Clears everything in "LAST_ACTIVITY", not only the key written in onCreate.
		getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE).edit()
				.clear()
				.commit();
		// Unregisters the download listeners the list rows registered before the activity goes
		// away.
		mSingerDetailView.Destroy();
		super.onDestroy();
	}

	/**
	 * Owns all of the screen's views and state; it also acts as the click listener for the join,
	 * quit, random and select-all buttons.
	 */
	class SingerDetailView extends RelativeLayout implements View.OnClickListener{
		ImageView mPhoto;
		TextView mSingerName;
		ViewFlipper mFansFlipper;
		ImageView mJoin, mQuit;
		ImageView mRandom;
		ImageView mSelectAll;
		ListView mList;

		GeneralAdapter mAdapter;

		/**
		 * Replaced wholesale by handler when the song list arrives; every listener and adapter
		 * method reads the current reference.
		 */
		List<SongDBean> mSongList = new ArrayList<SongDBean>();
		TextView mFooterView;
		String mSingerId;
		SingerDBean mSinger;
		/**
		 * Adapter for the long-press menu; its three rows, built by GenLongClickItemView, match
		 * the which values 0 to 2 handled in the long-press dialog.
		 */
		GeneralAdapter mLongClickAdapter = new GeneralAdapter(SingerDetail.this, new GenLongClickItemView(), 3);
		
		/**
		 * Receives the song list from getSongsBySinger and applies it on the thread that created
		 * this handler.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A null result keeps the empty list set in init, but the loading notice is still
				// dismissed.
				if (msg.obj != null) {
					mSongList = (List<SongDBean>) msg.obj;
					mAdapter.setData(mSongList , true);
					mAdapter.notifyDataSetChanged();
				}
				// The dismiss text must match the text passed to issue in init.
				NotifyView.getInstance(SingerDetail.this).dismiss("歌手資訊載入中，請稍候");
			}
		};

		public SingerDetailView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_singer_detail, this, true);
			mPhoto = (ImageView) findViewById(R.id.singer_detail_info_photo);
			mSingerName = (TextView) findViewById(R.id.singer_detail_info_desc);
			mFansFlipper = (ViewFlipper) findViewById(R.id.singer_detail_option_fans_flipper);
			mJoin = (ImageView) findViewById(R.id.singer_detail_option_fans_join);
			mQuit = (ImageView) findViewById(R.id.singer_detail_option_fans_quit);
			mRandom = (ImageView) findViewById(R.id.singer_detail_tool_random);
			mSelectAll = (ImageView) findViewById(R.id.singer_detail_tool_selectall);
			mList = (ListView) findViewById(R.id.singer_detail_list);

			mJoin.setOnClickListener(this);
			mQuit.setOnClickListener(this);
			mRandom.setOnClickListener(this);
			mSelectAll.setOnClickListener(this);
			// The singer id comes from the "singer_id" extra of the intent that started the
			// activity.
			Bundle b = getIntent().getExtras();
			mSingerId = b.getString("singer_id");
			if (mSingerId == null) {
				finish();
			}

			init();

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Positions at or past the song count are not songs, such as the footer row,
					// and are ignored.
					if (position < mSongList.size()) {
						final SongDBean s = mSongList.get(position);
						// A progress of 0 to 99 means a download is in progress, so taps are
						// ignored then; outside that range a missing file is downloaded and an
						// existing one is played.
						if (s.getProgress() < 0 || s.getProgress() >= 100) {
							if (!s.isSongExists()) {
								s.download();
							} else {
								try {
									// The whole list becomes the "song" playlist so playback can
									// continue to the neighbouring songs from the tapped position.
									MediaController.getInstance().setPlaylist("song", mSongList);
									MediaController.getInstance().play("song", position, null);
								} catch (InvalidPlaylistException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
			
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					if (position >= mSongList.size()) {
						return false;
					}
					final SongDBean s = mSongList.get(position);
					// Fallback title used when the row holds no song.
					String title = "未知的專輯";
					if(s != null) {
						 title = s.SONG_NAME;
					}
					
					
					final String t = title;
					
					// The song is fetched again by id; the menu opens only when the lookup returns
					// an object, and it is built on the UI thread because the callback thread is
					// not fixed here.
					DataManager.getInstance().getSong(s.SONG_ID, new IDataGetCallback() {
						@Override
						public void getData(Object obj) {
							if(obj != null) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										new AlertDialog.Builder(SingerDetail.this)
										.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Menu choices in GenLongClickItemView's row order:
												// 0 add to a saved list, 1 add to the current queue,
												// 2 share.
												switch(which) {
												case 0 :
													Intent add2list = new Intent(SingerDetail.this, Add2List.class);
													Bundle b = new Bundle();
													// Add2List takes songs as "id*SongDBean", e.g.
													// "42*SongDBean" for song id 42.
													b.putString("song", s.SONG_ID + "*" + SongDBean.class.getSimpleName());
													add2list.putExtras(b);
													startActivity(add2list);
													break;
												case 1 :
													Util.addCurrSonglist(s, SingerDetail.this);
													break;
												case 2 :
													Intent i = new Intent(SingerDetail.this, MusicShare.class);
													Bundle b1 = new Bundle();
													b1.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
													b1.putString("share_id", s.SONG_ID);	
													b1.putString("album_id", s.ALBUM_ID);
													// Share text is singer and song name joined by a
													// hyphen.
													b1.putString("share_content", s.SINGER_NAME + "-" + s.SONG_NAME);
													
													i.putExtras(b1);
													startActivity(i);
													break;
												}
											}
										})
										.setTitle(t)
										.show();
									
									}
								});
							}
						}
					});
					
					// Returning true reports the long press as consumed.
					return true;
				}
			
			});
		}

		public void Destroy() {
			// mAdapter stays null when init finished early because the singer was not found.
			if (mAdapter == null) {
				return;
			}
			// Each stored callback was registered by genBody under a song key, so this removes
			// every listener the rows still hold.
			Iterator<Map.Entry<String, IEventCallback>> it = mAdapter.getAllCallbacks().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, IEventCallback> entry = it.next();
				EventManager.getInstance().unregisterListener(entry.getValue());
			}
		}

		public void init() {
			// A synchronous lookup; the rest of init needs the singer object, so a missing singer
			// ends the activity.
			mSinger = DataManager.getInstance().getSingerSync(mSingerId);
			if (mSinger == null) {
				finish();
				return;
			}

			// Shown until handler receives the song list.
			NotifyView.getInstance(SingerDetail.this).issue("歌手資訊載入中，請稍候");

			// The user's followSingerID is a comma-separated list of singer ids.
			DataManager.getInstance().getUser(HamiMusic.getAccount(SingerDetail.this),new IDataGetCallback() {
				
				@Override
				public void getData(Object obj) {
					if (obj != null && obj instanceof UserDBean) {
						UserDBean user = (UserDBean) obj;
						String followID = user.followSingerID;
						// An empty follow list sends no message, so the flipper keeps whatever
						// child it shows at start.
						if (!followID.equals("")) {
						
							// Wrapping both sides in commas matches whole ids only, e.g. follow
							// list "12,305" with singer "3" gives ",12,305," which does not
							// contain ",3,".
							if (("," + followID + ",").contains("," + mSingerId + ",")) {
								initFollowIcon.sendEmptyMessage(NOTIFICATION_FOLLOW);
							} else {
								initFollowIcon.sendEmptyMessage(NOTIFICATION_UNFOLLOW);
							}
						}
					}
				}
			});
		
				try {
					// Runs alongside the user request; when both send messages, the one
					// initFollowIcon handles last decides which flipper child is shown.
					DataManager.getInstance().getSinger(mSinger.SINGER_ID, new IDataGetCallback() {
						
						@Override
						public void getData(Object obj) {
							
							try {
								new SingerDBean(SingerDetail.this);
							} catch (UnsupportedTypeException e) {
								e.printStackTrace();
							} catch (DatabaseUnavailableException e) {
								e.printStackTrace();
							}
							// This local variable shadows the field mSinger and holds the singer
							// returned by getSinger.
							SingerDBean mSinger = (SingerDBean)obj;
							// a singer without SNS cannot be followed
							if(mSinger !=null && mSinger.SNS.equals("")) {								
								initFollowIcon.sendEmptyMessage(NOTIFICATION_NOFOLLOW);
							}
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			
		

			// The adapter starts with an empty list so the screen shows before the songs arrive.
			mAdapter = new GeneralAdapter(getContext(),new GenSingerDetailListItemView());
			mSongList = new ArrayList<SongDBean>();
			mAdapter.setData(mSongList, true);
			mList.setAdapter(mAdapter);
			mSingerName.setText(mSinger.SINGER_NAME);
			// onLoading shows the default singer photo; onLoaded replaces it only with a non-null
			// bitmap.
			ResourceManager.getInstance().asyncLoad(mSinger,
					new IResourceCallback() {
						@Override
						public void onLoading(IResourceBean bean) {
							mPhoto.setImageResource(R.drawable.singer_photo);
						}

						@Override
						public void onLoaded(Bitmap bm, IResourceBean bean) {
							if (bm != null) {
								mPhoto.setImageBitmap(bm);
							}
						}
					});

			DataManager.getInstance().getSongsBySinger(mSinger,
					new IDataGetCallback() {
						@Override
						public void getData(Object obj) {
							// Passing the result through handler moves the list update onto the UI
							// thread.
							Message msg = handler.obtainMessage();
							msg.obj = obj;
							handler.sendMessage(msg);
						}
					});
		}

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.singer_detail_option_fans_join: {
				// Sends a follow request for this singer as the current account, then shows the
				// FOLLOWING progress dialog.
				FollowSingerEvent f = FollowSingerEvent.getInstance(mSingerId);
				f.account = HamiMusic.getAccount(getContext());
				f.addCallback(new IEventCallback() {
					@Override
					public void result(Event e, Object result) {
						// A result code of 0 is the only case that updates local data, switches
						// the icon and dismisses the dialog.
						if (((ConnectionBean) result).getResultCode() == 0) {
							DataManager.getInstance().getUser(HamiMusic.getAccount(SingerDetail.this),new IDataGetCallback() {
								
								@Override
								public void getData(Object obj) {
									final UserDBean user = (UserDBean)obj;
								
									try {
										final UserStatusDBean share = new UserStatusDBean(SingerDetail.this);
										share.setPrivacy("1");
										share.setShareId(mSingerId);
										share.setShareNickName(user.nickname);
										share.setShareSNS("");
										share.setShareTarget("follow");
										share.setMessage("追隨歌手");
										share.setShareTitle(mSinger.SINGER_NAME);
										// Status time is stored in whole seconds, e.g. 12345678 ms
										// becomes "12345".
										share.setShareTime(Long.toString(System.currentTimeMillis() / 1000));
										share.setShareUserName(user.ACCOUNT);
										share.setStatusType("mystatus");

										
										String followID = user.followSingerID;
										// The new id is appended, e.g. "101" plus singer 205 gives
										// "101,205"; an empty list gives just "205".
										if (!followID.equals("")) {
											followID = followID + "," + mSingerId;
										} else {
											followID = mSingerId;
										}
										
										user.setFollowID(followID);
										// countFollow must be a decimal string; a non-numeric
										// value throws NumberFormatException, which the catches
										// below do not handle.
										int followCount = Integer.parseInt(user.countFollow);
										user.setFollowCount(Integer.toString(followCount + 1));
										
										// Requests the stored last-modified value, then queries
										// this singer's status entries from that point.
										DataManager.getInstance().getSingerStatusLastModifyAsync("0",new IDataGetCallback() {
											
											@Override
											public void getData(Object obj) {
												String lastmodify = (String)obj;
												QuerySingerStatusEvent query = QuerySingerStatusEvent.getInstance(mSingerId, lastmodify);
												query.setSignature(QuerySingerStatusEvent.class.getSimpleName()+user.followSingerID);
												EventManager.getInstance().execute(query);
											}
										});
										
										// The follow status entry is stored locally and the user
										// record with its new follow list and count is saved.
										DataManager.getInstance().insertStatus(share);
										Integer.parseInt(user.countShare);
										DataManager.getInstance().updateUser(user);
									} catch (UnsupportedTypeException e) {
										e.printStackTrace();
									} catch (DatabaseUnavailableException e) {
										e.printStackTrace();
									}
								}
							});
						
							// Sent as soon as the user lookup is requested, without waiting for
							// the local updates above to finish.
							changeFollowIcon.sendEmptyMessage(NOTIFICATION_FOLLOW);
						}
					}

					@Override
					public void progress(Event e, int progress,
							String formatString) {

					}
				});

				EventManager.getInstance().execute(f);
				showDialog(FOLLOWING);
				break;
			}
			case R.id.singer_detail_option_fans_quit: {
				// Sends an unfollow request for this singer, then shows the UNFOLLOWING progress
				// dialog.
				UnFollowSingerEvent u = UnFollowSingerEvent.getInstance(mSingerId);
				u.addCallback(new IEventCallback() {
					@Override
					public void result(Event e, Object result) {
						if (((ConnectionBean) result).getResultCode() == 0) {
							DataManager.getInstance().getUser(HamiMusic.getAccount(SingerDetail.this),new IDataGetCallback() {
								
								@Override
								public void getData(Object obj) {
									final UserDBean user = (UserDBean)obj;
								
									try {
										final UserStatusDBean share = new UserStatusDBean(SingerDetail.this);
										share.setPrivacy("1");
										share.setShareId(mSingerId);
										share.setShareNickName(user.nickname);
										share.setShareSNS("");
										share.setShareTarget("follow");
										share.setMessage("取消追隨");
										share.setShareTitle(mSinger.SINGER_NAME);
										share.setShareTime(Long.toString(System.currentTimeMillis() / 1000));
										share.setShareUserName(user.ACCOUNT);
										share.setStatusType("mystatus");

										
										// The whole id is removed with one comma, e.g. "101,205"
										// without 205 becomes "101", and "11,1" without 1 "11".
										String followID = user.followSingerID;
										if (!followID.equals("")) {
											followID = (","+followID+",").replace(","+mSingerId+",", ",").replaceAll("^,|,$", "");
										} else {
											followID = "";
										}
										
										user.setFollowID(followID);
										int followCount = Integer.parseInt(user.countFollow);
										// The follow count drops by one; like the follow path, a
										// non-numeric countFollow throws NumberFormatException.
										user.setFollowCount(Integer.toString(followCount - 1));
										
										// The singer's stored status entries are removed before
										// the unfollow entry is added.
										DataManager.getInstance().deleteSingerStatus(mSingerId);
										DataManager.getInstance().insertStatus(share);
										Integer.parseInt(user.countShare);
										DataManager.getInstance().updateUser(user);
									} catch (UnsupportedTypeException e) {
										e.printStackTrace();
									} catch (DatabaseUnavailableException e) {
										e.printStackTrace();
									}
								}
							});
							
						
							
							// Switches the flipper to the join icon and dismisses the UNFOLLOWING
							// dialog.
							changeFollowIcon.sendEmptyMessage(NOTIFICATION_UNFOLLOW);
						}
					}

					@Override
					public void progress(Event e, int progress,
							String formatString) {

					}
				});
				EventManager.getInstance().execute(u);
				showDialog(UNFOLLOWING);
				break;
			}
			case R.id.singer_detail_tool_random:
				// Same call as choice 4 of the select-all menu.
				Util.playSongList(getContext(), mSongList, "song", true, null);
				break;
			case R.id.singer_detail_tool_selectall:
				// Menu for the whole song list; which values 0 to 4 select download all, add all
				// to a saved list, add all to the current queue, and play with the flag false or
				// true.
				new AlertDialog.Builder(SingerDetail.this)
				.setTitle("功能選單")
				.setAdapter(new SelectAllAdapter(SingerDetail.this, 2),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									for (SongDBean s : mSongList) {
										s.download();
									}
									break;
								case 1:
									StringBuilder sb = new StringBuilder();
									// Entries are joined with "|", e.g. ids 7 and 9 give
									// "7*SongDBean|9*SongDBean".
									for (int i = 0; i < mSongList.size(); i++) {
										if (sb.length() != 0) {
											sb.append("|");
										}
										sb.append(mSongList.get(i).SONG_ID)
												.append("*")
												.append(SongDBean.class.getSimpleName());
									}

									Intent add2list = new Intent(SingerDetail.this, Add2List.class);
									add2list.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Bundle b = new Bundle();
									b.putString("song", sb.toString());
									add2list.putExtras(b);
									startActivity(add2list);
									break;
								case 2: {
									Util.addCurrSonglist(mSongList, SingerDetail.this);
								}
								break;
								case 3:
									Util.playSongList(
											getContext(),
											mSongList,
											"song",
											false, null);
									break;
								case 4:
									Util.playSongList(
											getContext(),
											mSongList,
											"song",
											true, null);
									break;
								}
							}
						}).show();
				break;
			}

		}

		/**
		 * Builds the song list rows and a footer showing the song count.
		 */
		class GenSingerDetailListItemView extends GenView {
			private LayoutInflater inflater;
			private TextView mFooterView;

			@Override
			protected View genFooter(Context context) {
				// The footer view is created once and reused; only its text is refreshed on each
				// call.
				if (mFooterView == null) {
					DisplayMetrics dm = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay()
							.getMetrics(dm);

					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					if(HamiMusic.isPad()) {
						mFooterView.setTextSize(30);
						// Heights scale by screen density, e.g. density 2 gives 324 px on a pad
						// and 60 px on a phone.
						mFooterView.setHeight((int)(HamiMusic.DISPLAY_METRICS.density * 162));
					} else {
						mFooterView.setTextSize(12);
						mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 30));
					}
				}

				// The count is read at each call, so it follows the list handler set most
				// recently.
				mFooterView.setText(mSongList.size() + " 首歌曲");
				return mFooterView;
			}

			public class ViewHolder {
				RelativeLayout layout;
				TextView song;
				TextView album;
				ViewFlipper flipper;
				ProgressBar progress;
				TextView progressText;
				TextView time;
				ImageView download;
				ImageView free;

			}

			@Override
			protected View genBody(Context context, View view, Object object,
					int position) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				ViewHolder vh;
				// A recycled row keeps its ViewHolder in its tag, so inflating and lookups happen
				// only for new rows.
				if (view != null && view.getTag() instanceof ViewHolder) {
					vh = (ViewHolder) view.getTag();
				} else {
					view = inflater.inflate(R.layout.by_singer_detail_list_body, null);
					vh = new ViewHolder();
					vh.layout = (RelativeLayout) view.findViewById(R.id.by_singer_detail_list_layout);
					vh.song = (TextView) view.findViewById(R.id.by_singer_detail_list_song);
					vh.album = (TextView) view.findViewById(R.id.by_singer_detail_list_album);
					vh.flipper = (ViewFlipper) view.findViewById(R.id.by_singer_detail_list_status_flipper);
					vh.progress = (ProgressBar) view.findViewById(R.id.by_singer_detail_list_progress);
					vh.progressText = (TextView) view.findViewById(R.id.by_singer_detail_list_progress_text);
					vh.time = (TextView) view.findViewById(R.id.by_singer_detail_list_time);
					vh.download = (ImageView) view.findViewById(R.id.by_singer_detail_list_download);
					vh.free = (ImageView) view.findViewById(R.id.by_singer_detail_list_free);
					view.setTag(vh);
				}

				// Every row but the last gets the first background, e.g. with 5 songs positions 0
				// to 3 get bg1 and position 4 gets bg2.
				if (position < mSongList.size() - 1) {
					vh.layout.setBackgroundResource(R.drawable.list_64_bg1);
				} else {
					vh.layout.setBackgroundResource(R.drawable.list_64_bg2);
				}

				if (object instanceof SongDBean) {
					final SongDBean s = (SongDBean) object;
					vh.song.setText(s.SONG_NAME);
					vh.album.setText(s.ALBUM_NAME);
					// The progress bar's tag holds the key of the song the row currently shows, so
					// a callback from an earlier binding of a recycled row can tell whether the
					// row still shows its song.
					vh.progress.setTag(s.getKey());

					final ViewFlipper finalFlipper = vh.flipper;
					final ProgressBar finalProgress = vh.progress;
					final TextView finalProgressText = vh.progressText;
					// drop the listener left over from the previous binding of this song
					if (mAdapter.getAllCallbacks().containsKey(s.getKey())) {
						EventManager.getInstance().unregisterListener(
								mAdapter.getCallback(s.getKey()));
					}
					// Download callbacks may arrive off the UI thread, so both methods post their
					// view updates through handler.
					IEventCallback callback = new IEventCallback() {

						@Override
						public void result(Event e, Object result) {
							final Event ev = e;
							handler.post(new Runnable() {
								public void run() {
									DownloadMediaEvent dme = (DownloadMediaEvent) ev;
									if (dme.getObject() != null
											&& dme.getObject() instanceof MediaBaseDBean) {
										MediaBaseDBean m = (MediaBaseDBean) dme.getObject();
										String key = m.getKey();

										// The update applies only when the finished download is
										// the song this row still shows.
										if (((String) finalProgress.getTag()).equals(key)) {
											// FREE_GIFT "1" picks flipper child 3, any other value
											// child 1.
											if (s.FREE_GIFT.equals("1")) {
												finalFlipper.setDisplayedChild(3);
											} else {
												finalFlipper.setDisplayedChild(1);
											}
											if (s.isSongExists()) {
												finalFlipper.setVisibility(View.GONE);
											}
										}
									}
								}
							});
						}

						@Override
						public void progress(Event e, final int progress, String formatString) {
							final Event ev = e;
							handler.post(new Runnable() {
								public void run() {
									DownloadMediaEvent dme = (DownloadMediaEvent) ev;
									if (dme.getObject() != null
											&& dme.getObject() instanceof MediaBaseDBean) {
										MediaBaseDBean m = (MediaBaseDBean) dme.getObject();
										String key = m.getKey();
										if (((String) finalProgress.getTag()).equals(key)) {
											// Progress is drawn only while the song reports 0 to
											// 99.
											if (s.getProgress() >= 0 && s.getProgress() < 100) {
												finalFlipper.setVisibility(View.VISIBLE);
												finalFlipper.setDisplayedChild(0);
												finalProgress.setProgress(progress);
												finalProgressText.setText(s.getProgress() + "%");
											}
										}
									}
								}
							});
						}
					};

					// Stored under the song key so a later binding and Destroy can find and
					// unregister it.
					mAdapter.setCallback(s.getKey(), callback);
					EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(s).getSignature(), callback);

					vh.flipper.setVisibility(View.VISIBLE);
					// Flipper child 0 is used while downloading; otherwise the child is chosen
					// from FREE_GIFT and whether the file exists.
					if (s.getProgress() >= 0 && s.getProgress() < 100) {
						vh.flipper.setDisplayedChild(0);
						vh.progress.setProgress(s.getProgress());
						vh.progressText.setText(s.getProgress() + "%");
					} else {
						if (s.FREE_GIFT.equals("1")) {
							vh.flipper.setDisplayedChild(3);
						} else {
							vh.flipper.setDisplayedChild(1);
						}

						if (s.isSongExists()) {
							// a DRM song without a key cannot be played, so its file is removed
							if (s.DRM.equals("0") || s.KEY != null
									&& !s.KEY.equals("")) {
								vh.flipper.setDisplayedChild(2);
								// LENGTH is in seconds, e.g. "215" becomes 215000 ms for
								// formatTime; if it does not parse, "00:00" stays.
								vh.time.setText("00:00");

								try {
									vh.time.setText(Util.formatTime(Long.parseLong(s.LENGTH) * 1000));
								} catch (Exception e) {
								}
							} else {
								s.getSongFile().delete();
							}
						}
					}
				}

				return view;
			}
		}

		/**
		 * Builds the three rows of the long-press menu.
		 */
		class GenLongClickItemView extends GenView {
			private LayoutInflater inflater;
			
			@Override
			protected View genFooter(Context context) {
				// Uses the outer view's mFooterView field, not a field of its own.
				if (mFooterView == null) {
					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					if (HamiMusic.isPad()) {
						mFooterView.setTextSize(30);
						mFooterView.setHeight((int)(HamiMusic.DISPLAY_METRICS.density * 83));
					} else {
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int)(HamiMusic.DISPLAY_METRICS.density * 30));
					}
				}
				mFooterView.setText(mSongList.size() + " 首歌曲");
				return mFooterView;
			}

			public class ViewHolder {
				ImageView image;
				TextView text;
			}
			
			@Override
			protected View genBody(Context context, View view, Object object,
					int position) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				ViewHolder vh;
				if (view != null && view.getTag() instanceof ViewHolder) {
					vh = (ViewHolder) view.getTag();
				} else {
					view = inflater.inflate(R.layout.long_click, null);
					vh = new ViewHolder();
					vh.image = (ImageView) view.findViewById(R.id.long_click_image);
					vh.text = (TextView) view.findViewById(R.id.long_click_text);
					view.setTag(vh);
				}
				
				// Row order must match the which values handled in the long-press dialog.
				switch(position) {
				case 0 : 
					vh.image.setImageResource(R.drawable.icon_add2list);
					vh.text.setText("加入清單");
					break;
				case 1 :
					vh.image.setImageResource(R.drawable.icon_add2current);
					vh.text.setText("加入現正播放");
					break;
				case 2 :
					vh.image.setImageResource(R.drawable.icon_share);
					vh.text.setText("分享");
					break;
				}

				return view;
			}

		}
		
		/**
		 * Sets the starting follow icon: child 1 when following, 0 when not, 2 when the singer
		 * cannot be followed.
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
		 * Same icon switch as initFollowIcon, and also dismisses the progress dialog opened by the
		 * join or quit click.
		 */
		Handler changeFollowIcon = new Handler() {
			public void handleMessage(android.os.Message msg) {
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
			};
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case NOTIFICATION_FOLLOW:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage("追隨中請稍待");
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
			break;
		case NOTIFICATION_UNFOLLOW:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage("取消追隨中請稍待");
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	};

}
