/*
 * Shows external storage as a list of folders and songs, with a search row at position 0 and a
 * song-count footer. Tapping a row plays a song, opens a folder, or starts a rescan, and a long
 * press offers a menu. Data arrives through SdcardSongCallback into applyData, which finds the
 * external storage node, sorts its children and posts that node to mNotifyAdapterHandler. That
 * handler feeds the adapter on the main thread. A rescan runs searchThreadRunnable on
 * searchThread, which trades progress messages with mChangeProgressTextHandler through wait/notify
 * on the thread object, then adds songs through DataManager.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.playlist.Sdcard;
import com.weldevan.hamimusic.bean.NodeBean;
import com.weldevan.hamimusic.bean.NodeBeanComparator;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BySDCardView extends CustomizedView {
	public static final String GROUP_SDCARD = "GROUP_SDCARD";

	/**
	 * Field initializers run after super(context), so getContext() already returns the context
	 * passed to the constructor here.
	 */
	private GeneralAdapter mAdapter = new GeneralAdapter(getContext(),new GenSDCardView());
	private GeneralAdapter mLongClickAdapter;
	private ListView mList;
	private TextView mFootText;
	/**
	 * Written both by the scan thread (reset and incremented in onRead) and by the main-thread
	 * handler that sums folder counts, and read by genFooter.
	 */
	private int mSongsCount;
	
	/**
	 * Holds only the song rows, in adapter order, and is handed to MediaController as the "song"
	 * playlist.
	 */
	private List<SdcardSongDBean> mSdcardSongList = new ArrayList<SdcardSongDBean>();
	/**
	 * Maps a song's FULLPATH to its index in mSdcardSongList, which counts songs only and not list
	 * rows.
	 */
	private Map<String, Integer> mSdcardSongMap = new HashMap<String, Integer>();

	SdcardSongCallback mSdcardSongCallback = new SdcardSongCallback();
	/**
	 * Cleared by the progress dialog's cancel listener; the scan loops check it once per root
	 * entry and break when it is false.
	 */
	boolean isRunning = true;
	View mSearchDialogView = null;
	SearchDialogViewHolder mSearchDialogHolder = null;
	AlertDialog mAlertDialog;

	
	/**
	 * Stops DataManager from delivering SD card song updates to this view.
	 */
	@Override
	public void UnregisterCallback() {
		super.UnregisterCallback();
		DataManager.getInstance().unregisterSdcardSongListener(mSdcardSongCallback);
	}
	@Override
	public void ReregisterCallback() {
		super.ReregisterCallback();
		DataManager.getInstance().registerSdcardSongListener(mSdcardSongCallback);
	}
	
	public BySDCardView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sdcard, this,true);
		
		mList = (ListView) this.findViewById(R.id.sdcard_list);
		mList.setAdapter(mAdapter);
		mFootText = new TextView(getContext());
		mFootText.setGravity(Gravity.CENTER_HORIZONTAL);
		// The footer is added as not selectable, so tapping it raises no item click.
		mList.addFooterView(mFootText, null, false);
		if(HamiMusic.isPad())
			mFootText.setTextSize(30);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder node that genBody draws as the search row, so
				// tapping it starts a rescan.
				if(position != 0){
					NodeBean node = (NodeBean) mAdapter.getItem(position);
					if(node.parent instanceof SdcardSongDBean){//点击的是歌曲
						File file = new File(((SdcardSongDBean)node.parent).FULLPATH);
						if(file.exists()){
							try{
								// The playlist is rebuilt from the current adapter data before the
								// index lookup, because getSdcardSongList is what refreshes
								// mSdcardSongMap.
								MediaController.getInstance().setPlaylist("song", getSdcardSongList());
								int index = getSdcardSongPosition(((SdcardSongDBean)node.parent).FULLPATH);
								// A negative index means the path was not found in the map, and
								// then nothing is played.
								if(index >= 0)
									MediaController.getInstance().play("song", index,null);
							}catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						}else{
							Toast.makeText(getContext(), "歌曲不存在", Toast.LENGTH_SHORT).show();
						}
					}else{
						// Any non-song node is treated as a folder. A folder opens in the Sdcard
						// activity only when listFiles returns at least one entry, so null
						// (unreadable) and empty folders do nothing.
						File dir = (File)node.parent;
						File[] dirFiles = dir.listFiles();
						if(dirFiles != null && dirFiles.length > 0){
							Intent intent = new Intent(getContext(),Sdcard.class);
							Bundle bundle = new Bundle();
							bundle.putString("root", dir.getAbsolutePath());
							intent.putExtras(bundle);
							getContext().startActivity(intent);
						}
					}
				}
				else{
					refreshSdcardList();
				}
			}
		});
		
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the search row, which has no menu, so the event is left
				// unconsumed.
				if(position > 0){
					// Built as FULLPATH*SdcardSongDBean entries joined by "|", e.g.
					// "/sd/a.mp3*SdcardSongDBean|/sd/b.mp3*SdcardSongDBean", and passed to
					// Add2List under the "song" key.
					final StringBuilder idList = new StringBuilder();
					String songName = "";
					Object object = parent.getItemAtPosition(position);
					// A song gets an adapter built with 2, while a folder replaces it below with
					// one built with 4. GenLongClickItemView draws positions 0 to 3.
					mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(),2);					
					if(object instanceof NodeBean){
						final NodeBean node = (NodeBean)object;
						if(node.parent instanceof SdcardSongDBean){						
							songName = ((SdcardSongDBean) node.parent).SONG_NAME;
							idList.append(((SdcardSongDBean) node.parent).FULLPATH).append("*").append(SdcardSongDBean.class.getSimpleName());
						}else if(node.parent instanceof File){
							songName = ((File) node.parent).getName();
							List<SdcardSongDBean> sdcardSongs = node.getSdcardSongList();							
							for(SdcardSongDBean sdcardSong : sdcardSongs){
								if(idList.length() != 0)
									idList.append("|");
								idList.append(sdcardSong.FULLPATH).append("*").append(SdcardSongDBean.class.getSimpleName());
							}
							mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(),4);
						}
						// The dialog is built on the parent of the hosting Activity, so the view's
						// Context must be an Activity for this cast to work.
						new AlertDialog.Builder(((Activity)getContext()).getParent())
						.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case 0:
										Intent addListIntent = new Intent(getContext(),Add2List.class); 
										Bundle bundle = new Bundle();
										bundle.putString("song", idList.toString());
										addListIntent.putExtras(bundle);
										getContext().startActivity(addListIntent);	
										break;
									case 1:
										if(node.parent instanceof SdcardSongDBean){
											Util.addCurrSonglist((SdcardSongDBean)node.parent, getContext());
										}
										else if(node.parent instanceof File){
											Util.addCurrSonglist(node.getSdcardSongList(), getContext());
										}
										break;
									// Cases 2 and 3 ignore the pressed row: both fetch the whole
									// SD card song list from DataManager and differ only in the
									// boolean passed to Util.playSongList, false for case 2 and
									// true for case 3.
									case 2:
										DataManager.getInstance().getSdcardSongList(new IDataGetCallback() {
											@Override
											public void getData(Object obj) {
												if(obj != null){
													if (obj instanceof List<?>) {
														@SuppressWarnings("unchecked")
														List<SdcardSongDBean> sdcardList = (List<SdcardSongDBean>)obj;
														Util.playSongList(getContext(), sdcardList, "song",false,null);
													}
												}	
											}
										});
										break;
									case 3:
										DataManager.getInstance().getSdcardSongList(new IDataGetCallback() {
											@Override
											public void getData(Object obj) {
												if(obj != null){
													if (obj instanceof List<?>) {
														@SuppressWarnings("unchecked")
														List<SdcardSongDBean> sdcardList = (List<SdcardSongDBean>)obj;
														Util.playSongList(getContext(), sdcardList, "song",true,null);
													}
												}	
											}
										});
										break;
								}
							}
						}).setTitle(songName).show();
						return true;
					}
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Returns the song index recorded by the last getSdcardSongList call, or -1 if the path is
	 * absent.
	 */
	private int getSdcardSongPosition(String fullpath){
		synchronized(mSdcardSongMap){
			if(mSdcardSongMap.containsKey(fullpath))
				return mSdcardSongMap.get(fullpath);
			return -1;
		}
	}
	
	/**
	 * Locks the list, the map and the adapter in that order, then rebuilds the list from song
	 * nodes only. For adapter data [placeholder, folderA, song1, song2], song1 maps to 0 and song2
	 * to 1.
	 */
	private List<SdcardSongDBean> getSdcardSongList(){
		synchronized(mSdcardSongList){
			synchronized(mSdcardSongMap){
				synchronized(mAdapter){
					List<NodeBean> list = (List<NodeBean>) mAdapter.getData();
					mSdcardSongList.clear();
					int index = 0;
					for(int i = 0 ; i<list.size() ; i++){
						NodeBean node = list.get(i);
						if(node.parent instanceof SdcardSongDBean){
							SdcardSongDBean sdcard = (SdcardSongDBean)node.parent;
							mSdcardSongList.add(sdcard);
							mSdcardSongMap.put(sdcard.FULLPATH, index);
							index++;
						}
					}
					return mSdcardSongList;
				}
			}
		}
	}

	/**
	 * Both completion and change deliveries go through applyData, and the list is assumed to hold
	 * NodeBean items whose first element is the tree root.
	 */
	class SdcardSongCallback implements IDataCallback{
		@Override
		public void onComplete(List<?> list) {
			applyData((List<NodeBean>) list);
		}

		@Override
		public void onChanged(List<?> list) {
			applyData((List<NodeBean>) list);
		}		
	}
	
	class GenSDCardView extends GenView {
		private LayoutInflater inflater;
		@Override
		protected View genBody(Context context,View convertView, Object element, int position) {
			// The inflater is created lazily on first use and then reused for every row.
			if (inflater == null)
				inflater = LayoutInflater.from(getContext());			
				NodeBean node = (NodeBean)element;
				// Rows after the first are folder or song cards. Position 0 is always the search
				// row.
				if(position > 0){
					CardRowHolder cardHolder = null;
					// A recycled view is reused only if its tag is a CardRowHolder, so a
					// search-row view is never rebound as a card.
					if (convertView != null && convertView.getTag() instanceof CardRowHolder) {
						cardHolder = (CardRowHolder) convertView.getTag();
					} else {
						convertView = inflater.inflate(R.layout.playlist_sdcard_list_body_child, null);
						cardHolder = new CardRowHolder();
						cardHolder.layout = (RelativeLayout)convertView.findViewById(R.id.playlist_list_body_child_layout);
						cardHolder.folder = (ImageView)convertView.findViewById(R.id.playlist_list_body_child_foldericon);
						cardHolder.name = (TextView)convertView.findViewById(R.id.playlist_list_body_child_name);
						cardHolder.desc1 = (TextView)convertView.findViewById(R.id.playlist_list_body_child_desc1);
						cardHolder.desc2 = (TextView)convertView.findViewById(R.id.playlist_list_body_child_desc2);
						cardHolder.flipper = (ViewFlipper)convertView.findViewById(R.id.playlist_list_body_child_flipper);
						cardHolder.count 	= (TextView)convertView.findViewById(R.id.playlist_list_body_child_total);
						cardHolder.time	= (TextView)convertView.findViewById(R.id.playlist_list_body_child_time);
						
						convertView.setTag(cardHolder);
					}	

					// The last row gets a different background and, on phones, a 69dp height
					// instead of 75dp. At a density of 1.5 that gives 103 px (103.5 truncated)
					// against 112 px.
					if(mAdapter.getCount() - 1 == position){		//最後一個要用新的底圖
						cardHolder.layout.setBackgroundResource(R.drawable.list_64_bg2);
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(
								AbsListView.LayoutParams.FILL_PARENT,
								AbsListView.LayoutParams.FILL_PARENT);
						if (!HamiMusic.isPad())
							param.height = (int) (69 * HamiMusic.DISPLAY_METRICS.density);
						cardHolder.layout.setLayoutParams(param);
					}else{
						cardHolder.layout.setBackgroundResource(R.drawable.list_64_bg1);
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(
								AbsListView.LayoutParams.FILL_PARENT,
								AbsListView.LayoutParams.FILL_PARENT);
						if (!HamiMusic.isPad())
							param.height = (int) (75 * HamiMusic.DISPLAY_METRICS.density);
						cardHolder.layout.setLayoutParams(param);
					}					
					// Recycled rows keep their previous state, so the optional parts are hidden
					// and cleared before each bind.
					cardHolder.desc2.setVisibility(View.GONE);
					cardHolder.folder.setVisibility(View.GONE);
					cardHolder.desc1.setText("");
					cardHolder.desc2.setText("");
					
					// A folder shows flipper child 0 with its song count and absolute path. A song
					// shows child 1 with singer-album text and track time.
					if(node.parent instanceof File){					
						File dir = (File)node.parent;
						cardHolder.flipper.setDisplayedChild(0);
						cardHolder.folder.setVisibility(View.VISIBLE);
						cardHolder.count.setText(node.getCount()+"");
						cardHolder.name.setText(dir.getName());
						cardHolder.desc1.setText(dir.getAbsolutePath());
					}else{
						SdcardSongDBean sdcardSong = (SdcardSongDBean)node.parent;
						cardHolder.flipper.setDisplayedChild(1);
						cardHolder.desc2.setVisibility(View.VISIBLE);
						cardHolder.name.setText(sdcardSong.SONG_NAME);
						cardHolder.desc1.setText(sdcardSong.SINGER_NAME+"-"+sdcardSong.ALBUM_NAME);
						cardHolder.time.setText(sdcardSong.TRACK_TIME);					
					}
				}
				else{
					SearchRowHolder searchHolder = null;
					if (convertView != null && convertView.getTag() instanceof SearchRowHolder) {
						searchHolder = (SearchRowHolder) convertView.getTag();
					} else {
						convertView = inflater.inflate(R.layout.playlist_sdcard_list_body_child_1, null);
						searchHolder = new SearchRowHolder();
						searchHolder.search = (ImageView)convertView.findViewById(R.id.playlist_sdcard_list_body_child_1_search);
						convertView.setTag(searchHolder);
						convertView.setBackgroundResource(R.drawable.list_54_bg3);
					}
				}
			return convertView;
		}

		@Override
		protected View genFooter(Context context) {
			// The footer text uses mSongsCount as it stands when the adapter asks for the footer.
			mFootText.setText(mSongsCount+" 首歌曲");
			return mFootText;
		}
	}
	
	class CardRowHolder{
		RelativeLayout layout;
		ImageView folder;
		ViewFlipper flipper;
		TextView name;
		TextView desc1;
		TextView desc2;
		TextView time;
		TextView count;
	}
	
	class SearchRowHolder{
		ImageView search;
	}
	
	/**
	 * Draws the long-press menu rows. The icon and label are chosen only by position, and
	 * positions beyond 3 keep whatever the recycled view showed.
	 */
	class GenLongClickItemView extends GenView{
		private LayoutInflater inflater;
		
		@Override
		protected View genBody(Context context, View convertView,Object element, int position) {
			if(inflater == null)
				inflater = LayoutInflater.from(context);
			ViewHolder holder = null;
			
			if(convertView != null && convertView.getTag() instanceof ViewHolder){
				holder = (ViewHolder) convertView.getTag();
			}else{
				convertView = inflater.inflate(R.layout.long_click, null);
				holder = new ViewHolder();
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.long_click_layout);
				holder.image = (ImageView)convertView.findViewById(R.id.long_click_image);
				holder.text = (TextView)convertView.findViewById(R.id.long_click_text);
				convertView.setTag(holder);
			}

			switch(position){
			case 0:
				holder.image.setImageResource(R.drawable.icon_add2list);
				holder.text.setText("加入清單");
				break;
			case 1:
				holder.image.setImageResource(R.drawable.icon_add2current);
				holder.text.setText("加入現正播放");
				break;
			case 2:
				holder.image.setImageResource(R.drawable.icon_play);
				holder.text.setText("循序播放");
				break;
			case 3:
				holder.image.setImageResource(R.drawable.icon_random);
				holder.text.setText("隨機播放");
				break;
			}
			
			return convertView;
		}
		
		public class ViewHolder{
			RelativeLayout layout;
			ImageView image;
			TextView text;
		}
	}

	class SearchDialogViewHolder{
		TextView progress;
		ProgressBar bar;
	}
	
	/**
	 * Runs on the main thread with the node posted by applyData. It sums getCount() over the
	 * children into mSongsCount, then makes sure a blank NodeBean sits at index 0 to act as the
	 * search row.
	 */
	Handler mNotifyAdapterHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.obj != null && msg.obj instanceof NodeBean){
				NodeBean node = (NodeBean) msg.obj;
				synchronized(node.children){
					mSongsCount = 0;
					for(NodeBean child : node.children){
						mSongsCount+=child.getCount();
					}					
					if(node.children.size() > 0){
						NodeBean firstNode = node.children.get(0);
						// This relies on NodeBean equality with a fresh instance to avoid
						// inserting a second placeholder when the same node is delivered again.
						if(!firstNode.equals(new NodeBean())){
							node.children.add(0, new NodeBean());
						}
					}else
						node.children.add(0, new NodeBean());	//先佔住位置
					// The adapter gets a copy: DataManager's threads keep adding to node.children
					// while a scan runs, and the list only takes changes it is told of.
					mAdapter.setData(new ArrayList<NodeBean>(node.children),true);
					mAdapter.notifyDataSetChanged();					
				}
			}
		}
	};
	
	/**
	 * Closes the progress dialog, ignoring any exception from dismiss. A what value of 1 is sent
	 * only when storage is not mounted and adds a toast.
	 */
	Handler mFinishSearchHandler = new Handler(){		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try{
				mAlertDialog.dismiss();
			}catch(Exception e){
				
			}
			if(msg.what == 1){
				Toast.makeText(getContext(), "無記憶卡", Toast.LENGTH_SHORT).show();
			}
			mAdapter.notifyDataSetChanged();
		};
	};

	/**
	 * Shows the percent sent by the scan thread, pauses 100 ms, then wakes the waiting thread. The
	 * scan thread sends while holding searchThread's monitor and wait() releases it, so this block
	 * can only enter once the thread is waiting and the notify cannot be lost.
	 */
	Handler mChangeProgressTextHandler = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.obj instanceof String){
				mSearchDialogHolder.progress.setText((String)msg.obj+"%");
				mSearchDialogHolder.bar.setProgress(Integer.parseInt((String)msg.obj));
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized(searchThread){
					searchThread.notify();
				}
			}
		};
	};

	/**
	 * Replaced on every refresh; it also serves as the monitor for the progress handshake.
	 */
	Thread searchThread = null;
	Runnable searchThreadRunnable = new Runnable(){

		@Override
		public void run() {
			List<SdcardSongDBean> sdcardSongDBeanList = new ArrayList<SdcardSongDBean>();			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// Existing SD card songs are cleared in DataManager before the new scan adds its
				// results.
				DataManager.getInstance().clearSdcardSong();
				mSongsCount = 0;
				File[] files = Environment.getExternalStorageDirectory().listFiles();
				if(files == null)
					files = new File[0];
				//根目錄下的資料夾逐一掃描，每掃完一個更新進度
				for (int i=0 ; i<files.length ; i++) {
					File file = files[i];
					if (!file.isHidden())
					{
						if(isRunning){
							if(file.isDirectory()){
								List<File> fileList = new ArrayList<File>();
								searchSongs(fileList, file, 0);
								if(fileList.size()!=0){
									for(File tmpfile : fileList){
										try{
											SdcardSongDBean child = new SdcardSongDBean(getContext());
											child.FULLPATH = tmpfile.getAbsolutePath();
											child.initAudioFileMetadata();
											sdcardSongDBeanList.add(child);
										}catch(Exception e){
											e.printStackTrace();
										}
									}						
								}
	
								Message msg = Message.obtain();
								// The first phase covers 0 to under 50 percent. With 3 root
								// entries, i=0 gives 100/4/2 = 12 and i=2 gives 300/4/2 = 37.
								msg.obj = String.valueOf((i+1)*(100)/(files.length+1)/2);
								try {
									synchronized(searchThread){
										mChangeProgressTextHandler.sendMessage(msg);
										searchThread.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						else
							break;
					}
				}

				//將根目錄大於2MB的檔案，加到sdcard中
				for (File file : files) {
					if (!file.isHidden())
					{
						if(isRunning){
							//檢查檔案大小，必需要有2MB以上
							if( file.isFile() && file.length() >= (1024*1024*2) )
							{
								String filename = file.getName();
								if(filename.lastIndexOf(".") >= 0){				
									String extension = filename.substring(filename.lastIndexOf(".")+1);
									if(	extension.equals("mp3") || extension.equals("aac") || extension.equals("amr") || 
											extension.equals("m4a") || extension.equals("mid") || extension.equals("midi") || 
											extension.equals("ogg") || extension.equals("wav")){
											try{
												SdcardSongDBean tmpFile = new SdcardSongDBean(getContext());
												tmpFile.FULLPATH = file.getAbsolutePath();
												tmpFile.initAudioFileMetadata();
												sdcardSongDBeanList.add(tmpFile);
											}catch(Exception e){
												e.printStackTrace();
											}
									}
								}	
							}
						}
						else
							break;
					}
				}
				
				// mSearchPos counts onRead callbacks to drive the second half of the progress.
				mSearchPos = 0;
				final int total = sdcardSongDBeanList.size();
				if(total > 0){					
					for (int i=0 ; i<total ; i++) {
						SdcardSongDBean sdcardSong = sdcardSongDBeanList.get(i);		
						DataManager.getInstance().addSdcardSong(sdcardSong, true,false,new IDatabaseCallback(){
							@Override
							public void onWrite(long rowId, int effectedRows) {
							}
	
							@Override
							public void onRead(boolean success) {
								Message msg = Message.obtain();
								// The second phase covers 50 to under 100 percent. With total 4,
								// the first callback gives 0*100/5/2+50 = 50 and the fourth gives
								// 300/5/2+50 = 80.
								msg.obj = String.valueOf(mSearchPos++*(100)/(total+1)/2+50);
								try {
									synchronized(searchThread){
										mChangeProgressTextHandler.sendMessage(msg);
										searchThread.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mSongsCount++;
								// Once as many reads have arrived as songs were found, listeners
								// are notified, which leads back to applyData, and the dialog is
								// closed.
								if(mSongsCount >= total){
									DataManager.getInstance().notifySdcardSongChanged();
									mFinishSearchHandler.sendEmptyMessage(0);
								}
							}
	
							@Override
							public void onDelete(int effectedRows) {
								
							}					
						});
					}
				}else{
					// When nothing was found, progress jumps to 100 and the dialog closes, with
					// the same handshake.
					Message msg = Message.obtain();
					msg.obj = String.valueOf(100);
					try {
						synchronized(searchThread){
							mChangeProgressTextHandler.sendMessage(msg);
							searchThread.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mFinishSearchHandler.sendEmptyMessage(0);
				}

			}else
				mFinishSearchHandler.sendEmptyMessage(1);
		}
	};
	
	private int mSearchPos;
	
	/**
	 * Appends to files every non-hidden file of at least 2 MB (2097152 bytes) whose extension
	 * matches exactly. The check is case-sensitive, so "a.MP3" is skipped, and a name with no dot
	 * is skipped. Folders are searched recursively, and hidden entries are skipped together with
	 * everything under them.
	 */
	void searchSongs(List<File> files, File file, int level){
		if (!file.isHidden())
		{
			//檢查檔案大小，必需要有2MB以上
			if( file.isFile() && file.length() >= (1024*1024*2))
			{
				String filename = file.getName();
				if(filename.lastIndexOf(".") >= 0){				
					String extension = filename.substring(filename.lastIndexOf(".")+1);
					if(	extension.equals("mp3") || extension.equals("aac") || extension.equals("amr") || 
							extension.equals("m4a") || extension.equals("mid") || extension.equals("midi") || 
							extension.equals("ogg") || extension.equals("wav")){
						files.add(file);
					}
				}	
			}
			else
			{
				if( file.isDirectory() && !file.isHidden()){

					File[] fileArray = file.listFiles();
					// listFiles returns null for an unreadable folder, and such folders are
					// skipped like empty ones.
					if(fileArray == null || fileArray.length == 0){
						return;
					}
					for (int i=0 ; i<fileArray.length ; i++) {
						searchSongs(files, fileArray[i],level+1);
					}
				}
			}
		}
	}

	private void refreshSdcardList(){
		mSearchDialogView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_sdcard_dialog, null);
		mSearchDialogHolder = new SearchDialogViewHolder();
		mSearchDialogHolder.progress = (TextView)mSearchDialogView.findViewById(R.id.search_dialog_percent_text);
		mSearchDialogHolder.bar = (ProgressBar)mSearchDialogView.findViewById(R.id.search_dialog_progressbar);

		// The dialog cannot be dismissed by back or outside taps. It closes only through
		// mFinishSearchHandler.
		mAlertDialog = new AlertDialog.Builder(((Activity)getContext()).getParent())
		.setView(mSearchDialogView)
		.setCancelable(false)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isRunning = false;
				mFinishSearchHandler.sendEmptyMessage(0);
			}
		})
		.create();
		mAlertDialog.show();
		// Reset before starting, so a previous cancel does not stop the new scan. The dialog
		// holder must already be set because the progress handler writes to it.
		isRunning = true;
		searchThread = new Thread(searchThreadRunnable);
		searchThread.start();
	}
	
	/**
	 * Synchronized on the view and on the root's children. It walks from the root node down the
	 * path to the external storage folder. For /mnt/sdcard the ancestors are [/mnt/sdcard, /mnt,
	 * /], and the loop starts at /mnt, skipping "/", which is taken to be the root node itself.
	 */
	private synchronized void applyData(List<NodeBean> nodeList){	
		NodeBean currNode = nodeList.get(0);
		synchronized(currNode.children){
			if(currNode.children.size() > 0){
				List<File> files = new ArrayList<File>();				
				File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
				files.add(root);
				while(root.getParentFile() != null){
					root = root.getParentFile();
					files.add(root);
				}
				for(int i = files.size()-2 ; i>=0 ; i--){
					File file = files.get(i);
					int index = -1;
					for(int j = 0 ; j < currNode.children.size() ; j++){
						NodeBean node = currNode.children.get(j);
						if(node.parent.equals(file)){
							index = j;
							break;
						}
					}			
					// If a path step has no matching child, the walk stops at the deepest node
					// found, and that node's children are sorted and shown.
					if(index<0)
						break;
					currNode = currNode.children.get(index);
				}
				Collections.sort(currNode.children, new NodeBeanComparator(NodeBeanComparator.Order.ASC));
			}
			// The update is posted rather than applied here because callers may be off the main
			// thread and the adapter must be changed on it.
			Message msg = mNotifyAdapterHandler.obtainMessage();
			msg.obj = currNode;
			mNotifyAdapterHandler.sendMessage(msg);	
		}
	}
}
