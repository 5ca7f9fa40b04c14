/*
 * Shows the albums as a list, where each row has the cover, album and singer names, the total song
 * count, and the number of owned songs whose file is missing; a footer shows the album count.
 * Album lists from DataManager go through the handler to the UI thread, which replaces mAlbumList
 * and refreshes the adapter. The full song list arrives through a separate listener and is kept in
 * mSongList under mSongListLock for the toolbar's random and select-all actions. Download results
 * only trigger a redraw. The constructor does not register listeners: ReregisterCallback adds them
 * and UnregisterCallback removes them, so calls should alternate.
 */
package com.weldevan.hamimusic.view;

import android.annotation.SuppressLint;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.adapter.SelectAllAdapter;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own toolbar clicks, for the random button and the select-all button.
 */
public class ByAlbumView extends CustomizedView implements View.OnClickListener {

    /**
     * Adapter for the album rows and the footer; it is bound to mAlbumList in init and rebound
     * each time the handler receives a new list.
     */
    GeneralAdapter mAdapter = new GeneralAdapter(getContext(), new GenAlbumListItemView());
    /**
     * Adapter for the rows of the long-press action dialog. Its row order must match the case
     * numbers in that dialog's click handler.
     */
    GeneralAdapter mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(), 5);

    ImageView mRandom;
    ImageView mSelectAll;
    ListView mList;
    /**
     * Replaced as a whole by the handler rather than edited in place, so the row, click and footer
     * code always read the current reference.
     */
    List<AlbumDBean> mAlbumList = new ArrayList<AlbumDBean>();
    /**
     * Every song known to DataManager, used only by the toolbar actions; written from listener
     * callbacks, so reads and writes go through mSongListLock.
     */
    private List<SongDBean> mSongList = new ArrayList<SongDBean>();
    private final Object mSongListLock = new Object();

    /**
     * Listener objects are kept in fields so the same instances can be registered and later
     * unregistered.
     */
    AlbumDataCallback mAlbumDataCallback = new AlbumDataCallback();
    DownloadCallback mDownloadCallback = new DownloadCallback();
    SongDataCallback mSongDataCallback = new SongDataCallback();
    public ByAlbumView(Context context) {
        super(context);
        init();
    }
    
    /**
     * Removes all three listeners so the view stops receiving data and refreshes while it is
     * inactive.
     */
    @Override
    public void UnregisterCallback() {
    	super.UnregisterCallback();
		EventManager.getInstance().unregisterListener(mDownloadCallback);
		DataManager.getInstance().unregisterSongListener(mSongDataCallback);
		DataManager.getInstance().unregisterAlbumListener(mAlbumDataCallback);
    }
    
    /**
     * Registers the download, song and album listeners; data delivered afterwards reaches the
     * handler or mSongList.
     */
    @Override
    public void ReregisterCallback() {
    	super.ReregisterCallback();
		// If the song bean cannot be built, medium stays null and is still passed on to build the
		// download event signature.
		SongDBean medium = null;
		try {
			medium = new SongDBean(getContext());
		} catch (Exception e) {
			// medium stays null if the bean cannot be created
		}
		EventManager.getInstance().registerListener(
			EventManager.getInstance().genDownloadMediaEventSignature(medium),
			mDownloadCallback);
		DataManager.getInstance().registerSongListener(mSongDataCallback);
		DataManager.getInstance().registerAlbumListener(mAlbumDataCallback);
    }

    /**
     * Inflates the layout, wires the toolbar and list, and installs the tap and long-press
     * handlers; called once, from the constructor.
     */
    @SuppressWarnings("deprecation")
	void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.by_album, this, true);
        mRandom = (ImageView) findViewById(R.id.by_album_tool_random);
        mSelectAll = (ImageView) findViewById(R.id.by_album_tool_selectall);
        mList = (ListView) findViewById(R.id.by_album_list);
        mRandom.setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
        mList.setAdapter(mAdapter);
        // Binds the initially empty list, so until the first album callback only the footer
        // appears, showing 0 albums.
        mAdapter.setData(mAlbumList, true);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(getContext(), AlbumDetail.class);
		        	Bundle bundle = new Bundle();
					// The position is used directly as an index into mAlbumList; a tap on the
					// footer goes past its end, and the exception is caught and printed, so
					// nothing opens.
					bundle.putString("album_id", mAlbumList.get(position).ALBUM_ID);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row holds no album; the press is consumed so no tap follows on it.
				if (position >= mAlbumList.size()) {
					return true;
				}
				// The album is captured before the asynchronous song lookup, so the dialog still
				// refers to it even if mAlbumList is replaced in the meantime.
				final AlbumDBean selectedAlbum = mAlbumList.get(position);
				DataManager.getInstance().getSongsByAlbumId(selectedAlbum.ALBUM_ID, new IDataGetCallback() {
					
					public void getData(Object data) {
						// Anything other than a list, including null, ends the press with no
						// dialog.
						if (data == null || !(data instanceof List<?>))
							return;
						
						final List<SongDBean> songs = (List<SongDBean>)data;
	            		final StringBuilder idList = new StringBuilder();
	            		// Builds a "|"-separated list of "SONG_ID*SongDBean" entries; with songs
	            		// 11 and 12 this gives "11*SongDBean|12*SongDBean". Songs the user does
	            		// not own are skipped unless the account is "trial", and only included
	            		// songs get the album and singer names copied in.
	            		for (SongDBean song : songs) {
	            			if (!song.isMyOwner() && !HamiMusic.getAccount(getContext()).equals("trial"))
	            				continue;
	            			
	            			song.ALBUM_NAME = selectedAlbum.ALBUM_NAME;
	            			song.SINGER_NAME = selectedAlbum.SINGER_NAME;
	            			// The separator goes in only before the second and later entries, so
	            			// the string has no leading or trailing "|".
	            			if (idList.length() != 0)
                        		idList.append("|");
                        	idList.append(song.SONG_ID).append("*").append(SongDBean.class.getSimpleName());
	            		}
	            		
	            		final String albumName = selectedAlbum.ALBUM_NAME;
	            		((Activity)ByAlbumView.this.getContext()).runOnUiThread(new Runnable() {
	    					public void run() {
	    						// The dialog is attached to the parent of the hosting activity,
	    						// which assumes the activity is nested inside another.
	    						new AlertDialog.Builder(((Activity)getContext()).getParent())
			                	.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {
			    	    			
			                        public void onClick(DialogInterface arg0, int arg1) {
			                        	// The case numbers follow the row order produced by
			                        	// GenLongClickItemView: add to list, add to now playing,
			                        	// sequential play, random play, share.
			                        	switch (arg1) {
			                            case 0: {
			                            	Intent intent = new Intent(getContext(), Add2List.class);
			            					Bundle bundle = new Bundle();
			            					bundle.putString("song", idList.toString());
			            					intent.putExtras(bundle);
			            					getContext().startActivity(intent);
				            				break;
			                            }
			            				case 1: {
			            					// Cases 1 to 3 use the whole fetched list, including
			            					// songs left out of idList by the ownership check.
			            					Util.addCurrSonglist(songs, getContext());
			            					break;
			            				}
			            				case 2: {
			            					Util.playSongList(getContext(), songs, "song", false, null);
			            					break;
			            				}
			            				case 3: {
			            					Util.playSongList(getContext(), songs, "song", true, null);
			            					break;
			            				}
			            				case 4: {
			            					Intent intent = new Intent(getContext(), MusicShare.class);
			            					Bundle bundle = new Bundle();
			            					// Sharing is keyed by the album id and uses
			            					// "singer-album" as its text.
			            					bundle.putInt("share_target", MusicShare.SHARE_TARGET_ALBUM);
			            					bundle.putString("share_id", selectedAlbum.ALBUM_ID);
			            					bundle.putString("album_id", selectedAlbum.ALBUM_ID);
			            					bundle.putString("share_content", selectedAlbum.SINGER_NAME + "-" + selectedAlbum.ALBUM_NAME);
			            					intent.putExtras(bundle);
			            					getContext().startActivity(intent);
			            					break;
			            				}
			                        	}
			                        }
			                    }).setTitle(albumName).show();
	    					}
	    				});
                	}
                });
				// Returning true consumes the long press.
				return true;

			}
		});
	}
    
    /**
     * Builds the five fixed rows of the long-press dialog, pairing an icon with a label by
     * position.
     */
    class GenLongClickItemView extends GenView{
        private LayoutInflater inflater;
        
        public class ViewHolder {
        	ImageView image;
        	TextView text;
        }
        
        @Override
        protected View genBody(Context context, View convertView, Object element, int position) {
        	// The inflater is created lazily from the first context passed in and then reused.
        	if (this.inflater == null)
        		this.inflater = LayoutInflater.from(context);
        	
        	ViewHolder viewHolder;
            // A recycled row is reused only when its tag is this ViewHolder type; otherwise a new
            // row is inflated and tagged.
            if((convertView != null) && convertView.getTag() instanceof ViewHolder)
            	viewHolder = (ViewHolder)convertView.getTag();
            else {
            	convertView = inflater.inflate(R.layout.long_click, null);
            	viewHolder = new ViewHolder();
            	viewHolder.image = (ImageView)convertView.findViewById(R.id.long_click_image);
            	viewHolder.text = (TextView)convertView.findViewById(R.id.long_click_text);
            	convertView.setTag(viewHolder);
            }
        	// Positions above 4 fall through every case and keep whatever icon and text the
        	// recycled row already had.
        	switch(position) {
        	case 0: {
        		viewHolder.image.setImageResource(R.drawable.icon_add2list);
        		viewHolder.text.setText("加入清單");
        		break;
        	}
        	case 1: {
        		viewHolder.image.setImageResource(R.drawable.icon_add2current);
        		viewHolder.text.setText("加入現正播放");
        		break;
        	}
        	case 2: {
        		viewHolder.image.setImageResource(R.drawable.icon_play);
        		viewHolder.text.setText("循序播放");
        		break;
        	}
        	case 3: {
        		viewHolder.image.setImageResource(R.drawable.icon_random);
        		viewHolder.text.setText("隨機播放");
        		break;
        	}
        	case 4: {
        		viewHolder.image.setImageResource(R.drawable.icon_share);
        		viewHolder.text.setText("分享");
        		break;
        	}
        	}
            return convertView;
        }
    }
    
    /**
     * Both toolbar buttons act on mSongList, the full song list, not on a single album.
     */
    @Override
    public void onClick(View v) {
        // The lock covers the random play and the building of the dialog. The dialog's item
        // handler runs later, after the lock has been released.
        synchronized (mSongListLock) {
            switch (v.getId()) {
                // Plays every known song in random mode; if no song list has arrived yet, the list
                // is empty.
                case R.id.by_album_tool_random:
                    Util.playSongList(getContext(), mSongList, "song", true, null);
                    break;
                case R.id.by_album_tool_selectall:
                    new AlertDialog.Builder(((Activity)getContext()).getParent())
                    .setTitle("功能選單")
                    .setAdapter(
                            new SelectAllAdapter(getContext(), 2),
                            new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Requests a download for every song in the list, whether or not its
							// file already exists.
							for (SongDBean song : mSongList)
								song.download();
							break;
						case 1: {
							final StringBuilder idList = new StringBuilder();
							// Uses the same "SONG_ID*SongDBean" and "|" format as the long-press
							// action, but with no ownership filter.
							for (int i = 0; i < mSongList.size(); i++){
								if(idList.length()!=0)
									idList.append("|");
								idList.append(mSongList.get(i).SONG_ID).append("*").append(SongDBean.class.getSimpleName());
							}
							Intent intent = new Intent(getContext(),Add2List.class);
							// FLAG_ACTIVITY_NEW_TASK is set here only; the long-press path starts
							// Add2List without it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putString("song",idList.toString());
							intent.putExtras(bundle);
							getContext().startActivity(intent);
							break;
						}
						case 2:
							Util.addCurrSonglist(mSongList,getContext());
							break;
						case 3:
							Util.playSongList(getContext(), mSongList, "song", false, null);
							break;
						case 4:
							Util.playSongList(getContext(), mSongList, "song", true, null);
							break;
						}
					}
				}).show();
			break;
		}
        }
    }
    
    /**
     * Runs on the thread that built this view, so swapping mAlbumList and notifying the adapter
     * happen on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Album callbacks send a list in obj. Download results send an empty message with a
    		// null obj, which keeps the current list and only redraws, refreshing the missing-file
    		// counts.
    		if (msg.obj != null) {
    			mAlbumList = (List<AlbumDBean>)msg.obj;
    			mAdapter.setData(mAlbumList, true);
    		}
    		mAdapter.notifyDataSetChanged();
    	}
    };
    
    /**
     * Builds the album rows and the count footer. Each row's cover and counts are filled for the
     * album at that position.
     */
    class GenAlbumListItemView extends GenView {
        private LayoutInflater inflater;
        public class ViewHolder {
            RelativeLayout layout;
            ImageView albumPic;
            TextView albumName;
            TextView artistName;
            TextView noFile;
            TextView total;
            RelativeLayout noFileLayout;
        }

        /**
         * The footer view is created once and reused; only its text is refreshed on each call.
         */
        private TextView mFooterView;
        @Override
		protected View genFooter(Context context){
			if(mFooterView==null){
				// These metrics are read into dm, but the height below uses
				// HamiMusic.DISPLAY_METRICS instead.
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER);
				mFooterView.setTextColor(Color.WHITE);
				// The text size is in sp, while the height is converted from dp using the app's
				// stored density: 162 dp on a pad and 30 dp otherwise. At a density of 2.0 the
				// phone footer is 60 px tall.
				if(HamiMusic.isPad()){
					mFooterView.setTextSize(30);
					mFooterView.setHeight((int)(162*HamiMusic.DISPLAY_METRICS.density));
				}else{
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int)(30*HamiMusic.DISPLAY_METRICS.density));
				}
			}
			// The label is the album count followed by a fixed suffix; with 7 albums it starts
			// with "7".
			mFooterView.setText(new StringBuilder(String.valueOf(mAlbumList.size())).append(" 張專輯").toString());
			return mFooterView;
		}
        @Override
        protected View genBody(Context context, View convertView, Object element, int position) {
            if (this.inflater == null)
                this.inflater = LayoutInflater.from(context);
            
            ViewHolder viewHolder;
            if((convertView != null) && convertView.getTag() instanceof ViewHolder)
                viewHolder = (ViewHolder)convertView.getTag();
            else {
                convertView = inflater.inflate(R.layout.by_album_list_body, null);
                viewHolder = new ViewHolder();
                viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.by_album_list_layout);
                viewHolder.albumPic = (ImageView)convertView.findViewById(R.id.by_album_list_body_cover);
                viewHolder.albumName = (TextView)convertView.findViewById(R.id.by_album_list_body_album_name);
                viewHolder.artistName = (TextView)convertView.findViewById(R.id.by_album_list_body_singer_name);
                viewHolder.noFileLayout = (RelativeLayout)convertView.findViewById(R.id.by_album_list_body_statistics_layout);
                viewHolder.noFile = (TextView)convertView.findViewById(R.id.by_album_list_body_nofile);
                viewHolder.total = (TextView)convertView.findViewById(R.id.by_album_list_body_total);
                convertView.setTag(viewHolder);
            }
            
            // Every row except the last album uses bg1, and the last album uses bg2; with 3
            // albums, positions 0 and 1 get bg1 and position 2 gets bg2.
            if(position < mAlbumList.size() - 1)
                viewHolder.layout.setBackgroundResource(R.drawable.list_64_bg1);
            else
                viewHolder.layout.setBackgroundResource(R.drawable.list_64_bg2);
            
            if(element instanceof AlbumDBean) {
            	final AlbumDBean album = (AlbumDBean)element;
                
            	// The album key is written into the tags of the reused child views, so late
            	// callbacks can tell whether a row now shows a different album.
            	final String signature = album.getKey();
            	final ImageView albumPicView = viewHolder.albumPic;
            	final TextView totalView = viewHolder.total;
            	final TextView noFileView = viewHolder.noFile;
            	final RelativeLayout noFileLayoutView = viewHolder.noFileLayout;
            	
            	albumPicView.setTag(signature);
            	totalView.setTag(signature);
            	noFileView.setTag(signature);
            	noFileLayoutView.setTag(signature);
            	
            	viewHolder.albumName.setText(album.ALBUM_NAME);
            	viewHolder.artistName.setText(album.SINGER_NAME);
            	
            	int type = HamiMusic.isPad() ? ResourceManager.TYPE_PAD : ResourceManager.TYPE_SMALL;
            	// The cover size depends on the device: pad or small.
            	ResourceManager.getInstance().asyncLoad(album, type, new IResourceCallback() {
            		public void onLoaded(Bitmap b, IResourceBean resource) {
            			// The bitmap is applied only if this image view still carries the same
            			// album key and the bitmap is not null, so a recycled row never shows
            			// another album's cover.
            			if (albumPicView.getTag().equals(signature) && b != null)
                        	albumPicView.setImageBitmap(b);
            		}
            		public void onLoading(IResourceBean resource) {
            			// While the cover is loading, a placeholder is shown, again only when the
            			// row still belongs to this album.
            			if (albumPicView.getTag().equals(signature))
                        	albumPicView.setImageResource(R.drawable.cover_65x65);
            		}
            	});
            	
            	// Loads the album's songs synchronously during row binding; this list gives both
            	// the total and the missing count.
            	List<SongDBean> songs = DataManager.getInstance().getSongsByAlbumIdSync(album.ALBUM_ID);
            	int noFile = 0;
            	// A song counts as missing only when the user owns it and its file does not exist.
            	// For example, 10 songs with 2 owned but absent give a total of 10 and a missing
            	// count of 2.
            	for (SongDBean song : songs)
            		if (!song.isSongExists() && song.isMyOwner())
            			noFile++;
            	noFileView.setText(noFile+"");
            	// INVISIBLE rather than GONE, so the row layout keeps its space when the count is
            	// 0.
            	if(noFile==0){
            		noFileLayoutView.setVisibility(View.INVISIBLE);
            	}else{
            		noFileLayoutView.setVisibility(View.VISIBLE);
            	}
            	totalView.setText(songs.size()+"");	
            }

            return convertView;
        }
    }
    
    /**
     * Album list deliveries, both initial and changed, are forwarded to the handler and treated
     * the same way.
     */
    class AlbumDataCallback implements IDataCallback {
        
        public void onComplete(List<?> list) {
            // The list travels in msg.obj; the handler casts it to a list of albums.
            Message msg = handler.obtainMessage();
            msg.obj = list;
            handler.sendMessage(msg);
        }
        
        
        public void onChanged(List<?> list) {
            Message msg = handler.obtainMessage();
            msg.obj = list;
            handler.sendMessage(msg);
        }
    }
    
	/**
	 * Only the final download result matters here; progress updates are ignored.
	 */
	class DownloadCallback implements IEventCallback {
		
		public void progress(Event event, int percentage, String message) {
		}
		
		
		public void result(Event event, Object result) {
			// The empty message has a null obj, so the handler keeps the album list and only
			// redraws the rows.
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Keeps mSongList current for the toolbar actions; both the initial and the changed delivery
	 * replace it.
	 */
	class SongDataCallback implements  IDataCallback{
		@Override
		public void onChanged(List<?> list) {
			// The assignment is made under the same lock that onClick holds while reading the
			// list.
			synchronized (mSongListLock) {
				mSongList = (List<SongDBean>)list;
			}
		}

		@Override
		public void onComplete(List<?> list) {
			synchronized (mSongListLock) {
				mSongList = (List<SongDBean>)list;
			}
		}
		
	}
}
