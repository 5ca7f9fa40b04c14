/*
 * Shows the user's albums that have booklets as a list and reacts to row taps by starting a
 * booklet download or opening the booklet reader. When the DataManager album listener reports
 * completion or a change, the digital album list is fetched again and posted to the handler, which
 * swaps the list, refreshes the adapter and toggles the empty-state layout. Each row registers a
 * download-event listener keyed by the album key and replaces any earlier listener for that key.
 * Async updates reach a row only while that row's tag still holds the same key, because rows are
 * recycled. Registration with DataManager happens in ReregisterCallback and is removed in
 * UnregisterCallback.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.event.DownloadBookletEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ByDigitalAlbumView extends CustomizedView{
	/**
	 * Starts empty so the adapter and onDataSetChanged have a list before any data arrives; the
	 * handler replaces it wholesale rather than editing it.
	 */
	private List<AlbumDBean> mAlbumList = new ArrayList<AlbumDBean>();
	private ListView mList;
	private GeneralAdapter mAdapter;
	/**
	 * One event callback per album key, so rebinding a row for the same album can unregister the
	 * previous listener before registering a new one.
	 */
	private Map<String,IEventCallback> mCallbacks = new HashMap<String,IEventCallback>();
	DigitalAlbumCallback mDigitalAlbumCallback = new DigitalAlbumCallback();
	/**
	 * Built with no Looper argument, so it runs on the thread that created the view; data
	 * callbacks post here so the list swap and adapter refresh happen on that thread whatever
	 * thread DataManager answers on.
	 */
	private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null payload keeps the current list; a non-null one is cast to a list of
            // AlbumDBean.
            if(msg.obj!=null){
				mAlbumList = (List<AlbumDBean>)msg.obj;
				mAdapter.setData(mAlbumList, true);
				mAdapter.notifyDataSetChanged();
				// Called after the adapter refresh so the empty-state choice uses the new list.
				onDataSetChanged();
            }
        }
	};
	
	public ByDigitalAlbumView(Context context) {
		super(context);
		init();
	}

	@Override
	public void UnregisterCallback() {
		super.UnregisterCallback();
		// Detaches the album listener so no more list refreshes are posted while this view is
		// inactive.
		DataManager.getInstance().unregisterAlbumListener(mDigitalAlbumCallback);
	}

	@Override
	public void ReregisterCallback() {
		super.ReregisterCallback();
		// Reattaches the same callback object that UnregisterCallback removed.
		DataManager.getInstance().registerAlbumListener(mDigitalAlbumCallback);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.by_digitalalbum, this, true);
		// The adapter builds both rows and the footer through GenDigitalAlbumListItemView.
		mAdapter = new GeneralAdapter(this.getContext(),new GenDigitalAlbumListItemView());
		mAdapter.setData(mAlbumList, true);
		mList = (ListView)findViewById(R.id.by_albumdigital_list);
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the album list are ignored; with 3 albums only positions 0 to
				// 2 act.
				if(position<mAlbumList.size()) {
					AlbumDBean album = (AlbumDBean) mAdapter.getItem(position);
					if(album == null)return;
					// Ignore clicks while the booklet is still downloading
					if(album.getProgress()>=0 && album.getProgress()<100)return;
					
					// No booklet yet: start its download with no callback; progress then reaches
					// the row through the registered download events.
					if(!album.isBookletExists()) {
						album.downloadBooklet(null);
					} else {
						Intent intent = new Intent(getContext(),BookletMain.class);
						Bundle bundle = new Bundle();
						// The reader gets the booklet's parent directory with a trailing slash
						// plus the album id.
						bundle.putString("file_root",album.getBookletFile().getParent() + "/");
						bundle.putString("booklet_id", album.ALBUM_ID);
						intent.putExtras(bundle);
						getContext().startActivity(intent);
						// After the reader is started, playback is paused only if one of these
						// three media kinds is playing.
						if(MediaController.getInstance().isPlaying("song")
							|| MediaController.getInstance().isPlaying("rcsong")
							|| MediaController.getInstance().isPlaying("rbt"))
						MediaController.getInstance().pause();
					}
				}
			}
		});
	}
	
	/**
	 * Completion and change are answered the same way: the digital album list is fetched again and
	 * passed to the handler, ignoring the list given in the argument.
	 */
	class DigitalAlbumCallback implements IDataCallback {
		@Override
		public void onComplete(List<? extends Object> data) {
			DataManager.getInstance().getDigitalAlbum(new IDataGetCallback() {
				@Override
				public void getData(Object data) {
					Message msg = handler.obtainMessage();
	            	msg.obj = data;
	            	handler.sendMessage(msg);
				}
			});
		}

		@Override
		public void onChanged(List<? extends Object> data) {
			DataManager.getInstance().getDigitalAlbum(new IDataGetCallback() {
				@Override
				public void getData(Object data) {
					Message msg = handler.obtainMessage();
	            	msg.obj = data;
	            	handler.sendMessage(msg);
				}
			});
		
		}
	}
	
	private void onDataSetChanged() {
		// A null or empty list shows the placeholder layout and hides the list; otherwise the
		// reverse.
		if(mAlbumList!=null && mAlbumList.size()>0) {
			findViewById(R.id.no_digitalalbum_layout).setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_digitalalbum_layout).setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds each album row and the count footer for the adapter.
	 */
	class GenDigitalAlbumListItemView extends GenView {
		private LayoutInflater inflater;
		private TextView mFooterView;

		@Override
		protected View genBody(Context context, View convertView, Object obj,int position) {
			if(inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			
			ViewHolder holder = null;
			// A new row is made when there is no recycled view or its tag is not a ViewHolder; the
			// holder caches its child views for later reuse.
			if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				if(obj instanceof AlbumDBean) {
					AlbumDBean album = (AlbumDBean)obj;
					convertView = new ByDigitalAlbumListViewItem(getContext(),album);
				}
				
				holder = new ViewHolder();
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.by_digitalalbum_list_layout);
				holder.albumPic = (ImageView)convertView.findViewById(R.id.by_digitalalbum_list_album_cover);
				holder.albumName = (TextView)convertView.findViewById(R.id.by_digitalalbum_list_album_name);
				holder.artistName = (TextView)convertView.findViewById(R.id.by_digitalalbum_list_singer_name);
				holder.statusFlipper = (ViewFlipper)convertView.findViewById(R.id.by_digitalalbum_list_status_flipper);
				holder.progress = (ProgressBar)convertView.findViewById(R.id.by_digitalalbum_list_progress);
				holder.progressText = (TextView)convertView.findViewById(R.id.by_digitalalbum_list_progress_text);
				holder.download = (ImageView)convertView.findViewById(R.id.by_digitalalbum_list_download);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// First row gets bg0, last bg2, others bg1; with one album, position 0 wins and gets
			// bg0. On a pad the last row's background is scaled to 170 by 170 pixels.
			if(position == 0) {
				holder.layout.setBackgroundResource(R.drawable.list_64_bg0);
			} else if(position == mAlbumList.size() - 1) {
				if(HamiMusic.isPad()){
					Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_64_bg2);
					Bitmap scaledBitmapCover = Bitmap.createScaledBitmap(mBitmap, 170, 170, true);
					BitmapDrawable bdCover = new BitmapDrawable(scaledBitmapCover);
					holder.layout.setBackgroundDrawable(bdCover);
				} else {
					holder.layout.setBackgroundResource(R.drawable.list_64_bg2);
				}
			} else {
				holder.layout.setBackgroundResource(R.drawable.list_64_bg1);
			}
			
			if(obj instanceof AlbumDBean) {
				final AlbumDBean album = (AlbumDBean)obj;
				// The album key is set as the tag of the cover and the progress bar; async
				// callbacks compare it with their own key and drop results once the recycled row
				// shows another album.
				final String signature = album.getKey();
				if(convertView instanceof ByDigitalAlbumListViewItem) {
					((ByDigitalAlbumListViewItem)convertView).mAlbum = album;
				}
				final ImageView albumPicView = holder.albumPic;
				final ViewFlipper finalStatusFlipper = holder.statusFlipper;
				final ProgressBar finalProgress = holder.progress;
				final TextView finalProgressText = holder.progressText;
				
				albumPicView.setTag(signature);
				holder.albumName.setText(album.ALBUM_NAME);
				holder.artistName.setText(album.SINGER_NAME);
				holder.progress.setTag(album.getKey());
				// Removes the listener from an earlier bind of this album so only the newest one
				// stays registered.
				if(mCallbacks.containsKey(album.getKey())) {
					EventManager.getInstance().unregisterListener(mCallbacks.get(album.getKey()));
				}
				IEventCallback callback = new IEventCallback() {
					@Override
					public void result(final Event event, Object data) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								DownloadBookletEvent evt = (DownloadBookletEvent)event;
								if(evt.getObject() != null && (evt.getObject() instanceof AlbumDBean)) {
									String key = ((AlbumDBean)evt.getObject()).getKey();
									if(((String)finalProgress.getTag()).equals(key)) {
										finalStatusFlipper.setVisibility(View.GONE);
									}
								}
							}
						});
					}
					@Override
					public void progress(final Event event, int percent, String data) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								DownloadBookletEvent evt = (DownloadBookletEvent)event;
								if(evt.getObject() != null && (evt.getObject() instanceof AlbumDBean)) {
									String key = ((AlbumDBean)evt.getObject()).getKey();
									if(((String)finalProgress.getTag()).equals(key)) {
										if(album.getProgress()>=0 && album.getProgress()<100) {
											finalStatusFlipper.setVisibility(View.VISIBLE);
											finalStatusFlipper.setDisplayedChild(1);
											finalProgress.setProgress(album.getProgress());
											finalProgressText.setText(album.getProgress()+"%");
										}
									}
								}
							}
						});
					}
				};

				// Also kept in the adapter so ByDigitalAlbumListViewItem.ReregisterCallback can
				// register it again.
				mAdapter.setCallback(album.getKey(), callback);
				mCallbacks.put(album.getKey(), callback);
				EventManager.getInstance().registerListener(DownloadBookletEvent.getInstance(album).getSignature(),callback);
				
				int type;
				if(HamiMusic.isPad()){
					type = ResourceManager.TYPE_PAD;
				}else{
					type = ResourceManager.TYPE_SMALL;
				}
				
				// onLoading shows the placeholder cover; onLoaded sets the bitmap only if it is
				// non-null and the row still shows this album.
				ResourceManager.getInstance().asyncLoad(album, type, new IResourceCallback() {
					@Override
					public void onLoaded(Bitmap bitmap, IResourceBean resource) {
						if(albumPicView.getTag().equals(signature) && bitmap!=null) {
							albumPicView.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onLoading(IResourceBean resource) {
						if(albumPicView.getTag().equals(signature)) {
							albumPicView.setImageResource(R.drawable.cover_65x65);
						}
					}
				});
				
				// Progress 0 to 100 shows the progress page, for example 40 gives a 40 percent bar
				// and "40%". Otherwise an existing booklet hides the flipper, and no booklet shows
				// page 0.
				if(album.getProgress()>=0 && album.getProgress()<=100) {
					holder.statusFlipper.setVisibility(View.VISIBLE);
					holder.statusFlipper.setDisplayedChild(1);
					holder.progress.setProgress(album.getProgress());
					holder.progressText.setText(album.getProgress()+"%");
				} else if(album.isBookletExists()) {
					holder.statusFlipper.setVisibility(View.GONE);
				} else {
					holder.statusFlipper.setVisibility(View.VISIBLE);
					holder.statusFlipper.setDisplayedChild(0);
				}
			}
			return convertView;
		}

		@Override
		protected View genFooter(Context context) {
			// The footer is created once and reused; only its count text changes on each call.
			if(mFooterView == null) {
				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				mFooterView.setTextColor(Color.WHITE);
				if(HamiMusic.isPad()){
					mFooterView.setTextSize(35);
					mFooterView.setHeight(162);
				} else{
					// The text size is in scaled units already; the height scales with density:
					// at density 1.5 it is 45 pixels.
					mFooterView.setTextSize(12);
					// The text size is in scaled units already; the height scales with density: at
					// density 1.5 it is 45 pixels.
					mFooterView.setHeight((int)(30 * HamiMusic.DISPLAY_METRICS.density));
				}
			}
			// Reads the current list size, so the count follows each handler update, for example
			// "5 張影音專輯" for 5 albums.
			mFooterView.setText(mAlbumList.size()+" 張影音專輯");
			return mFooterView;
		}
	}
	
	/**
	 * Row view that keeps its album so it can detach and reattach that album's download listener.
	 */
	class ByDigitalAlbumListViewItem extends CustomizedView {
		AlbumDBean mAlbum;
		
		public ByDigitalAlbumListViewItem(Context context, AlbumDBean album) {
			super(context);
			mAlbum = album;
			initItem();
		}

		private void initItem() {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_digitalalbum_list_body, this, true);
		}

		@Override
		public void UnregisterCallback() {
			super.UnregisterCallback();
			// Looks up the listener through mCallbacks, which holds the latest callback for this
			// key.
			if(mCallbacks.containsKey(mAlbum.getKey())) {
				EventManager.getInstance().unregisterListener(mCallbacks.get(mAlbum.getKey()));
			}
		}

		@Override
		public void ReregisterCallback() {
			super.ReregisterCallback();
			// Registers again the callback kept in the adapter, under the event signature for this
			// album.
			if(mAdapter.getAllCallbacks().containsKey(mAlbum.getKey())) {
				EventManager.getInstance().registerListener(DownloadBookletEvent.getInstance(mAlbum).getSignature(), mAdapter.getCallback(mAlbum.getKey()));
			}
		}
	}
	
	/**
	 * Child views of one row, found once when the row is created.
	 */
	public class ViewHolder {
		RelativeLayout layout;
	    TextView albumName;
	    ImageView albumPic;
	    TextView artistName;
	    ViewFlipper statusFlipper;
	    ProgressBar progress;
	    TextView progressText;
	    ImageView download;
	}
}
