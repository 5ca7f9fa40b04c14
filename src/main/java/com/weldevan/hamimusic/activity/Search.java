/*
 * Shows a search screen that filters the song database as the user types and plays a tapped
 * result. The first edit in the search box registers a song-data listener with DataManager. Each
 * list the listener receives is kept in mLastSongList and filtered by the current text. Later
 * edits refilter that kept list without querying again. refreshList fills mSongList on the
 * handler's thread, and the adapter's GenSonglistDetailListItemView builds each row and a footer
 * with the result count. onDestroy removes the listener.
 */
package com.weldevan.hamimusic.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * @description
 *				本地歌曲搜尋介面
 *
 * *************************************************************
 */
public class Search extends TemplateActivity {
	
	/**
	 * 要顯示的Layout
	 */
	SearchView mSearchView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSearchView = new SearchView(this);
		setContentView(mSearchView);
		setView(mSearchView);
		enableMiniPlayer();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener added on the first edit so that database changes stop refreshing
		// this view after the activity is gone; if nothing was typed, mSongCallback is still null
		// here.
		DataManager.getInstance().unregisterSongListener(mSearchView.mSongCallback);
		super.onDestroy();
	}
	
	/**
	 * Root view of the screen; it inflates the search layout into itself and owns the result list,
	 * its adapter and the song listener.
	 */
	class SearchView extends RelativeLayout {
		
		/**
		 * 主要的Layout
		 */
		RelativeLayout mLayout;
		
		/**
		 * 顯示搜尋結果的Layout
		 */
		RelativeLayout mListLayout;
		
		/**
		 * 有搜尋字串時顯示的文字
		 */
		TextView mText;
		
		/**
		 * 顯示歌曲的清單
		 */
		ListView mList;
		
		/**
		 * 搜尋字串輸入欄
		 */
		EditText mSearchText;
		
		/**
		 * 歌曲清單資料
		 */
		List<SongDBean> mSongList = new ArrayList<SongDBean>();
		
		/**
		 * 顯示歌曲清單的Adapter
		 */
		GeneralAdapter mAdapter;
		
		/**
		 * Declared but never assigned in this class.
		 */
		GeneralAdapter mLongClickAdapter;
		
		/**
		 * 歌曲清單Layout的設定
		 */
		android.widget.RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		/**
		 * 播放器的Manager
		 */
		MediaController mMediaController = MediaController.getInstance();
		
		/**
		 * 播放器播放歌曲的參數
		 */
		InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("song");
		
		public SearchView(Context context) {
			super(context);
			init();
		}

		/**
		 * Created during field initialisation, before the constructor body runs, so it posts to
		 * the looper of the thread that builds the view, which is the thread calling onCreate.
		 */
		Handler mHandler = new Handler();
		
		/**
		 * 歌曲資料監聽器，只註冊一次
		 */
		IDataCallback mSongCallback;
		
		/**
		 * 最近一次收到的歌曲清單
		 */
		volatile List<?> mLastSongList;
		
		void init() {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			inflater.inflate(R.layout.search, this, true);
			
			mLayout = (RelativeLayout) findViewById(R.id.search_layout);
			mListLayout = (RelativeLayout) findViewById(R.id.search_list_layout);
			mText = (TextView) findViewById(R.id.search_text);
			mList = (ListView) findViewById(R.id.search_list);
			mSearchText = (EditText) findViewById(R.id.search_bar_text);
			
			// Detaches the list inflated from XML and adds it back with mParam, so it fills its
			// parent regardless of the layout file's own parameters.
			mListLayout.removeView(mList);
			mListLayout.addView(mList, mParam);
			
			mAdapter = new GeneralAdapter(getContext(), new GenSonglistDetailListItemView());
			
			// The adapter is bound to mSongList once; refreshList afterwards clears and refills
			// this list and only calls notifyDataSetChanged.
			mAdapter.setData(mSongList, true);
			
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Positions at or past mSongList.size() are not song rows, so they are
					// ignored.
					if (arg2 < mSongList.size()) {
						SongDBean bean = mSongList.get(arg2);
						// A progress from 0 to 99 marks a song still downloading, and a tap on it
						// does nothing; any other value sets the whole filtered list as the "song"
						// playlist and starts at the tapped index.
						if (bean.getProgress() < 0 || bean.getProgress() >= 100) {
							try {
								mMediaController.setPlaylist("song", mSongList);
								mMediaController.play("song", arg2, null);
							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Returning false leaves the long press unconsumed, so no long-press handling
					// happens here.
					return false;
				}
			});
			
			mSearchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					
					// One listener is registered on the first edit. Each callback filters by the
					// text present when it fires; later edits refilter the last received list.
					if (mSongCallback == null) {
						mSongCallback = new IDataCallback() {
							@Override
							public void onComplete(List<?> list) {
								// DB已初始化完成，可進行資料查詢。
								mLastSongList = list;
								// Reads the search box at callback time, not the text from the
								// edit that registered the listener, so text typed before the data
								// arrives is still applied.
								refreshList(list, mSearchText.getText().toString());
							}
							@Override
							public void onChanged(List<?> list) {
								// DB資料有進行更新時會呼叫此Method，可進行資料查詢。
								mLastSongList = list;
								refreshList(list, mSearchText.getText().toString());
							}
						};
						DataManager.getInstance().registerSongListener(mSongCallback);
					} else if (mLastSongList != null) {
						// Filters the list already received with the new text, avoiding another
						// database query per keystroke.
						refreshList(mLastSongList, s.toString());
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
		}
		
		/**
		 * @description
		 * 			DB更新時刷新搜尋結果列表
		 * @parameters
		 * 			list			資料更新後的歌曲清單
		 * 			filterText		搜尋的字串
		 */
		void refreshList(final List<?> list, final String filterText) {
			// Posting to mHandler keeps both the change to mSongList and notifyDataSetChanged on
			// the view's thread, even when a callback arrives on another thread.
			mHandler.post(new Runnable() {
				public void run() {
					List<SongDBean> lst = (List<SongDBean>) list;
					mSongList.clear();
					// Case-insensitive substring match on song, singer or album name. For example,
					// filter "ab" keeps a song on album "Abbey Road". An empty filter matches
					// every song, because every string contains "".
					for (SongDBean bean : lst) {
						if (bean.SONG_NAME.toLowerCase().contains(filterText.toLowerCase()) ||
								bean.SINGER_NAME.toLowerCase().contains(filterText.toLowerCase()) ||
								bean.ALBUM_NAME.toLowerCase().contains(filterText.toLowerCase())) {
							mSongList.add(bean);
						}
					}
					
					// The hint text is shown only while there is search text; with an empty box it
					// is hidden even though every song is listed.
					if (filterText.length() > 0) {
						mText.setVisibility(VISIBLE);
					} else {
						mText.setVisibility(GONE);
					}
					
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		/**
		 * Converts milliseconds to a zero-padded "mm:ss" string. For example, 125000 ms gives
		 * minute 2 and second 5, so "02:05". Minutes are padded only below 10, so 6000000 ms gives
		 * "100:00".
		 */
		private String formatTime(long duration) {
			int minute = (int) (duration / 1000 / 60);
			int second = (int) (duration / 1000) % 60;
			StringBuilder length = new StringBuilder();
			if (minute < 10) {
				length.append("0");
			}
			length.append(minute);
			length.append(":");
			if (second < 10) {
				length.append("0");
			}
			length.append(second);
			return length.toString();
		}
		
		/**
		 * Row and footer builder that the adapter calls; it reads mSongList directly for the count
		 * and the row positions.
		 */
		class GenSonglistDetailListItemView extends GenView {

			private TextView mFooterView;

			@Override
			protected View genFooter(Context context) {
				// The footer TextView is built once and reused, and only its text is updated on
				// each call.
				if (mFooterView == null) {
					DisplayMetrics dm = new DisplayMetrics();

					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					mFooterView.setTextSize(12f);

					// 30 density-independent pixels converted to pixels; on a screen with density
					// 2.0 the footer is 60 px tall.
					int height = (int) (30f * dm.density);

					mFooterView.setHeight(height);

				}

				// Shows the current number of filtered results, so the footer reflects each
				// refresh.
				mFooterView.setText(mSongList.size() + " 首歌曲");

				return mFooterView;
			}

			/**
			 * Caches the row's child views in the row's tag, so a recycled row skips the
			 * findViewById lookups.
			 */
			public class ViewHolder {
				RelativeLayout layout;
				TextView song;
				TextView album;
				ViewFlipper flipper;
				ProgressBar progress;
				TextView progressText;
				TextView time;
				ImageView download;
			}

			private LayoutInflater inflater;

			@Override
			protected View genBody(Context context, View convertView, Object object, int position) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				ViewHolder holder = null;

				// Reuses convertView only when its tag is a ViewHolder; any other view is replaced
				// by a freshly inflated row.
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.search_list_body, null);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.search_list_layout);
					holder.song = (TextView) convertView.findViewById(R.id.search_list_song);
					holder.album = (TextView) convertView.findViewById(R.id.search_list_album);
					holder.flipper = (ViewFlipper) convertView.findViewById(R.id.search_list_status_flipper);
					holder.progress = (ProgressBar) convertView.findViewById(R.id.search_list_progress);
					holder.progressText = (TextView) convertView.findViewById(R.id.search_list_progress_text);
					holder.time = (TextView) convertView.findViewById(R.id.search_list_time);
					holder.download = (ImageView) convertView.findViewById(R.id.search_list_download);
					convertView.setTag(holder);
				}

				// Chooses a background by position. With three songs the rows get bg0, bg1 and
				// bg2. A single song gets bg3, and the last row of a longer list gets bg2.
				if (position == 0) {
					if (mSongList.size() == 1) holder.layout.setBackgroundResource(R.drawable.list_64_bg3);
					else holder.layout.setBackgroundResource(R.drawable.list_64_bg0);
				} else if (position < mSongList.size() - 1) {
					holder.layout.setBackgroundResource(R.drawable.list_64_bg1);
				} else {
					holder.layout.setBackgroundResource(R.drawable.list_64_bg2);
				}

				if (object instanceof SongDBean) {
					SongDBean bean = (SongDBean) object;
					// Recycled rows keep the previous song's texts, so they are cleared before
					// this song's values are set.
					holder.song.setText("");
					holder.album.setText("");
					holder.progressText.setText("");
					holder.song.setText("");
					holder.time.setText("00:00");
					// Songs that are not on the SD card use database fields, and the flipper shows
					// their status. SD card songs read artist and album from the file's tags.
					if (!bean.isSdcardSong()) {
						holder.song.setText(bean.SONG_NAME);
						holder.album.setText(bean.SINGER_NAME + "-" + bean.ALBUM_NAME);
						holder.flipper.setVisibility(View.VISIBLE);
						// Flipper child 0 shows download progress for values 0 to 99. For example,
						// 42 sets the bar to 42 and the text to "42%".
						if (bean.getProgress() >= 0 && bean.getProgress() < 100) {
							holder.flipper.setDisplayedChild(0);
							holder.progress.setProgress(bean.getProgress());
							holder.progressText.setText("" + bean.getProgress() + "%");
						} else {
							holder.flipper.setDisplayedChild(1);
							if (bean.isSongExists()) {
								// Child 2 with the duration is shown only when the file exists and
								// either DRM is "0" or a non-empty key is present. Otherwise child
								// 1 stays displayed.
								if (bean.DRM.equals("0") || (bean.KEY != null && !bean.KEY.equals(""))) {
									holder.flipper.setDisplayedChild(2);
									holder.time.setText("00:00");
									try {
										// LENGTH is taken as seconds and multiplied by 1000 for
										// formatTime. For example, "185" gives "03:05". A value
										// that fails to parse leaves "00:00".
										holder.time.setText(formatTime(Long.parseLong(bean.LENGTH) * 1000l));
									} catch (Exception e) {
									}
								} else {
									// DRM歌曲缺少金鑰時刪除檔案
									bean.getSongFile().delete();
								}
							}
						}
					} else {
						holder.flipper.setVisibility(View.GONE);
						holder.song.setText(bean.getSongFile().getName());
						
						try {
							AudioFile audioFile = AudioFileIO.read(bean.getSongFile());
							Tag tag = audioFile.getTag();
							if (tag != null) {
								StringBuilder sb = new StringBuilder();
								// Artist is added when not null, while album must also be
								// non-empty. The "-" separator is added only when artist text is
								// already present, giving "Artist-Album", just "Album", or just
								// "Artist".
								if (tag.getFirst(FieldKey.ARTIST) != null) {
									Util.append(tag, FieldKey.ARTIST, sb);
								}
								if (tag.getFirst(FieldKey.ALBUM) != null && tag.getFirst(FieldKey.ALBUM).length() > 0) {
									if (sb.length() > 0) {
										sb.append("-");
									}
									Util.append(tag, FieldKey.ALBUM, sb);
								}
								holder.album.setText(sb.toString());
							}
						} catch (CannotReadException e) {
							// Any failure while reading the tags is only printed, and the album
							// line stays as the empty text set above.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (TagException e) {
							e.printStackTrace();
						} catch (ReadOnlyFileException e) {
							e.printStackTrace();
						} catch (InvalidAudioFrameException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				return convertView;
			}

		}

	}

}
