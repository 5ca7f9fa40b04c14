/*
 * Shows an action menu as a list of icon-and-label rows and carries out the play and favorite
 * actions behind it. refreshAdapter fills the static mEntries list with twelve menu arrays in the
 * order of the Type constants, records the chosen type and gives the adapter one placeholder row
 * per entry. RadioLongClickGenView then draws each row from mEntries.get(mType)[position]. play
 * passes a playlist to the shared MediaController, while addToFavorite and removeFromFavorite wrap
 * the song bean's own calls and turn its Boolean result into the caller's callback. The menus
 * differ by favorite state (add or remove row), purchase state (buy row or not) and, for the
 * _HAOKANG variants, an extra free-exchange row that shows RBTMaxDownloadSize.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

public class RadioLongClickListView extends ListView {
	/**
	 * Menus whose labels never change are built once per instance; the ones whose label includes
	 * RBTMaxDownloadSize are built in refreshAdapter instead.
	 */
	final Entry[] RCDETAIL_NOTFAVORITE_NOTBUY = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_buy, "購買"), 
		new Entry(R.drawable.icon_love, "加入最愛")
	};
		
	final Entry[] RCDETAIL_ISFAVORITE_NOTBUY = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_buy, "購買"), 
		new Entry(R.drawable.icon_delete, "移除最愛")
	};
	
	final Entry[] RCDETAIL_NOTFAVORITE_BOUGHT = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_love, "加入最愛")
	};
	
	final Entry[] RCDETAIL_ISFAVORITE_BOUGHT = {
		new Entry(R.drawable.icon_play, "播放"), 	
		new Entry(R.drawable.icon_delete, "移除最愛")
	};
	
	final Entry[] RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_buy, "購買"), 
		new Entry(R.drawable.icon_love, "加入最愛"),
	};
	
	final Entry[] RADIOALBUMDETAIL_NOTFAVORITE_BOUGHT = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_love, "加入最愛")
	};
	
	final Entry[] RADIOALBUMDETAIL_ISFAVORITE_NOTBUY = {
		new Entry(R.drawable.icon_play, "播放"), 
		new Entry(R.drawable.icon_buy, "購買"), 
		new Entry(R.drawable.icon_delete, "移除最愛")
	};
	
	final Entry[] RADIOALBUMDETAIL_ISFAVORITE_BOUGHT = {
		new Entry(R.drawable.icon_play, "播放"), 	
		new Entry(R.drawable.icon_delete, "移除最愛")
	};
	
	/**
	 * Row count of the selected menu, set by refreshAdapter.
	 */
	int items;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, and
	 * removeFromFavorite uses it to start playback on that thread from a data callback.
	 */
	Handler mHandler = new Handler();
	MediaController mMediaController = MediaController.getInstance();
	/**
	 * Index into mEntries of the menu being drawn; genBody reads it for every row.
	 */
	int mType = 0;
	/**
	 * Static, so all instances share it. The first constructor creates it as an empty list.
	 */
	static List<Entry[]> mEntries;
	/**
	 * Each value is the position at which refreshAdapter adds the matching array, e.g.
	 * RCDETAIL_NOTFAVORITE_BOUGHT = 2 is the third add; changing the order on either side changes
	 * which menu a type shows.
	 */
	public static final class Type {
		public static final int RCDETAIL_NOTFAVORITE_NOTBUY = 0;
		public static final int RCDETAIL_ISFAVORITE_NOTBUY = 1;
		public static final int RCDETAIL_NOTFAVORITE_BOUGHT = 2;
		public static final int RCDETAIL_ISFAVORITE_BOUGHT = 3;
		public static final int RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY = 4;
		public static final int RADIOALBUMDETAIL_NOTFAVORITE_BOUGHT = 5;
		public static final int RADIOALBUMDETAIL_ISFAVORITE_NOTBUY = 6;
		public static final int RADIOALBUMDETAIL_ISFAVORITE_BOUGHT = 7;
		public static final int RCDETAIL_NOTFAVORITE_NOTBUY_HAOKANG = 8;
		public static final int RCDETAIL_ISFAVORITE_NOTBUY_HAOKANG = 9;
		public static final int RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY_HAOKANG = 10;
		public static final int RADIOALBUMDETAIL_ISFAVORITE_NOTBUY_HAOKANG = 11;
	}
	
	class Entry {
		int resId = 0;
		String text = "";
		
		private Entry() {}
		
		public Entry(int resId, String text) {
			super();
			this.resId = resId;
			this.text = text;
		}
	}
	
	GeneralAdapter mAdapter = null;
	
	class RadioLongClickGenView extends GenView {
		LayoutInflater mInflater;
		class ViewHolder {
			ImageView icon = null;
			TextView text = null;
		} 
		
		@Override
		protected View genBody(Context context, View convertView, Object element,
				int position) {
			if(mInflater == null) {
				mInflater = LayoutInflater.from(context);
			}
			
			ViewHolder vh = null;
			// A recycled row that lacks a ViewHolder tag is inflated anew rather than reused.
			if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				convertView = mInflater.inflate(R.layout.radio_longclick_list_body, null);
				vh = new ViewHolder();
				vh.icon = (ImageView)convertView.findViewById(R.id.radio_longclick_list_body_image);
				vh.text = (TextView)convertView.findViewById(R.id.radio_longclick_list_body_text);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}

			// The element argument is ignored; position alone picks the entry, so the adapter data
			// only needs the right length.
			vh.icon.setImageResource(mEntries.get(mType)[position].resId);
			vh.text.setText(mEntries.get(mType)[position].text);
						
			return convertView;
		}
	}

	public RadioLongClickListView(Context context) {
		super(context);
		mAdapter = new GeneralAdapter(context, new RadioLongClickGenView());
		if(mEntries == null) {
			mEntries = new ArrayList<Entry[]>();
		}
	}
	
	/**
	 * Sets the playlist and then plays the item at index from it; if setPlaylist throws
	 * InvalidPlaylistException, playback is skipped and only the stack trace is printed.
	 */
	public void play(String instanceId, List<?> list, int index, IMediaCallback callback) {
		try {
			mMediaController.setPlaylist(instanceId, list);
			mMediaController.play(instanceId, index, callback);
		} catch (InvalidPlaylistException e) {
			e.printStackTrace();
		}
	}
	
	public void download() {
		
	}
	
	/**
	 * A false or non-Boolean result reaches callback as result(null, null), so a caller can detect
	 * failure by the null event; on success the original event and obj are forwarded.
	 */
	public void addToFavorite(RcSongDBean currRcSong, final IEventCallback callback, final String albumId, final IEventCallback addAlbumReportCallback) {
		currRcSong.addToFavorite(new IEventCallback() {
			@Override
			public void progress(Event event, int index, String percent) {}
			
			@Override
			public void result(Event event, Object obj) {
				boolean isAddToFavoriteSuccess = false;
				if(obj instanceof Boolean) {
					isAddToFavoriteSuccess = (Boolean)obj;
				}
				
				if(!isAddToFavoriteSuccess) {
					if(callback != null) {
						callback.result(null, null);
					}
				} else {
					if(callback != null) {
						callback.result(event, obj);
					}		
				}
			}
		}, albumId, addAlbumReportCallback);
	}
	
	/**
	 * When removal succeeds in the favorite channel and the rcsong instance has no current index
	 * (mCurrIndex below 0), the favorite list is fetched and, if it is an RcDBean, played on the
	 * Handler's thread before callback fires; in every other case callback gets the event and the
	 * Boolean outcome at once.
	 */
	public void removeFromFavorite(final boolean isInFavoriteChannel, RcSongDBean currRcSong, final boolean isRemoveNext, final boolean isRemoveLast, final IEventCallback callback) {
		currRcSong.removeFromFavorite(new IEventCallback() {
			@Override
			public void progress(Event event, int index, String percent) {}
			
			@Override
			public void result(Event event, Object obj) {
				boolean isRemoveFromFavoriteSuccess = false;
				if(obj instanceof Boolean) {
					isRemoveFromFavoriteSuccess = (Boolean)obj;
				}
				
				if(!isRemoveFromFavoriteSuccess) {
					callback.result(event, isRemoveFromFavoriteSuccess);
				} else {
					if(isInFavoriteChannel) {
						InstanceParameters instance = mMediaController.getInstanceParameters("rcsong");
						if(instance.mCurrIndex < 0) {
							final boolean success = isRemoveFromFavoriteSuccess;
							// Nothing is playing: start the favorite channel before reporting
							DataManager.getInstance().getMyFavoriteRc(new IDataGetCallback() {
								@Override
								public void getData(final Object obj1) {
									// If the favorite data is null or not an RcDBean, callback is
									// called without starting playback.
									if(obj1 != null & obj1 instanceof RcDBean) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												RadioPlayingView.getInstance(getContext()).play((RcDBean)obj1);
												callback.result(event, success);
											}
										});
									} else {
										callback.result(event, success);
									}
								}
							});

						} else {
							callback.result(event, isRemoveFromFavoriteSuccess);
						}
					} else {
						callback.result(event, isRemoveFromFavoriteSuccess);
					}
				}
			}
		}, null);
	}
	
	/**
	 * Empties the list shared by all instances, so no instance can draw a menu until
	 * refreshAdapter fills the list again.
	 */
	void clearListView() {
		if(!mEntries.isEmpty()) {
			mEntries.clear();
		}
	}
	
	/**
	 * Each call appends all twelve arrays to the shared list, and get(type) reads from its front,
	 * so the labels shown come from the first arrays added since the last clearListView; type must
	 * be 0 to 11, or get throws IndexOutOfBoundsException.
	 */
	void refreshAdapter(int type, String RBTMaxDownloadSize) {
		final Entry[] RCDETAIL_NOTFAVORITE_NOTBUY_HAOKANG = {
			new Entry(R.drawable.icon_play, "播放"),
			new Entry(R.drawable.icon_haokang, "免費兌換(" +  RBTMaxDownloadSize + ")"),
			new Entry(R.drawable.icon_buy, "購買"), 
			new Entry(R.drawable.icon_love, "加入最愛"),
		};
		
		final Entry[] RCDETAIL_ISFAVORITE_NOTBUY_HAOKANG = {
			new Entry(R.drawable.icon_play, "播放"),
			new Entry(R.drawable.icon_haokang, "免費兌換(" +  RBTMaxDownloadSize + ")"),
			new Entry(R.drawable.icon_buy, "購買"), 
			new Entry(R.drawable.icon_delete, "移除最愛")
		};
		
		final Entry[] RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY_HAOKANG = {
			new Entry(R.drawable.icon_play, "播放"),
			new Entry(R.drawable.icon_haokang, "免費兌換(" +  RBTMaxDownloadSize + ")"),
			new Entry(R.drawable.icon_buy, "購買"), 
			new Entry(R.drawable.icon_love, "加入最愛"),
		};
		
		final Entry[] RADIOALBUMDETAIL_ISFAVORITE_NOTBUY_HAOKANG = {
			new Entry(R.drawable.icon_play, "播放"),
			new Entry(R.drawable.icon_haokang, "免費兌換(" +  RBTMaxDownloadSize + ")"),
			new Entry(R.drawable.icon_buy, "購買"), 
			new Entry(R.drawable.icon_delete, "移除最愛")
		};
		
		mEntries.add(RCDETAIL_NOTFAVORITE_NOTBUY);
		mEntries.add(RCDETAIL_ISFAVORITE_NOTBUY);
		mEntries.add(RCDETAIL_NOTFAVORITE_BOUGHT);
		mEntries.add(RCDETAIL_ISFAVORITE_BOUGHT);
		mEntries.add(RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY);
		mEntries.add(RADIOALBUMDETAIL_NOTFAVORITE_BOUGHT);
		mEntries.add(RADIOALBUMDETAIL_ISFAVORITE_NOTBUY);
		mEntries.add(RADIOALBUMDETAIL_ISFAVORITE_BOUGHT);
		mEntries.add(RCDETAIL_NOTFAVORITE_NOTBUY_HAOKANG);
		mEntries.add(RCDETAIL_ISFAVORITE_NOTBUY_HAOKANG);
		mEntries.add(RADIOALBUMDETAIL_NOTFAVORITE_NOTBUY_HAOKANG);
		mEntries.add(RADIOALBUMDETAIL_ISFAVORITE_NOTBUY_HAOKANG);
		
		mType = type;
		List<Object> data = new ArrayList<Object>();
		// For example, type 8 selects the four-row menu of play, free exchange, buy and add
		// favorite, so four placeholder Objects are added.
		items = mEntries.get(type).length;
		
		for(int i = 0; i < items; i++) {
			data.add(new Object());
		}
		mAdapter.setData(data);
		// setAdapter runs again on each refresh, and notifyDataSetChanged makes the rows redraw
		// from the new mType.
		setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
}
