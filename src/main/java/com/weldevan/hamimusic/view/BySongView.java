/*
 * Shows a list of songs that arrives through DataManager callbacks. Each list is posted to a
 * Handler, which swaps it into the adapter. Tapping a row either starts a download of a missing
 * file or makes the whole list the "song" playlist and plays from that row. A long press opens a
 * three-entry menu, and a toolbar menu acts on every song at once. Each row registers a
 * download-event listener under the song's key and stores it in the adapter, so rebinding a row or
 * detaching the view can unregister it.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;

import java.util.ArrayList;
import java.util.List;

public class BySongView extends CustomizedView implements View.OnClickListener {
	
	private ImageView mRandom;
	private ImageView mSelectAll;
	private ListView mList;
	
	/**
	 * Renders the song rows and the count footer. It also holds the per-song-key map of download
	 * callbacks that the row views and genBody look up.
	 */
	private GeneralAdapter mAdapter = new GeneralAdapter(getContext(), new GenSongListItemView());
	/**
	 * The long-press menu rows come from GenLongClickItemView, which fills positions 0 to 2. These
	 * match cases 0 to 2 of the dialog's click handler.
	 */
	private GeneralAdapter mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(), 3);
	
	/**
	 * Starts empty and is later replaced as a whole by the handler, never edited in place. The
	 * click listeners and the footer read it by position, so they follow whatever list the adapter
	 * was last given.
	 */
	private List<SongDBean> mSongList = new ArrayList<SongDBean>();
	
	/**
	 * Registered with DataManager in ReregisterCallback and removed in UnregisterCallback. While
	 * registered, each song list it receives is forwarded to the handler.
	 */
	SongCallback mSongCallback = new SongCallback();

	public BySongView(Context context) {
		super(context);
		init();
	}

	@Override
	public void UnregisterCallback() {
		super.UnregisterCallback();
		// Paired with ReregisterCallback, so list updates stop reaching this view while it is
		// detached.
		DataManager.getInstance().unregisterSongListener(mSongCallback);
	}

	@Override
	public void ReregisterCallback() {
		super.ReregisterCallback();
		DataManager.getInstance().registerSongListener(mSongCallback);
	}

	
	void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.by_song, this, true);
		
		mRandom = (ImageView) findViewById(R.id.by_song_tool_random);
		mSelectAll = (ImageView) findViewById(R.id.by_song_tool_selectall);
		mList = (ListView) findViewById(R.id.by_song_list);

		mRandom.setOnClickListener(this);
		mSelectAll.setOnClickListener(this);
		mList.setLongClickable(true);
		mList.setAdapter(mAdapter);
		// The adapter is bound to the initial empty list, so the footer reads "0 首歌曲" until the
		// first data message arrives.
		mAdapter.setData(mSongList, true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SongDBean song = mSongList.get(position);
				if (song != null) {
					// A progress from 0 to 99 means a download is under way, and a tap then does
					// nothing. Anything outside that range is treated as idle.
					if (song.getProgress() < 0 || song.getProgress() >= 100) {
						// A song whose file is absent is downloaded instead of played. The row
						// then shows progress through the event callback registered in genBody.
						if (song.isSongExists() == false) {
							song.download();
						} else {
							
							try {
								// The whole current list becomes the "song" playlist, so playback
								// can go on past the tapped entry. An InvalidPlaylistException is
								// only printed.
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
			public boolean onItemLongClick(AdapterView<?> parent, View view, 
					int position, long id) {
				// The footer row holds no song; the press is consumed so no tap follows on it.
				if (position >= mSongList.size()) {
					return true;
				}
				final SongDBean selectedSong = mSongList.get(position);
				
				// This fallback is used only as the dialog title when the row holds null.
				String songName = "未知的歌曲名稱";
				if (selectedSong != null) {
					songName = selectedSong.SONG_NAME;
				}
				
				// The view's context must be an Activity. The dialog is built on that activity's
				// parent activity.
				new AlertDialog.Builder(((Activity) getContext()).getParent()).
			    		setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {

				        @Override
				        public void onClick(DialogInterface arg0, int arg1) {
				        	switch (arg1) {
				        	case 0 :
				        		Intent addListIntent = new Intent(getContext(),Add2List.class);
				        		Bundle bundle = new Bundle();
				        		// A song reference is "SONG_ID*SongDBean". The select-all menu
				        		// sends the same format, with several references joined by "|".
				        		bundle.putString("song", selectedSong.SONG_ID + "*" + SongDBean.class.getSimpleName());
				        		addListIntent.putExtras(bundle);
								getContext().startActivity(addListIntent);
				        		break;
				        	case 1 :
				        		Util.addCurrSonglist(selectedSong, getContext());
				        		break;
				        	case 2 :
				        		Intent intent = new Intent(getContext(), MusicShare.class);
				        		Bundle b = new Bundle();
								// MusicShare gets the target type, the song and album ids, and a
								// "singer-song" text.
								b.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
								b.putString("share_id", selectedSong.SONG_ID);
								b.putString("album_id", selectedSong.ALBUM_ID);
								b.putString("share_content", selectedSong.SINGER_NAME + "-" + selectedSong.SONG_NAME);
								intent.putExtras(b);
				        		getContext().startActivity(intent);
				        		break;
				        	default :
				        		break;
				        	}
				        }
				    }).setTitle(songName).show();
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.by_song_tool_random :
			// Makes the same call as entry 4 of the select-all menu.
			Util.playSongList(getContext(), mSongList, "song", true, null);
			break;
		case R.id.by_song_tool_selectall :
			
			new AlertDialog.Builder(((Activity) getContext()).getParent()).
					setTitle("功能選單").
					setAdapter(new SelectAllAdapter(getContext(), 2), new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	
		        	switch (which) {
		        	case 0 :
		        		// Entry 0 starts a download for every song in the list, including songs
		        		// whose files already exist.
		        		for (SongDBean song : mSongList) {
		        			song.download();
		        		}
		        		break;
		        	case 1 :
		        		StringBuilder idList = new StringBuilder();

		        		// A separator goes in only before entries after the first. For example,
		        		// ids A and B give "A*SongDBean|B*SongDBean", and an empty list gives "".
		        		for (int i = 0; i < mSongList.size(); i++) {
		        			if (idList.length() != 0) {
		        				idList.append("|");
		        			}
		        			idList.append(mSongList.get(i).SONG_ID).append("*").append(SongDBean.class.getSimpleName());
		        		}
		        		
		        		Intent addListIntent = new Intent(getContext(),Add2List.class);
		        		addListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		Bundle bundle = new Bundle();
		        		bundle.putString("song", idList.toString());
		        		addListIntent.putExtras(bundle);
						getContext().startActivity(addListIntent);
		        		break;
		        	case 2 :
		        		Util.addCurrSonglist(mSongList, getContext());
		        		break;
		        	case 3 :
		        		Util.playSongList(getContext(), mSongList, "song", false, null);
		        		break;
		        	case 4 :
		        		Util.playSongList(getContext(), mSongList, "song", true, null);
		        		break;
		        	default :
		        		break;
		        	}
		        }
		    }).show();
			break;
		default :
			break;
		}
	}
	
	/**
	 * Created when the view is built, so it runs on that thread's looper. Both the data messages
	 * and the download-event updates posted from genBody run here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// A message with no list is ignored and the current list stays on screen.
			if (msg.obj != null) {
				// The unchecked cast assumes DataManager delivers SongDBean elements.
				mSongList = (List<SongDBean>) msg.obj;
				mAdapter.setData(mSongList, true);
				mAdapter.notifyDataSetChanged();
			}	
		}
		
	};
	
	/**
	 * Row view bound to one song at creation. When the hosting view's callbacks are re-registered
	 * or unregistered, it re-attaches or detaches the download listener the adapter holds for that
	 * song's key, but only if such a callback exists.
	 */
	class BySongListViewItem extends CustomizedView {

		SongDBean mSong;
		public BySongListViewItem(Context context, SongDBean song) {
			super(context);
			mSong = song;
			initItem();
		}
		
		private void initItem() {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_song_list_body, this, true);
		}
		
		@Override
		public void ReregisterCallback() {
			super.ReregisterCallback();
			
			// The stored callback is re-registered under this song's download-event signature, the
			// same one genBody used.
			if (mAdapter.getAllCallbacks().containsKey(mSong.getKey())) {
				EventManager.getInstance().registerListener(
   					DownloadMediaEvent.getInstance(mSong).getSignature(), 
   					mAdapter.getCallback(mSong.getKey()));
   			}
		}
		
		@Override
		public void UnregisterCallback() {
			super.UnregisterCallback();
			
			if (mAdapter.getAllCallbacks().containsKey(mSong.getKey())) {
				EventManager.getInstance().unregisterListener(
						mAdapter.getCallback(mSong.getKey()));
			}
		}
	}
		
	
	class GenSongListItemView extends GenView {

		public GenSongListItemView() {
		}
		
		public class ViewHolder {
			RelativeLayout layout;
			ImageView albumPic;
			TextView albumName;
			TextView songName;
			TextView artistName;
			ViewFlipper statusFlipper;
			ProgressBar progress;
			TextView progressText;
			ImageView download;
			ImageView free;
		}
		
		private LayoutInflater inflater;
        private TextView mFooterView;

		@Override
		protected View genFooter(Context context) {
			// The footer view is built once and reused, and only its text is refreshed on each
			// call. Its height is scaled by screen density: at density 2.0 that is 60 px on a
			// phone or 230 px on a pad.
			if (mFooterView == null) {
	            mFooterView = new TextView(context);
	            
	            mFooterView.setGravity(Gravity.CENTER);
	            mFooterView.setTextColor(Color.WHITE);
	            if (HamiMusic.isPad()) {
	            	mFooterView.setTextSize(30);
	            	mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 115));
	            } else {
	            	mFooterView.setTextSize(12);
	            	mFooterView.setHeight((int) (HamiMusic.DISPLAY_METRICS.density * 30));
	            }
			}
			
			// The count is read at call time, so it reflects the list most recently set by the
			// handler.
			mFooterView.setText(mSongList.size() + " 首歌曲");
			return mFooterView;
			
		}

		@Override
		protected View genBody(Context context, View convertView, Object element, int position) {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			
			final ViewHolder holder;
			// A recycled view is reused only if its tag is this generator's ViewHolder. Otherwise
			// a new BySongListViewItem is built for the element.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				
				if (element instanceof SongDBean) {
					SongDBean song = (SongDBean) element;
					convertView = new BySongListViewItem(BySongView.this.getContext(), song);
				}				
				holder = new ViewHolder();
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.by_song_list_layout);
				holder.albumPic = (ImageView) convertView.findViewById(R.id.by_song_list_album_cover);
				holder.albumName = (TextView) convertView.findViewById(R.id.by_song_list_album_name);
				holder.artistName = (TextView) convertView.findViewById(R.id.by_song_list_singer_name);
				holder.songName = (TextView) convertView.findViewById(R.id.by_song_list_song_name);
				holder.statusFlipper = (ViewFlipper) convertView.findViewById(R.id.by_song_list_status_flipper);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.by_song_list_progress);
				holder.progressText = (TextView) convertView.findViewById(R.id.by_song_list_progress_text);
				holder.download = (ImageView) convertView.findViewById(R.id.by_song_list_download);
				holder.free = (ImageView) convertView.findViewById(R.id.by_song_list_free);
				
				convertView.setTag(holder);
			}
			// The last song row gets a different background. With 5 songs, positions 0 to 3 use
			// bg1 and position 4 uses bg2.
			if (position < mSongList.size() - 1){
				holder.layout.setBackgroundResource(R.drawable.list_45_bg1);
			} else {
				holder.layout.setBackgroundResource(R.drawable.list_45_bg2);
			}
			
			if (element instanceof SongDBean) {
				SongDBean song = (SongDBean)element;
				
				// The progress bar's tag holds the key of the song now bound to this row. The
				// event callbacks compare it with the event's key, so a recycled row is not
				// updated for a song it no longer shows.
				holder.progress.setTag(song.getKey());
				final ProgressBar finalProgress = holder.progress;
				final TextView finalProgressText = holder.progressText;
				final ViewFlipper finalStatusFlipper = holder.statusFlipper;
				
				// Any listener left from an earlier binding of this song is removed before a new
				// one is made. At 433 the adapter's map entry is overwritten, so the old callback
				// could not be found again.
				if (mAdapter.getAllCallbacks().containsKey(song.getKey())) {
	   				EventManager.getInstance().unregisterListener(
	   						mAdapter.getCallback(song.getKey()));
				}

				IEventCallback callback = new IEventCallback() {

					@Override
					public void result(final Event event, final Object result) {
						
						// Event callbacks are posted to the handler so that all widget changes run
						// on the handler's thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								DownloadMediaEvent ev = (DownloadMediaEvent) event;
								
								if (ev.getObject() == null || !(ev.getObject() instanceof MediaBaseDBean)) {
									return ;
								}
								
								String key = ((MediaBaseDBean) ev.getObject()).getKey();
								String curKey = (String) finalProgress.getTag();

								if (curKey.equals(key)) {
									// Once a download finishes, the flipper shows child 2 for a
									// free-gift song and child 1 otherwise. The flipper is hidden
									// entirely if the file now exists.
									if (song.FREE_GIFT.equals("1")) {
										finalStatusFlipper.setDisplayedChild(2);
									} else {
										finalStatusFlipper.setDisplayedChild(1);
									}
									if (song.isSongExists()) {
										finalStatusFlipper.setVisibility(View.GONE);
									}
								}
							}
							
						});
					}

					@Override
					public void progress(final Event event, final int progress, String tmpPath) {
						
						handler.post(new Runnable() {

							@Override
							public void run() {
								DownloadMediaEvent ev = (DownloadMediaEvent) event;
								
								if (ev.getObject() == null || !(ev.getObject() instanceof MediaBaseDBean)) {
									return ;
								}
								
								String key = ((MediaBaseDBean) ev.getObject()).getKey();
								String curKey = (String) finalProgress.getTag();
								
								// Updates appear only while the song's own progress is from 0 to
								// 99. The bar takes the event's value, while the text takes the
								// song's value.
								if (curKey.equals(key) && song.getProgress() >= 0 && song.getProgress() < 100) {
									finalStatusFlipper.setVisibility(View.VISIBLE);
									finalStatusFlipper.setDisplayedChild(0);
									finalProgress.setProgress(progress);
									finalProgressText.setText(song.getProgress() + "%");
								}
								
							}
						});
					}
				};
				mAdapter.setCallback(song.getKey(), callback);
				EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(song).getSignature(), callback);
				
				// This album bean is built only to supply a cover key and image source from the
				// song's album fields. Any exception while building it is swallowed.
				AlbumDBean album = null;
				
				try {
					album = new AlbumDBean(BySongView.this.getContext());
					album.ALBUM_ID = song.ALBUM_ID;
					album.ALBUM_NAME = song.ALBUM_NAME;
					album.ALBUM_COVER = song.ALBUM_COVER;
					album.ALBUM_COVER2 = song.ALBUM_COVER2;
				} catch (Exception e) {
				}
				
				holder.albumName.setText(song.ALBUM_NAME);
				holder.artistName.setText(song.SINGER_NAME);
				holder.songName.setText(song.SONG_NAME);
				holder.statusFlipper.setVisibility(View.VISIBLE);
				// The album key is tagged on the image view. Both load callbacks compare against
				// it, so a bitmap requested for an earlier binding of a recycled row is dropped.
				final String signature = album.getKey();
				final ImageView albumPicView = holder.albumPic;
				albumPicView.setTag(signature);
				// Pads request the pad-sized cover, and other devices request the small one.
				int type = HamiMusic.isPad() ? ResourceManager.TYPE_PAD : ResourceManager.TYPE_SMALL;
				ResourceManager.getInstance().asyncLoad(album, type, new IResourceCallback() {

					@Override
					public void onLoaded(Bitmap bitmap, IResourceBean bean) {
						if (((String)albumPicView.getTag()).equals(signature)) {
							if (bitmap != null) {
								albumPicView.setImageBitmap(bitmap);
							} 
						}
					}

					@Override
					public void onLoading(IResourceBean bean) {
						if (((String)albumPicView.getTag()).equals(signature)) {
							// The default cover is shown while the image loads. A later onLoaded
							// with a null bitmap leaves this placeholder in place.
							albumPicView.setImageResource(R.drawable.cover_65x65);
						}
					}
					
				});
				
				// The row's initial state uses the same rules as the event callbacks. For example,
				// a progress of 37 shows child 0 with the bar at 37 and the text "37%".
				if (song.getProgress() >= 0 && song.getProgress() < 100) {
					holder.statusFlipper.setDisplayedChild(0);
					holder.progress.setProgress(song.getProgress());
					holder.progressText.setText(song.getProgress() + "%");
				} else {
					
					if (song.FREE_GIFT.equals("1")) {
						holder.statusFlipper.setDisplayedChild(2);
					} else {
						holder.statusFlipper.setDisplayedChild(1);
					}
					
					if (song.isSongExists()) {
						// a DRM file without a key is deleted
						if (song.DRM.equals("0") || (song.KEY!= null && !song.KEY.equals(""))) {
							holder.statusFlipper.setVisibility(View.GONE);
						} else {
							song.getSongFile().delete();
						}
					}
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Builds the long-press menu rows for positions 0 to 2: add to list, add to now playing, and
	 * share. Any other position keeps whatever the reused view showed.
	 */
	class GenLongClickItemView extends GenView {
		
		private LayoutInflater inflater;
		
		public class ViewHolder {
			ImageView image;
			TextView text;
		}
		
		@Override
		protected View genBody(Context context, View convertView, Object element, int position) {
			
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			
			final ViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// Inflated with no parent, so the list supplies the layout params.
				convertView = inflater.inflate(R.layout.long_click, null);
				
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.long_click_image);
				holder.text = (TextView) convertView.findViewById(R.id.long_click_text);
				
				convertView.setTag(holder);
			}
			
			switch (position) {
			case 0 :
				holder.image.setImageResource(R.drawable.icon_add2list);
				holder.text.setText("加入清單");
				break;
			case 1 :
				holder.image.setImageResource(R.drawable.icon_add2current);
				holder.text.setText("加入現正播放");
				break;
			case 2 :
				holder.image.setImageResource(R.drawable.icon_share);
				holder.text.setText("分享");
				break;
			default :
				break;
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Receives lists from DataManager, possibly off the UI thread. Both a first load and a later
	 * change send the list in a what-0 message, and the handler replaces the displayed list with
	 * it.
	 */
	class SongCallback implements IDataCallback {

		@Override
		public void onComplete(List<?> list) {
			Message msg = handler.obtainMessage(0);
			msg.obj = list;
			handler.sendMessage(msg);
		}

		@Override
		public void onChanged(List<?> list) {
			Message msg = handler.obtainMessage(0);
			msg.obj = list;
			handler.sendMessage(msg);
		}
		
	}
}
