/*
 * Shows the songs of one playlist, picked by the intent extras "list_name" and "listtype", and
 * lets the user play, download, share, delete or add them elsewhere. In onCreate the activity
 * registers one DataManager listener, chosen by type. Its callbacks store the incoming list and
 * call applyData, which finds the named list and hands its list string to
 * genMediaListByMediaListString. The beans that come back go to SonglistDetailView.apply, which
 * refills the shared mMediaList on the UI thread. The row renderer then draws those rows and
 * registers per-song download callbacks, and onDestroy removes both kinds of listener.
 */
package com.weldevan.hamimusic.activity.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen class. Its list fields are filled by DataManager callbacks and read by the inner view,
 * and mSonglistType picks both the data source and the menus offered.
 */
public class SonglistDetail extends TemplateActivity{
	
	/**
	 * List type codes read from the "listtype" extra. Only CURRPLAY, LASTBUY and MYLIST change
	 * behaviour in this class; every other value, including the default -1, is handled as a smart
	 * list.
	 */
	public static final int SONGLIST_CURRPLAY = 0;
	public static final int SONGLIST_LASTBUY = 1;
	public static final int SONGLIST_LASTDL = 2;
	public static final int SONGLIST_LASTPLAY = 3;
	public static final int SONGLIST_OFTENPLAY = 4;
	public static final int SONGLIST_MYLIST = 5;
	public static final int SONGLIST_SDCARD = 6;
	public static final int SONGLIST_SMARTD = 7;
	
	SonglistDetailView mSonglistDetailView;
	RelativeLayout mLayout;
	String mListName;
	
	RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	
	/**
	 * Backing list of the ListView adapter. It is refilled in place by apply, never reassigned, so
	 * the adapter keeps pointing at the same object.
	 */
	List<MediaBaseDBean> mMediaList = new ArrayList<MediaBaseDBean>();
	List<SonglistDBean> mSmartList = new ArrayList<SonglistDBean>();
	List<SonglistDBean> mMyList = new ArrayList<SonglistDBean>();
	List<MediaBaseDBean> mCurrentList = new ArrayList<MediaBaseDBean>();
	
	/**
	 * Row chosen by the last long press. The long-click dialog's handler and GenLongClickItemView
	 * both read it.
	 */
	MediaBaseDBean mSelectedMedia = null;
	
	int mSonglistType = -1;
	IDataCallback mCallback = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* 紀錄此 Activity 資訊，用於還原 */
		SharedPreferences sp = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);
		sp.edit().putString(
				"activity",
				this.getClass().getCanonicalName()).commit();
		
		// getExtras() must return a bundle here. A missing "listtype" gives -1, which takes the
		// default branch below and listens to smart lists.
		mListName = this.getIntent().getExtras().getString("list_name");
		mSonglistType = this.getIntent().getExtras().getInt("listtype", -1);
		
		// The view and its adapter are built before any DataManager listener is registered, so a
		// callback that reaches applyData finds mSonglistDetailView already set.
		mSonglistDetailView = new SonglistDetailView(this);
		setView(mSonglistDetailView);
		enableMiniPlayer();
		super.onCreate(savedInstanceState);
		
		// Each branch stores its listener in mCallback so unregister can remove it from the same
		// registry. Both onComplete and onChanged replace the held list and rebuild the rows the
		// same way.
		switch (mSonglistType) {
		case SONGLIST_CURRPLAY:
			mCallback = new IDataCallback() {
				@Override
				public void onComplete(List<?> data) {
					synchronized (mCurrentList) {
						mCurrentList = (List<MediaBaseDBean>) data;
					}
					applyData(SONGLIST_CURRPLAY);
				}

				@Override
				public void onChanged(List<?> data) {
					synchronized (mCurrentList) {
						mCurrentList = (List<MediaBaseDBean>) data;
					}
					applyData(SONGLIST_CURRPLAY);
				}
			};
			DataManager.getInstance().registerCurrentSonglistListener(mCallback);
			break;
		case SONGLIST_MYLIST:
			mCallback = new IDataCallback() {
				@Override
				public void onComplete(List<?> data) {
					synchronized (mMyList) {
						mMyList = (List<SonglistDBean>) data;
					}
					applyData(SONGLIST_MYLIST);
				}

				@Override
				public void onChanged(List<?> data) {
					synchronized (mMyList) {
						mMyList = (List<SonglistDBean>) data;
					}
					applyData(SONGLIST_MYLIST);
				}
			};
			DataManager.getInstance().registerMySonglistListener(mCallback);
			break;
		default:
			mCallback = new IDataCallback() {
				@Override
				public void onComplete(List<?> data) {
					synchronized (mSmartList) {
						mSmartList = (List<SonglistDBean>) data;
					}
					applyData(SONGLIST_SMARTD);
				}

				@Override
				public void onChanged(List<?> data) {
					synchronized (mSmartList) {
						mSmartList = (List<SonglistDBean>) data;
					}
					applyData(SONGLIST_SMARTD);
				}
			};
			DataManager.getInstance().registerSmartSonglistListener(mCallback);
			break;
		}
		// The detail view is wrapped in a RelativeLayout that fills the parent, and the wrapper
		// becomes the content view.
		mLayout = new RelativeLayout(this);
		mLayout.addView(mSonglistDetailView, mParam);
		setContentView(mLayout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the preference file removes every key in LAST_ACTIVITY, not just "activity".
		// Destroy then unregisters the per-row download callbacks from EventManager.
		unregister();
		/* 清除此 Activity 資訊，用於還原 */
		SharedPreferences sp = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);
		sp.edit().clear().commit();
		mSonglistDetailView.Destroy();
	}

	/**
	 * Repeats the switch from onCreate, so mSonglistType must not change between registration and
	 * this call. Otherwise the listener would be removed from the wrong registry.
	 */
	private void unregister(){
		if(mCallback != null){
			switch(mSonglistType){
			case SONGLIST_CURRPLAY:
				DataManager.getInstance().unregisterCurrentSonglistListener(mCallback);
				break;
			case SONGLIST_MYLIST:
				DataManager.getInstance().unregisterMySonglistListener(mCallback);
				break;
			default:
				DataManager.getInstance().unregisterSmartSonglistListener(mCallback);
				break;
			}
		}
	}
	
	/**
	 * 根據 MediaList 字串，轉換成 List&lt;<code>MediaBaseDBean</code>&gt;
	 * @param mediaListString List 字串
	 */
	synchronized private void genMediaListByMediaListString(String mediaListString){
		// The result comes back through getData. A null or non-List result is ignored, so the view
		// keeps its previous rows.
		DataManager.getInstance().getMediaPlayerList(mediaListString, new IDataGetCallback(){
			@SuppressWarnings("unchecked")
			@Override
			public void getData(Object data) {
				if(data != null && data instanceof List){
					mSonglistDetailView.apply((List<MediaBaseDBean>)data);
				}
			}});
	}
	
	/**
	 * 套用資料到 <code>MediaList</code>，套用後呼叫 <code>genMediaListByMediaListString</code>
	 * @param type 套用類別
	 */
	private void applyData(int type){
		switch(type){
		case SONGLIST_CURRPLAY:
			synchronized (mCurrentList) {
				genMediaListByMediaListString(Util.genSongListByMediaBaseDBean(mCurrentList));
			}
			break;
		case SONGLIST_MYLIST:
			synchronized (mMyList) {
				SonglistDBean songlist = null;
				for(SonglistDBean _songlist : mMyList){
					if(_songlist.NAME.equals(mListName)){
						songlist = _songlist;
						break;
					}
				}
				if(songlist != null){
					genMediaListByMediaListString(songlist.LIST);
				}
			}
			break;
		case SONGLIST_SMARTD:
			SonglistDBean songlist = null;
			for(SonglistDBean _songlist : mSmartList){
				if(_songlist.NAME.equals(mListName)){
					songlist = _songlist;
					break;
				}
			}
			if(songlist != null){
				genMediaListByMediaListString(songlist.LIST);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back first closes an open mini player and consumes the key. Only when the mini player is
		// closed does it fall through to the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mMiniPlayer.isOpen()) {
			mMiniPlayer.close();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Inner view holding the header, the two tool buttons and the song list. Its adapter and
	 * callbacks read the outer activity's fields directly.
	 */
	class SonglistDetailView extends RelativeLayout implements View.OnClickListener{
		
		TextView mSonglistName;
		
		ImageView mRandom;
		ImageView mSelectAll;

		ListView mList;
		GeneralAdapter mAdapter;
		GeneralAdapter mLongClickAdapter;
		
		/**
		 * 更新 ListView <code>mList</code>
		 * @param mediaList List 內容
		 */
		public void apply(final List<MediaBaseDBean> mediaList){
			// Runs on the UI thread because DataManager may deliver data from another thread. The
			// list is cleared and refilled in place, and the song instance's mCurrIndex is
			// recomputed: each equal entry overwrites it, so the last match wins. For example, [A,
			// B, A] with A current gives 2. With no match the old index stays.
			SonglistDetail.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					synchronized (mMediaList) {
						synchronized (mAdapter) {
							mMediaList.clear();
							mMediaList.addAll(mediaList);
							InstanceParameters ip = MediaController.getInstance().getInstanceParameters("song");
							for (int i = 0; i < ip.mMediaList.size(); i++) {
								if (ip.mMediaList.get(i).equals(ip.mCurrMedium)) {
									ip.mCurrIndex = i;
								}
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
		
		/**
		 * The adapter keeps one download callback per song key. Each one must leave EventManager
		 * here, or it would keep running for this dead activity.
		 */
		public void Destroy() {
			for (Map.Entry<String, IEventCallback> e : mAdapter.getAllCallbacks()
					.entrySet()) {
				EventManager.getInstance().unregisterListener(e.getValue());
			}
		}
		
		public SonglistDetailView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_songlist_detail, this, true);

			mSonglistName = (TextView)findViewById(R.id.songlist_detail_info_desc);

			mRandom = (ImageView)findViewById(R.id.songlist_detail_tool_random);
			mSelectAll = (ImageView)findViewById(R.id.songlist_detail_tool_selectall);
			
			mList = (ListView)findViewById(R.id.songlist_detail_list);
			
			mRandom.setOnClickListener(this);
			mSelectAll.setOnClickListener(this);
			
			// The adapter is bound to mMediaList itself, which is why apply mutates that list
			// instead of replacing it.
			mAdapter = new GeneralAdapter(getContext(), new GenSonglistDetailListItemView());
			mAdapter.setData(mMediaList, true);
			mList.setAdapter(mAdapter);
			
			mSonglistName.setText(mListName);
			
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions at or past the end of mMediaList, such as a footer row, do
					// nothing.
					if (position < mMediaList.size()) {
						MediaBaseDBean media = mMediaList.get(position);
						if (media != null) {
							if (media instanceof SongDBean) {
								SongDBean song = (SongDBean) media;
								// A store song reacts only when no download is running (progress
								// below 0 or at least 100). For example, at 40 nothing happens. A
								// missing file starts a download; otherwise the whole screen list
								// becomes the "song" playlist and playback starts at the tapped
								// row.
								if (song.getProgress() < 0
										|| song.getProgress() >= 100) {
									if (!song.isSongExists()) {
										song.download();
									} else {
										try {
											MediaController
													.getInstance()
													.setPlaylist(
															"song",
															mMediaList);
											MediaController.getInstance().play(
													"song", position,
													null);
										} catch (InvalidPlaylistException e) {
											e.printStackTrace();
										}
									}
								}
							} else if (media instanceof SdcardSongDBean) {
								// SD-card songs are always local, so they go straight to the
								// playlist and play.
								try {
									MediaController.getInstance().setPlaylist(
											"song", mMediaList);
									MediaController.getInstance().play(
											"song", position, null);
								} catch (InvalidPlaylistException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
			
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					// Past the last song the press is not consumed and no dialog opens.
					synchronized (mMediaList) {
						if (position >= mMediaList.size()) {
							return false;
						}
						mSelectedMedia = mMediaList.get(position);
						String songName = mSelectedMedia.getSongName();
						// The last GeneralAdapter argument equals the number of menu rows the
						// click handler acts on in that case. CURRPLAY store song: 3 (add, delete,
						// share). MYLIST store song: 4 (add, add to now playing, delete, share).
						// MYLIST SD-card: 3. CURRPLAY or other SD-card: 2. Other store song: 3.
						if (mSelectedMedia.isSdcardSong()) {
							if (mSonglistType == SONGLIST_MYLIST) {
								mLongClickAdapter = new GeneralAdapter(SonglistDetail.this, new GenLongClickItemView(), 3);
							} else {
								mLongClickAdapter = new GeneralAdapter(SonglistDetail.this, new GenLongClickItemView(), 2);
							}
						} else {
							if (mSonglistType == SONGLIST_CURRPLAY) {
								mLongClickAdapter = new GeneralAdapter(SonglistDetail.this, new GenLongClickItemView(), 3);
							} else if (mSonglistType == SONGLIST_MYLIST) {
								mLongClickAdapter = new GeneralAdapter(SonglistDetail.this, new GenLongClickItemView(), 4);
							} else {
								mLongClickAdapter = new GeneralAdapter(SonglistDetail.this, new GenLongClickItemView(), 3);
							}
						}
						// The index "which" has the same meaning as the location that
						// GenLongClickItemView uses to label each row.
						new AlertDialog.Builder(SonglistDetail.this).setAdapter(mLongClickAdapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										switch (which) {
										case 0:
											// Add2List gets a "song" extra shaped as "<id>*<simple
											// class name>". For example, SONG_ID 123 gives
											// "123*SongDBean", while SD-card songs use FULLPATH
											// instead of an id.
											Intent intent = new Intent(SonglistDetail.this, Add2List.class);
											Bundle bundle = new Bundle();
											if (mSelectedMedia instanceof SongDBean) {
												bundle.putString(
														"song",
														new StringBuilder(
																String.valueOf(((SongDBean) mSelectedMedia).SONG_ID))
																.append("*")
																.append(SongDBean.class.getSimpleName())
																.toString());
											} else if (mSelectedMedia instanceof SdcardSongDBean) {
												bundle.putString(
														"song",
														new StringBuilder(
																String.valueOf(((SdcardSongDBean) mSelectedMedia).FULLPATH))
																.append("*")
																.append(SdcardSongDBean.class.getSimpleName())
																.toString());
											}
											intent.putExtras(bundle);
											startActivity(intent);
											break;
										case 1:
											// On the now-playing list this row deletes. It removes
											// the song from the live playlist and notifies
											// DataManager, which reloads this screen through
											// onChanged, and it closes the mini player when the
											// list becomes empty. On other lists the song is
											// appended, or, when nothing is queued, it becomes the
											// only entry and plays from index 0. An empty list on
											// CURRPLAY does nothing.
											List<MediaBaseDBean> currentList = MediaController.getInstance().getInstanceParameters("song").mMediaList;
											if (currentList.size() > 0) {
												if (mSonglistType == SONGLIST_CURRPLAY) {
													MediaController.getInstance().getInstanceParameters("song").mMediaList.remove(mSelectedMedia);
													DataManager.getInstance().notifyCurrentSonglistChanged();
													if(MediaController.getInstance().getInstanceParameters("song").mMediaList.isEmpty()){
														EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE));
													}
												} else {
													MediaController.getInstance().getInstanceParameters("song").mMediaList.add(mSelectedMedia);
												}
											} else {
												try {
													if (mSonglistType != SONGLIST_CURRPLAY) {
														currentList.add(mSelectedMedia);
														MediaController.getInstance().setPlaylist("song", currentList);
														MediaController.getInstance().play("song",0,null);
													}
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											}
											break;
										case 2:
											// Row 2 means share on CURRPLAY (store songs only) and
											// on other lists, and delete on MYLIST. Sharing passes
											// the song and album ids plus "SINGER-SONG" text, such
											// as "Singer-Title", and only SongDBean instances
											// start MusicShare.
											if (mSonglistType == SONGLIST_CURRPLAY) {
												if (!mSelectedMedia.isSdcardSong()) {
													Intent share = new Intent(SonglistDetail.this, MusicShare.class);
													Bundle sbundle = new Bundle();
													sbundle.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
													if (mSelectedMedia instanceof SongDBean) {
														SongDBean song = (SongDBean) mSelectedMedia;
														sbundle.putString("share_id", song.SONG_ID);
														sbundle.putString("album_id", song.ALBUM_ID);
														sbundle.putString("share_content",new StringBuilder(
																String.valueOf(song.SINGER_NAME))
																	.append("-")
																	.append(song.SONG_NAME).toString());
														share.putExtras(sbundle);
														startActivity(share);
													}
												}
											} else if (mSonglistType == SONGLIST_MYLIST) {
												// Deletes by position, which assumes the row order
												// on screen matches the order stored for the list
												// named mListName.
												DataManager.getInstance().deleteMySonglistSong(mListName, position);
											} else {
												Intent share = new Intent(SonglistDetail.this, MusicShare.class);
												Bundle sbundle = new Bundle();
												sbundle.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
												if (mSelectedMedia instanceof SongDBean) {
													SongDBean song = (SongDBean) mSelectedMedia;
													sbundle.putString("share_id", song.SONG_ID);
													sbundle.putString("album_id", song.ALBUM_ID);
													sbundle.putString("share_content",new StringBuilder(
																String.valueOf(song.SINGER_NAME))
																.append("-")
																.append(song.SONG_NAME).toString());
													share.putExtras(sbundle);
													startActivity(share);
												}
											}
											break;
										// A fourth row exists only for a store song on MYLIST,
										// where it shares.
										case 3:
											if (mSonglistType == SONGLIST_MYLIST
													&& !mSelectedMedia
															.isSdcardSong()) {
												Intent share = new Intent(
														SonglistDetail.this,
														MusicShare.class);
												Bundle sbundle = new Bundle();
												sbundle.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
												if (mSelectedMedia instanceof SongDBean) {
													SongDBean song = (SongDBean) mSelectedMedia;
													sbundle.putString("share_id", song.SONG_ID);
													sbundle.putString("album_id", song.ALBUM_ID);
													sbundle.putString("share_content",new StringBuilder(
																	String.valueOf(song.SINGER_NAME))
																	.append("-")
																	.append(song.SONG_NAME)
																	.toString());
													share.putExtras(sbundle);
													startActivity(share);
												}
											}
											break;
										}
									}
								}).setTitle(songName).show();
						// Returning true consumes the long press, so releasing the touch does not
						// also run onItemClick for the same row.
						return true;
					}
				}
			});
		}
			
		/**
		 * Fills the long-press menu rows. Each location's label and icon follow the same type and
		 * SD-card checks as the dialog's click handler, so the text shown matches the action
		 * taken.
		 */
		class GenLongClickItemView extends GenView{

			private LayoutInflater inflater;
			
			@Override
			protected View genBody(Context context, View view, Object model,int location) {
				ViewHolder holder;
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				// A recycled view is reused only if its tag is this class's holder. Otherwise a
				// fresh row is inflated and tagged.
				if(view == null || !(view.getTag() instanceof ViewHolder)){
					view = inflater.inflate(R.layout.long_click, null);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout)view.findViewById(R.id.long_click_layout);
					holder.image = (ImageView)view.findViewById(R.id.long_click_image);
					holder.text = (TextView)view.findViewById(R.id.long_click_text);
					view.setTag(holder);
				}else{
					holder = (ViewHolder) view.getTag();
				}
				
				switch(location){
					case 0:
						holder.image.setImageResource(R.drawable.icon_add2list);
						holder.text.setText("加入清單");
						break;
					case 1:
						if(mSonglistType == SONGLIST_CURRPLAY){
							holder.image.setImageResource(R.drawable.icon_delete);
							holder.text.setText("刪除");
						}else{
							holder.image.setImageResource(R.drawable.icon_add2current);
							holder.text.setText("加入現正播放");
						}
						break;
					case 2:
						if(mSonglistType == SONGLIST_CURRPLAY){
							if(!mSelectedMedia.isSdcardSong()){
								holder.image.setImageResource(R.drawable.icon_share);
								holder.text.setText("分享");
							}
						}else if(mSonglistType == SONGLIST_MYLIST){
							holder.image.setImageResource(R.drawable.icon_delete);
							holder.text.setText("刪除");
						}else{
							holder.image.setImageResource(R.drawable.icon_share);
							holder.text.setText("分享");
						}
						break;
					case 3:
						if(mSonglistType == SONGLIST_MYLIST && !mSelectedMedia.isSdcardSong()){
							holder.image.setImageResource(R.drawable.icon_share);
							holder.text.setText("分享");
						}
						break;
				}

				return view;
			}

			public class ViewHolder{
				RelativeLayout layout;
				ImageView image;
				TextView text;
			}

		}

		class GenSonglistDetailListItemView extends GenView{

			private LayoutInflater inflater;
			private TextView mFooterView;

			@Override
			protected View genFooter(Context context) {
				// The footer TextView is built once and reused, and its text is refreshed on every
				// call with the current count, for example "12 首歌曲". On phones the height is 30dp
				// in pixels, so density 2 gives 60 px; pads use a fixed 152.
				if (mFooterView == null) {
					DisplayMetrics dm = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					if(HamiMusic.isPad()){
						mFooterView.setTextSize(30);
						mFooterView.setHeight(152);
					}else{
						mFooterView.setTextSize(12);
						mFooterView.setHeight((int)(30 * HamiMusic.DISPLAY_METRICS.density));
					}
					
				}
				mFooterView.setText(new StringBuilder(String.valueOf(mMediaList.size())).append(" 首歌曲").toString());
				return mFooterView;
			}
			
			@Override
			protected View genBody(Context context, View view, Object model,int location) {

				ViewHolder holder;
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				if(view == null || !(view.getTag() instanceof ViewHolder)){
					view = inflater.inflate(R.layout.by_songlist_detail_list_body, null);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout)view.findViewById(R.id.by_songlist_detail_list_layout);
					holder.song = (TextView)view.findViewById(R.id.by_songlist_detail_list_song);
					holder.album = (TextView)view.findViewById(R.id.by_songlist_detail_list_album);
					holder.flipper = (ViewFlipper)view.findViewById(R.id.by_songlist_detail_list_status_flipper);
					holder.progress = (ProgressBar)view.findViewById(R.id.by_songlist_detail_list_progress);
					holder.progressText = (TextView)view.findViewById(R.id.by_songlist_detail_list_progress_text);
					holder.curr = (ImageView)view.findViewById(R.id.by_songlist_detail_list_time_curr);
					holder.time = (TextView)view.findViewById(R.id.by_songlist_detail_list_time);
					holder.download = (ImageView)view.findViewById(R.id.by_songlist_detail_list_download);
					holder.free = (ImageView)view.findViewById(R.id.by_songlist_detail_list_free);
					view.setTag(holder);
				}else{
					holder = (ViewHolder) view.getTag();
				}

				// Every row except the last gets list_64_bg1, and the last row gets list_64_bg2.
				if(location < mMediaList.size() - 1){
					holder.layout.setBackgroundResource(R.drawable.list_64_bg1);
				}else{
					holder.layout.setBackgroundResource(R.drawable.list_64_bg2);
				}
				
				if(model instanceof SongDBean){
					final SongDBean song = (SongDBean)model;
					
					// The progress bar's tag holds the key of the song the row shows now.
					// Callbacks compare the event's key to this tag, so a recycled row ignores
					// events for the song it showed before.
					holder.progress.setTag(song.getKey());
					final ProgressBar finalProgress = holder.progress;
					final TextView finalProgressText = holder.progressText;
					final ViewFlipper finalStatusFlipper = holder.flipper;
					final TextView finalTime = holder.time;
					
					// Only one callback per song key is kept. Without removing the old one, each
					// rebind of the row would add another listener for the same download.
					if(mAdapter.getAllCallbacks().containsKey(song.getKey())){
						EventManager.getInstance().unregisterListener(mAdapter.getCallback(song.getKey()));
					}
					IEventCallback callback = new IEventCallback(){
						@Override
						public void result(final Event event, Object data) {
							SonglistDetail.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									DownloadMediaEvent ev = (DownloadMediaEvent)event;
									if(ev.getObject() != null && ev.getObject() instanceof MediaBaseDBean){
										String key = ((MediaBaseDBean)ev.getObject()).getKey();
										if(((String)finalProgress.getTag()).equals(key)){
											if(song.FREE_GIFT.equals("1")){
												finalStatusFlipper.setDisplayedChild(3);
											}else{
												finalStatusFlipper.setDisplayedChild(1);
											}
											if(song.isSongExists()){
												// A file counts as playable when DRM is "0" or a
												// non-empty KEY exists; otherwise the downloaded
												// file is deleted. LENGTH is read as seconds and
												// turned into milliseconds, for example "215" gives
												// 215000. A parse failure leaves "00:00".
												if(song.DRM.equals("0") || (song.KEY != null && !song.KEY.equals(""))){
													finalStatusFlipper.setDisplayedChild(2);
													finalTime.setText("00:00");
													try{
														finalTime.setText(Util.formatTime(Long.parseLong(song.LENGTH) * 1000));
													}catch(Exception ignore){}
												}else{
													song.getSongFile().delete();
												}
											}
										}
									}
								}});
						}
						@Override
						public void progress(final Event event, final int progress, String tmpPath) {
							SonglistDetail.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									DownloadMediaEvent ev = (DownloadMediaEvent)event;
									if(ev.getObject() != null && ev.getObject() instanceof MediaBaseDBean){
										String key = ((MediaBaseDBean)ev.getObject()).getKey();
										if(((String)finalProgress.getTag()).equals(key)){
											// Progress is shown only while the song reports 0 to
											// 99. The bar uses the event's value, but the
											// percentage text uses song.getProgress().
											if(song.getProgress() >= 0 && song.getProgress() < 100){
												finalStatusFlipper.setVisibility(View.VISIBLE);
												finalStatusFlipper.setDisplayedChild(0);
												finalProgress.setProgress(progress);
												finalProgressText.setText(new StringBuilder(String.valueOf(song.getProgress())).append("%").toString());
											}
										}
									}
								}});
						}};
					mAdapter.setCallback(song.getKey(), callback);
					EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(song).getSignature(), callback);
					
					// Recycled rows can still hold another song's text, so the fields are reset
					// before filling.
					holder.song.setText("");
					holder.album.setText("");
					holder.progressText.setText("");
					holder.song.setText("");
					holder.time.setText("00:00");
					
					// A SongDBean that reports itself as an SD-card song keeps the blank fields
					// set just above.
					if(!song.isSdcardSong()){
						holder.song.setText(song.SONG_NAME);
						holder.album.setText(new StringBuilder(String.valueOf(song.SINGER_NAME)).append("-").append(song.ALBUM_NAME).toString());
						holder.flipper.setVisibility(View.VISIBLE);
						if(song.getProgress() >= 0 && song.getProgress() < 100){
							holder.flipper.setDisplayedChild(0);
							holder.progress.setProgress(song.getProgress());
							holder.progressText.setText(new StringBuilder(String.valueOf(song.getProgress())).append("%").toString());
						}else{
							if(song.FREE_GIFT.equals("1")){
								holder.flipper.setDisplayedChild(3);
							}else{
								holder.flipper.setDisplayedChild(1);
							}
							if(song.isSongExists()){
								if(song.DRM.equals("0") || (song.KEY != null && !song.KEY.equals(""))){
									holder.flipper.setDisplayedChild(2);
									holder.time.setText("00:00");
									try{
										holder.time.setText(Util.formatTime(Long.parseLong(song.LENGTH) * 1000));
									}catch(Exception ignore){}
								}else{
									song.getSongFile().delete();
								}
							}
						}
					}
				} else if (model instanceof SdcardSongDBean) {
					SdcardSongDBean sdcardSong = (SdcardSongDBean) model;
					// SD-card rows always show flipper child 2 and take their duration text from
					// TRACK_TIME as it is.
					holder.flipper.setDisplayedChild(2);
					holder.song.setText(sdcardSong.SONG_NAME);
					holder.album.setText(new StringBuilder(
							String.valueOf(sdcardSong.SINGER_NAME)).append("-")
							.append(sdcardSong.ALBUM_NAME).toString());
					holder.time.setText(sdcardSong.TRACK_TIME);
				}
				
				// The now-playing marker shows when this row's key equals the key at mCurrIndex in
				// the song instance's playlist. An index that is negative or out of range hides
				// the marker.
				int currIndex = MediaController.getInstance().getInstanceParameters("song").mCurrIndex;
				List<MediaBaseDBean> mediaList = MediaController.getInstance().getInstanceParameters("song").mMediaList;
				if (currIndex >= 0 && mediaList.size() > currIndex) {
					MediaBaseDBean currSong = mediaList.get(currIndex);
					MediaBaseDBean media = (MediaBaseDBean) model;
					if (currSong != null && media.getKey().equals(currSong.getKey())) {
						holder.curr.setVisibility(View.VISIBLE);
					} else {
						holder.curr.setVisibility(View.GONE);
					}
				} else {
					holder.curr.setVisibility(View.GONE);
				}

				return view;
			}

			public class ViewHolder{
				RelativeLayout layout;
				TextView song;
				TextView album;
				ViewFlipper flipper;
				ProgressBar progress;
				TextView progressText;
				ImageView curr;
				TextView time;
				ImageView download;
				ImageView free;
			}

		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.songlist_detail_tool_random:
				// The random tool button calls playSongList with true, the same call the
				// select-all menu makes for its last row.
				Util.playSongList(getContext(), mMediaList, "song", true, null);
				break;
			case R.id.songlist_detail_tool_selectall:
				// LASTBUY gets menu type 2 and every other list gets 0. The switch below maps
				// which to different actions for the two cases.
				int type = 0;
				if (mSonglistType == SONGLIST_LASTBUY) {
					type = 2;
				}
				new AlertDialog.Builder(SonglistDetail.this)
						.setTitle("功能選單")
						.setAdapter(
								new SelectAllAdapter(SonglistDetail.this, type),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										switch (which) {
										// For LASTBUY, rows 0 to 4 are: download all, add all to a
										// list, append to now playing, playSongList(false),
										// playSongList(true). For other lists they are: add all to
										// a list, append to now playing, playSongList(false),
										// playSongList(true), and row 4 does nothing.
										case 4:
											if (mSonglistType == SONGLIST_LASTBUY) {
												Util.playSongList(
														SonglistDetailView.this.getContext(),
														mMediaList, "song",
														true, null);
											}
											break;
										case 3:
											if (mSonglistType == SONGLIST_LASTBUY) {
												Util.playSongList(
														SonglistDetailView.this.getContext(),
														mMediaList, "song",
														false, null);
												break;
											} else {
												Util.playSongList(
														SonglistDetailView.this.getContext(),
														mMediaList, "song",
														true, null);
											}
											break;
										case 2:
											if (mSonglistType == SONGLIST_LASTBUY) {
												List<MediaBaseDBean> ml = MediaController
														.getInstance()
														.getInstanceParameters(
																"song").mMediaList;
												// Appends to the live song playlist, then passes
												// that same list object back to setPlaylist.
												ml.addAll(mMediaList);
												try {
													MediaController.getInstance()
															.setPlaylist(
																	"song",
																	ml);
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											} else {
												Util.playSongList(
														SonglistDetailView.this
																.getContext(),
														mMediaList, "song",
														false, null);
											}
											break;
										case 1:
											if (mSonglistType == SONGLIST_LASTBUY) {
												// Builds "key*type" pairs joined by "|", for example
												// "k1*SongDBean|k2*SdcardSongDBean". An empty screen
												// list gives an empty string.
												StringBuilder result = new StringBuilder();
												for (int i = 0; i < mMediaList
														.size(); i++) {
													MediaBaseDBean m = mMediaList
															.get(i);
													if (result.length() != 0) {
														result.append("|");
													}
													result.append(m.getKey())
															.append("*")
															.append(Util
																	.getTypeClassStr(m));
												}
												Intent intent = new Intent(
														SonglistDetail.this,
														Add2List.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												Bundle bundle = new Bundle();
												bundle.putString("song",
														result.toString());
												intent.putExtras(bundle);
												startActivity(intent);
											} else {
												List<MediaBaseDBean> ml = MediaController
														.getInstance()
														.getInstanceParameters(
																"song").mMediaList;
												ml.addAll(mMediaList);
												try {
													MediaController.getInstance()
															.setPlaylist(
																	"song",
																	ml);
												} catch (InvalidPlaylistException e) {
													e.printStackTrace();
												}
											}
											break;
										case 0:
											if (mSonglistType == SONGLIST_LASTBUY) {
												for (MediaBaseDBean mbd : mMediaList) {
													// Starts a download for every row, with no check on
													// existing files or running progress.
													mbd.download(null);
												}
											} else {
												StringBuilder result = new StringBuilder();
												for (int i = 0; i < mMediaList
														.size(); i++) {
													MediaBaseDBean m = mMediaList
															.get(i);
													if (result.length() != 0) {
														result.append("|");
													}
													result.append(m.getKey())
															.append("*")
															.append(Util
																	.getTypeClassStr(m));
												}
												Intent intent = new Intent(
														SonglistDetail.this,
														Add2List.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												Bundle bundle = new Bundle();
												bundle.putString("song",
														result.toString());
												intent.putExtras(bundle);
												startActivity(intent);
											}
											break;
										}
									}
								}).show();
				break;
			}
		}
	}
}
