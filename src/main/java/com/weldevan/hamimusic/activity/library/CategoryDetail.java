/*
 * Shows the songs of one category (type, style or language), chosen by an id in the launching
 * intent, and lets the user play, download, queue or share them. The activity wraps a
 * CategoryDetailView. Its init looks up the category and then the category's songs through chained
 * DataManager callbacks. Each result replaces mSongList and reaches the UI through the view's
 * Handler, which sets the title and refreshes the adapter. Binding a row registers an EventManager
 * download listener, stored in the adapter under the song key, so download events redraw the row
 * that still shows that song. onDestroy calls Destroy to unregister these listeners.
 */
package com.weldevan.hamimusic.activity.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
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
import com.weldevan.hamimusic.database.bean.LangDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.StyleDBean;
import com.weldevan.hamimusic.database.bean.TypeDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryDetail extends TemplateActivity{
	RelativeLayout mLayout;
	RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	CategoryDetailView mCategoryDetailView;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is built and passed to setView before super.onCreate runs, then placed
		// full-size in a RelativeLayout that becomes the content view.
		mCategoryDetailView = new CategoryDetailView(this);
		setView(mCategoryDetailView);
		enableMiniPlayer();
		super.onCreate(savedInstanceState);
		mLayout = new RelativeLayout(this);
		mLayout.addView(mCategoryDetailView, mParam);
		
		setContentView(mLayout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy so the song and download listeners are released along with
		// the activity.
		mCategoryDetailView.Destroy();
	}
	
	// true when the fractional part of the value is zero
	private boolean isInteger(float flt){
		// Float.toString gives e.g. "226.5" or "66.0", so the text after the dot is the fractional
		// digits; "0" means a whole number.
		String[] arr = Float.toString(flt).split("\\.");
		return (Integer.parseInt(arr[1])==0);
	}

	class CategoryDetailView extends RelativeLayout implements View.OnClickListener{
		final int MODE_LANG = 0;//by lang
		final int MODE_TYPE = 1;//by type
		final int MODE_STYLE = 2;//by style
		int mMode = MODE_LANG;
		
		TextView mCategoryName;
		ListView mList;
				
		ImageView mRandom;
		ImageView mSelectAll;
		
		String mTypeId = null;
		String mStyleId = null;
		String mLangId = null;
		
		TypeDBean mType;
		StyleDBean mStyle;
		LangDBean mLang;
		List<SongDBean> mSongList = new ArrayList<SongDBean>();
		
		GeneralAdapter mAdapter;
		IDataCallback mSongCallback;
		
		/**
		 * Draws the three long-click menu rows (positions 0 to 2) through GenLongClickItemView;
		 * the dialog listener in onItemLongClick handles the same positions.
		 */
		GeneralAdapter mLongClickAdapter = new GeneralAdapter(CategoryDetail.this, new GenLongClickItemView(), 3);
		

		public CategoryDetailView(Context context) {
			super(context);
			((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.by_category_detail, this, true);
			
			mCategoryName = (TextView)this.findViewById(R.id.category_detail_info_desc);
			mRandom = (ImageView)this.findViewById(R.id.category_detail_tool_random);
			mSelectAll = (ImageView)this.findViewById(R.id.category_detail_tool_selectall);
			mList = (ListView)this.findViewById(R.id.category_detail_list);
				
			mRandom.setOnClickListener(this);
			mSelectAll.setOnClickListener(this);
			// The three extras are read unconditionally, so the intent must carry a Bundle; init
			// picks the category from whichever id is non-null.
			mTypeId = CategoryDetail.this.getIntent().getExtras().getString("type_id");
			mStyleId = CategoryDetail.this.getIntent().getExtras().getString("style_id");
			mLangId = CategoryDetail.this.getIntent().getExtras().getString("lang_id");

			// On screens wider than 480 px the two tool buttons are scaled from a 151x44 base in
			// proportion to the width. For widthPixels 720: width = 1.5*151 = 226.5, not whole, so
			// it becomes ceil+1 = 228; height = 1.5*44 = 66.0 and stays 66. With density 2.0 that
			// gives 456x132 px.
			if(HamiMusic.DISPLAY_METRICS.widthPixels>480){
				float _width = ((float)HamiMusic.DISPLAY_METRICS.widthPixels/480)*151;
				// Height is derived from the unrounded width, so the 151:44 ratio holds before
				// either side is rounded up.
				float _height = (_width/151)*44;
				
				if(!isInteger(_width))
					_width = (float)(Math.ceil(_width)+1.0);
				if(!isInteger(_height))
					_height = (float)(Math.ceil(_height)+1.0);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(_width*HamiMusic.DISPLAY_METRICS.density), (int)(_height*HamiMusic.DISPLAY_METRICS.density));
				mRandom.setLayoutParams(params);
				mSelectAll.setLayoutParams(params);
			}
			
			// init must run before the listener is registered, because the callbacks' handler
			// message calls mAdapter.notifyDataSetChanged and init creates mAdapter.
			init();
			DataManager.getInstance().registerSongListener(mSongCallback = new IDataCallback(){
				@Override
				public void onComplete(List<?> list) {handler.sendEmptyMessage(0);}
				@Override
				public void onChanged(List<?> list){handler.sendEmptyMessage(0);}
			});

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions at or past the list size (such as the footer) are ignored.
					if(position<mSongList.size()){
						SongDBean _song = mSongList.get(position);
						// A progress from 0 to 99 means a download is in progress, and taps are
						// ignored. Otherwise a missing file starts a download, and an existing one
						// makes the whole list the "song" playlist and plays from the tapped
						// position.
						if(_song.getProgress()<0||_song.getProgress()>=100){
							if(!_song.isSongExists()){
								_song.download();
							}else{
								try{MediaController.getInstance().setPlaylist("song", mSongList);MediaController.getInstance().play("song", position, null);}catch(InvalidPlaylistException ipe){ipe.printStackTrace();}
							}
						}
					}
				}
			});
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning false leaves footer long-clicks unconsumed; true is returned below
					// even before the song lookup answers.
					if(position>=mSongList.size())
						return false;
					final SongDBean _song = mSongList.get(position);
					final String rowTitle = (_song!=null?_song.SONG_NAME:"未知的專輯");
					// The menu appears only if the song can still be found. The dialog is built
					// through runOnUiThread so it is created on the UI thread whatever thread
					// calls back.
					DataManager.getInstance().getSong(_song.SONG_ID, new IDataGetCallback(){
						@Override
						public void getData(Object _obj){
							if(_obj!=null){
								CategoryDetail.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										new AlertDialog.Builder(CategoryDetail.this)
										.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												switch(arg1){
												case 0:
													Intent i = new Intent(CategoryDetail.this, Add2List.class);
													Bundle b = new Bundle();
													// Add2List takes the song as "SONG_ID*SongDBean",
													// e.g. "123*SongDBean"; the select-all menu joins
													// several of these with "|".
													b.putString("song", _song.SONG_ID + "*" + SongDBean.class.getSimpleName());
													i.putExtras(b);
													CategoryDetail.this.startActivity(i);
													break;
												case 1:
													Util.addCurrSonglist(_song, CategoryDetail.this);
													break;
												case 2:
													i = new Intent(CategoryDetail.this, MusicShare.class);
													b = new Bundle();
													b.putInt("share_target", MusicShare.SHARE_TARGET_SONG);
													b.putString("share_id", _song.SONG_ID);
													b.putString("album_id", _song.ALBUM_ID);
													b.putString("share_content", _song.SINGER_NAME+"-"+_song.SONG_NAME);
													i.putExtras(b);
													CategoryDetail.this.startActivity(i);
													break;
												default:
													break;
												}
											}

										})
										.setTitle(rowTitle).show();
									}

								});
								
							}
						}
					});
					
					return true;
				}

			});}
		
		/**
		 * Unregisters the song listener and every download listener the adapter still holds, one
		 * per song key bound since creation.
		 */
		public void Destroy(){
			// Without this, DataManager would keep calling back into a destroyed view.
			DataManager.getInstance().unregisterSongListener(mSongCallback);
			Iterator<Map.Entry<String, IEventCallback>> itor = mAdapter.getAllCallbacks().entrySet().iterator();
			while(itor.hasNext())
				EventManager.getInstance().unregisterListener(itor.next().getValue());
		}
		
		/**
		 * A null result changes nothing. Otherwise the list is replaced and a message carrying the
		 * category name is sent, so the handler sets the title and redraws.
		 */
		private void handleCategoryData(Object obj, String name){
			if(obj!=null){
				mSongList = (List<SongDBean>)obj;
				mAdapter.setData(mSongList, true);
				Message msg = handler.obtainMessage();
				msg.obj = name;
				handler.sendMessage(msg);
			}
		}
		
		/**
		 * The adapter is bound to the empty list first so the ListView has an adapter before any
		 * data arrives.
		 */
		public void init(){
			mAdapter = new GeneralAdapter(getContext(), new GenCategoryDetailListItemView());
			mAdapter.setData(mSongList, true);
			mList.setAdapter(mAdapter);
			
			// Type takes precedence over style, and style over language; with no id, or when the
			// lookup returns null, the activity finishes.
			if(mTypeId!=null){
				mMode = MODE_TYPE;
				DataManager.getInstance().getType(mTypeId, new IDataGetCallback(){
					@Override
					public void getData(Object _obj) {
						if(_obj!=null)
							mType = (TypeDBean)_obj;
						else{
							CategoryDetail.this.finish();
							return;
						}
						// The second lookup can only start once the category bean exists;
						// CategoryCallback carries its name along to handleCategoryData.
						DataManager.getInstance().getSongsByType(mType, new CategoryCallback(mType.TYPE_NAME){
							@Override
							public void getData(Object _obj, String name) {
								handleCategoryData(_obj, name);
							}
						});
						
					}
				});
			
			}else if(mStyleId!=null){
				mMode = MODE_STYLE;
				DataManager.getInstance().getStyle(mStyleId, new IDataGetCallback(){
					@Override
					public void getData(Object _obj) {
						if(_obj!=null)
							mStyle = (StyleDBean)_obj;
						else{
							CategoryDetail.this.finish();
							return;
						}
						DataManager.getInstance().getSongsByStyle(mStyle, new CategoryCallback(mStyle.STYLE_NAME){
							@Override
							public void getData(Object _obj, String name) {
								handleCategoryData(_obj, name);
							}
						});
						
					}
				});
			
			}else if(mLangId!=null){
				mMode = MODE_LANG;
				DataManager.getInstance().getLang(mLangId, new IDataGetCallback(){
					@Override
					public void getData(Object _obj) {
						if(_obj!=null)
							mLang = (LangDBean)_obj;
						else{
							CategoryDetail.this.finish();
							return;
						}
						DataManager.getInstance().getSongsByLang(mLang, new CategoryCallback(mLang.LANG_NAME){
							@Override
							public void getData(Object _obj, String name) {
								handleCategoryData(_obj, name);
							}
						});
						
					}
				});
			
			}else
				CategoryDetail.this.finish();
		}
		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.category_detail_tool_random:
				// The random button plays the whole current list through Util.playSongList with
				// the last flag true, the same call as menu entry 4.
				Util.playSongList(getContext(), mSongList, "song", true, null);
				break;
			case R.id.category_detail_tool_selectall:
				new AlertDialog.Builder(CategoryDetail.this)
				.setTitle("功能選單")
				.setAdapter(new SelectAllAdapter(CategoryDetail.this, 2), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,	int which) {
						// Menu entries: 0 downloads every song, 1 opens Add2List with all ids, 2
						// adds all to the current list, 3 and 4 play the list with the flag false
						// and true.
						StringBuilder idList = null;
						switch(which){
						case 0:
							for(SongDBean _song: mSongList)
								_song.download();
							break;
						case 1:
							idList = new StringBuilder();
							// Builds "id1*SongDBean|id2*SongDBean|…", adding the separator only
							// once something is already present; an empty list gives "".
							for(int i=0;i<mSongList.size();i++){
								if(idList.length()!=0)
									idList.append("|");
								idList.append(mSongList.get(i).SONG_ID)
									.append("*")
									.append(SongDBean.class.getSimpleName());
							}
							
							Intent i = new Intent(CategoryDetail.this, Add2List.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle b = new Bundle();
							b.putString("song", idList.toString());
							i.putExtras(b);
							CategoryDetail.this.startActivity(i);
							break;
						case 2:
							Util.addCurrSonglist(mSongList, CategoryDetail.this);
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

		class GenCategoryDetailListItemView extends GenView{
			
			private LayoutInflater inflater;
			
			public class ViewHolder{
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
			private TextView mFooterView;
			
			/**
			 * One footer TextView is created per generator and reused; its 30 dp height is set
			 * once, while the song count text is refreshed on every call.
			 */
			protected View genFooter(Context context){
				if(mFooterView==null){
					DisplayMetrics dm = new DisplayMetrics();
					((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int)(dm.density*30));
				}
	
				mFooterView.setText(mSongList.size()+" 首歌曲");
				return mFooterView;
			}
			
			protected View genBody(Context context, View convertView, Object element, int position) {
				if(inflater==null)
					inflater = LayoutInflater.from(context);
				
				ViewHolder vHolder = null;
				// Reused views are accepted only if their tag is this ViewHolder type, since the
				// long-click generator tags its rows with a different holder class.
				if(convertView==null||!(convertView.getTag() instanceof ViewHolder)){
					convertView = inflater.inflate(R.layout.by_category_detail_list_body, null);
					vHolder = new ViewHolder();
					vHolder.layout = (RelativeLayout)convertView.findViewById(R.id.by_category_detail_list_layout);
					vHolder.song = (TextView)convertView.findViewById(R.id.by_category_detail_list_song);
					vHolder.album = (TextView)convertView.findViewById(R.id.by_category_detail_list_album);
					vHolder.flipper = (ViewFlipper)convertView.findViewById(R.id.by_category_detail_list_status_flipper);
					vHolder.progress = (ProgressBar)convertView.findViewById(R.id.by_category_detail_list_progress);
					vHolder.progressText = (TextView)convertView.findViewById(R.id.by_category_detail_list_progress_text);
					vHolder.time = (TextView)convertView.findViewById(R.id.by_category_detail_list_time);
					vHolder.download = (ImageView)convertView.findViewById(R.id.by_category_detail_list_download);
					vHolder.free = (ImageView)convertView.findViewById(R.id.by_category_detail_list_free);
					convertView.setTag(vHolder);
				}else{
					vHolder = (ViewHolder)convertView.getTag();
				}

				// Every row but the last uses bg1; the last song row uses bg2.
				if(position<mSongList.size()-1)
					vHolder.layout.setBackgroundResource(R.drawable.list_64_bg1);
				else
					vHolder.layout.setBackgroundResource(R.drawable.list_64_bg2);
				
				if(element instanceof SongDBean){
					final SongDBean song = (SongDBean)element;
					vHolder.song.setText(song.SONG_NAME);
					vHolder.album.setText(song.SINGER_NAME+"-"+song.ALBUM_NAME);
					
					// The tag records which song this recycled row now shows; event handlers
					// compare it with the event's key and drop events for any other song.
					vHolder.progress.setTag(song.getKey());
					final ViewFlipper finalFlipper = vHolder.flipper;
					final ProgressBar finalProgress = vHolder.progress;
					final TextView finalProgressText = vHolder.progressText;
					// A song key holds at most one listener: the previous one for this key is
					// unregistered before the new one is stored in the adapter and registered with
					// EventManager, which is what Destroy later walks.
					if(mAdapter.getAllCallbacks().containsKey(song.getKey()))
						EventManager.getInstance().unregisterListener(mAdapter.getCallback(song.getKey()));
					IEventCallback callback = new IEventCallback(){
						@Override
						public void result(final Event event, Object result) {
							// Event results are posted to the Handler so view changes run on the
							// UI thread.
							handler.post(new Runnable(){
								@Override
								public void run() {
									DownloadMediaEvent _event = (DownloadMediaEvent)event;
									if(_event.getObject()!=null && _event.getObject() instanceof MediaBaseDBean){
										String _key = ((MediaBaseDBean)_event.getObject()).getKey();
										if(((String)finalProgress.getTag()).equals(_key)){
											// Once a download finishes, the row shows child 3 if
											// FREE_GIFT is "1" and child 1 otherwise; the flipper
											// is hidden if the file now exists.
											if(song.FREE_GIFT.equals("1"))
												finalFlipper.setDisplayedChild(3);
											else
												finalFlipper.setDisplayedChild(1);

											if(song.isSongExists()){
												finalFlipper.setVisibility(View.GONE);
											}
										}
									}
								}
							});
						}
						@Override
						public void progress(final Event event, final int progress, final String tmpPath) {
							handler.post(new Runnable(){
								@Override
								public void run() {
									DownloadMediaEvent _event = (DownloadMediaEvent)event;
									if(_event.getObject()!=null && _event.getObject() instanceof MediaBaseDBean){
										String _key = ((MediaBaseDBean)_event.getObject()).getKey();
										// Progress is drawn only while the row still shows this
										// song and the song reports 0 to 99.
										if(((String)finalProgress.getTag()).equals(_key) && song.getProgress()>=0 && song.getProgress()<100){
											finalFlipper.setVisibility(View.VISIBLE);
											finalFlipper.setDisplayedChild(0);
											finalProgress.setProgress(progress);
											finalProgressText.setText(song.getProgress()+"%");
										}
									}
								}
							});
							
						}
					};
					mAdapter.setCallback(song.getKey(), callback);
					EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(song).getSignature(), callback);
					
					vHolder.flipper.setVisibility(View.VISIBLE);
					// The initial state follows the same rule as the item tap: progress from 0 to
					// 99 shows child 0 with the percentage.
					if(song.getProgress()>=0&&song.getProgress()<100){
						vHolder.flipper.setDisplayedChild(0);
						vHolder.progress.setProgress(song.getProgress());
						vHolder.progressText.setText(song.getProgress()+"%");
					}else{
						if(song.FREE_GIFT.equals("1"))
							vHolder.flipper.setDisplayedChild(3);
						else
							vHolder.flipper.setDisplayedChild(1);
						if(song.isSongExists()){
							// A file is deleted when DRM is not "0" and KEY is null or empty;
							// otherwise child 2 shows the song length.
							if(!song.DRM.equals("0")&&(song.KEY==null||song.KEY.equals("")))
								song.getSongFile().delete();
							else{
								vHolder.flipper.setDisplayedChild(2);
								vHolder.time.setText("00:00");
								try{
									// LENGTH is in seconds and is converted to milliseconds, e.g.
									// "245" gives 245000. If parsing fails, "00:00" stays.
									Long _time = Long.parseLong(song.LENGTH)*1000;
									vHolder.time.setText(Util.formatTime(_time));
								}catch(Exception e){}
							}
						}
					}
				}
				
				return convertView;
			}
		}
		
		class GenLongClickItemView extends GenView{
			
			private LayoutInflater inflater;
			
			public class ViewHolder{
				ImageView image;
				TextView text;
			}
			
			protected View genBody(Context context, View convertView, Object element, int position) {
				if(inflater==null)
					inflater = LayoutInflater.from(context);
				
				ViewHolder vHolder = null;
				if(convertView==null||!(convertView.getTag() instanceof ViewHolder)){
					convertView = inflater.inflate(R.layout.long_click, null);
					vHolder = new ViewHolder();
					vHolder.image = (ImageView)convertView.findViewById(R.id.long_click_image);
					vHolder.text = (TextView)convertView.findViewById(R.id.long_click_text);
					convertView.setTag(vHolder);
				}else{
					vHolder = (ViewHolder)convertView.getTag();
				}

				// Positions 0 to 2 match the cases in the long-click dialog listener: add to list,
				// add to current playback, share.
				switch(position){
				case 0:
					vHolder.image.setImageResource(R.drawable.icon_add2list);
					vHolder.text.setText("加入清單");
					break;
				case 1:
					vHolder.image.setImageResource(R.drawable.icon_add2current);
					vHolder.text.setText("加入現正播放");
					break;
				case 2:
					vHolder.image.setImageResource(R.drawable.icon_share);
					vHolder.text.setText("分享");
					break;
				}
				
				return convertView;
			}
		}
		
		/**
		 * Created on the thread that builds the view, so posted Runnables and messages run there;
		 * both data callbacks and download events rely on it.
		 */
		private Handler handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Only messages that carry a category name update the title. Every message
				// refreshes the list.
				if(msg.obj!=null){
					mCategoryName.setText(msg.obj.toString());
				}
				mAdapter.notifyDataSetChanged();
					
			}
		};
		
		/**
		 * Binds the category name at creation, so the one-argument callback from DataManager is
		 * forwarded together with that name.
		 */
		abstract class CategoryCallback implements IDataGetCallback{
			private String categoryName;
			public CategoryCallback(String _categoryName){categoryName=_categoryName;}
			@Override
			public void getData(Object _obj) {
				getData(_obj, categoryName);
			}
			public abstract void getData(Object _obj, String name);
		}
	
		
		
	}

}
