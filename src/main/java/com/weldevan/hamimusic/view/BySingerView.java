/*
 * Shows the library's singers in a list, with each row's song total and count of missing files,
 * plus tool buttons that act on every song at once. ReregisterCallback subscribes to singer and
 * song data from DataManager and to download-completion events. Results from those callbacks are
 * posted to the handler, which swaps in the new singer list or just redraws. A tap opens
 * SingerDetail for that singer. A long press loads the singer's songs and offers four actions on
 * them.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.adapter.SelectAllAdapter;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.library.SingerDetail;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.database.bean.SingerDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.util.ArrayList;
import java.util.List;

public class BySingerView extends CustomizedView implements View.OnClickListener {
	/**
	 * Handler message codes: 0 carries a new filtered singer list in msg.obj, while 1 only asks
	 * the adapter to redraw.
	 */
	private final static int NOTIFICATION_SINGERLISTENER = 0;
	private final static int NOTIFICATION_REFRESH = 1;
	ImageView mRandom;
	ImageView mSelectAll;
	ListView mList;
	/**
	 * The long-click adapter drives the action menu; GenLongClickItemView fills positions 0 to 3,
	 * and the long-press dialog acts on those same four indexes.
	 */
	GeneralAdapter mAdapter = new GeneralAdapter(getContext(),new GenSingerListItemView());
	GeneralAdapter mLongClickAdapter = new GeneralAdapter(getContext(),new GenLongClickItemView(), 4);

	/**
	 * The handler replaces this reference wholesale, and the click listeners bound-check positions
	 * against it, so the adapter must always be given the same list.
	 */
	List<SingerDBean> mSingerList = new ArrayList<SingerDBean>();
	/**
	 * Holds every song delivered by SongCallback; it stays empty until the first onComplete, and
	 * the random and select-all tools act on it.
	 */
	private List<SongDBean> mSongList = new ArrayList<SongDBean>();

	SingerCallback mSingerCallback = new SingerCallback();
	SongCallback mSongCallback = new SongCallback();
	SongDownloadCallback mSongDownloadCallback = new SongDownloadCallback();

	public BySingerView(Context context) {
		super(context);
		init();
	}

	/**
	 * Removes all three listeners that ReregisterCallback adds, so the two calls should stay
	 * paired.
	 */
	@Override
	public void UnregisterCallback() {
		super.UnregisterCallback();
		DataManager.getInstance().unregisterSingerListener(mSingerCallback);
		DataManager.getInstance().unregisterSongListener(mSongCallback);
		EventManager.getInstance().unregisterListener(mSongDownloadCallback);
	}

	/**
	 * The constructor registers nothing, so singers and songs only arrive after this is called.
	 */
	@Override
	public void ReregisterCallback() {
		super.ReregisterCallback();
		DataManager.getInstance().registerSingerListener(mSingerCallback);
		DataManager.getInstance().registerSongListener(mSongCallback);

		// A song bean built from the context only serves to derive the download-media event
		// signature; if its constructor throws, medium stays null and is passed on unchanged.
		SongDBean medium = null;
		try {
			medium = new SongDBean(getContext());
		} catch (Exception e) {
		}
		EventManager.getInstance().registerListener(EventManager.getInstance().genDownloadMediaEventSignature(medium),
				mSongDownloadCallback);

	}

	/**
	 * 有下载完成后去重新刷新吧
	 */
	class SongDownloadCallback implements IEventCallback {

		public SongDownloadCallback() {
		}

		/**
		 * Each finished download posts a redraw, so rows rebind and recount their missing files;
		 * progress updates are ignored.
		 */
		@Override
		public void result(Event event, Object result) {
			handler.sendEmptyMessage(NOTIFICATION_REFRESH);
		}

		@Override
		public void progress(Event event, int byte_len, String local) {
		}
	}

	/**
	 * Inflates the layout into this view, wires both tool buttons and binds the singer adapter
	 * before any data exists.
	 */
	void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.by_singer, this, true);
		mRandom = (ImageView) findViewById(R.id.by_singer_tool_random);
		mSelectAll = (ImageView) findViewById(R.id.by_singer_tool_selectall);
		mList = (ListView) findViewById(R.id.by_singer_list);

		mRandom.setOnClickListener(this);
		mSelectAll.setOnClickListener(this);
	
		mAdapter.setData(mSingerList, true);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the singer count are ignored, so a tap on any extra row
				// beyond the singers opens nothing.
				if (position < mSingerList.size()) {
					Intent intent = new Intent(getContext(), SingerDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("singer_id", mSingerList.get(position).SINGER_ID);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
				}
			}
		});

		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mSingerList.size())
					return false;
				// The singer's songs are loaded asynchronously; the dialog is built only once they
				// arrive, and it is built on the UI thread.
				final SingerDBean selectedSinger = mSingerList.get(position);
				final StringBuilder idList = new StringBuilder();
				// This fallback title is only used when the list holds a null entry.
				final String s = (null != selectedSinger ? selectedSinger.SINGER_NAME : "未知的歌手名稱");
				DataManager.getInstance().getSongsBySinger(selectedSinger, new IDataGetCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void getData(Object result) {
						if (result != null && result instanceof List) {
							final List<SongDBean> songs = (List<SongDBean>) result;
							// Builds the id string expected by Add2List: each song becomes
							// "SONG_ID*SongDBean", joined by "|", so songs 12 and 34 give
							// "12*SongDBean|34*SongDBean".
							for (int i = 0; i < songs.size(); i++) {
								if (idList.length() != 0)
									idList.append("|");
								idList.append(songs.get(i).SONG_ID).append("*").append(SongDBean.class.getSimpleName());
							}
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									// The dialog is attached to the parent of the hosting
									// Activity, so this view's context must be an Activity that
									// has a parent.
									AlertDialog.Builder builder = new AlertDialog.Builder(((Activity) getContext()).getParent());
									builder.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											// Indexes match the rows of GenLongClickItemView: 0
											// add to a list, 1 add to now playing, 2 sequential
											// play (false), 3 random play (true).
											switch (arg1) {
											case 0: {
												Intent add2listIntent = new Intent(getContext(), Add2List.class);
												Bundle bundle = new Bundle();
												bundle.putString("song", idList.toString());
												add2listIntent.putExtras(bundle);
												getContext().startActivity(add2listIntent);
											}
												break;
											case 1:
												Util.addCurrSonglist(songs,getContext());
												break;
											case 2:
												Util.playSongList(getContext(), songs, "song", false, null);
												break;
											case 3:
												Util.playSongList(getContext(), songs, "song", true, null);
												break;
											}

										}
									}).setTitle(s).show();
								}
							});
						}
					}
				});
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
	}

	/**
	 * The random button plays all of mSongList with the random flag set; the select-all button
	 * opens a five-action menu over the same list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.by_singer_tool_random:
			Util.playSongList(getContext(), mSongList, "song", true, null);
			break;
		case R.id.by_singer_tool_selectall:
			AlertDialog.Builder builder = new AlertDialog.Builder(((Activity) getContext()).getParent());
			builder.setTitle("功能選單").setAdapter(new SelectAllAdapter(getContext(), 2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 starts a download for every song, 1 opens Add2List with the same
					// "|"-joined id format as the long press, 2 adds to now playing, 3 plays in
					// order and 4 plays at random.
					switch (which) {
					case 0:
						for (SongDBean song : mSongList) {
							song.download();
						}
						break;
					case 1: {
						StringBuilder songIdList = new StringBuilder();
						for (int i = 0; i < mSongList.size(); i++) {
							if (songIdList.length() != 0)
								songIdList.append("|");
							songIdList.append(mSongList.get(i).SONG_ID).append("*").append(SongDBean.class.getSimpleName());
						}
						Intent add2listIntent = new Intent(getContext(), Add2List.class);
						add2listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putString("song", songIdList.toString());
						add2listIntent.putExtras(bundle);
						getContext().startActivity(add2listIntent);
					}
						break;
					case 2:
						Util.addCurrSonglist(mSongList, getContext());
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

	class GenSingerListItemView extends GenView {

		private LayoutInflater inflater;
		private TextView mFooterView;

		/**
		 * The footer TextView is created once and reused, but its text is reset on every call to
		 * the current count, e.g. 5 singers give "5 位歌手". Its height is scaled by screen density:
		 * 124 units on a pad, otherwise 30.
		 */
		protected View genFooter(Context context) {
			if (mFooterView == null) {
				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER);
				mFooterView.setTextColor(Color.WHITE);
				if (HamiMusic.isPad()) {
					mFooterView.setTextSize(30);
					mFooterView.setHeight((int) (124 * HamiMusic.DISPLAY_METRICS.density));
				} else {
					mFooterView.setTextSize(12);
					mFooterView.setHeight((int) (30 * HamiMusic.DISPLAY_METRICS.density));
				}
			}
			mFooterView.setText(new StringBuilder().append(mSingerList.size()).append(" 位歌手").toString());
			return mFooterView;
		}

		public class ViewHolder {
			RelativeLayout layout;
			TextView singerName;
			RelativeLayout noFileLayout;
			TextView noFileCount;
			TextView total;
		}

		/**
		 * Recycled rows are reused only when their tag is this class's ViewHolder; otherwise a
		 * fresh row is inflated and tagged.
		 */
		protected View genBody(Context context, View view, Object element, int position) {
			if (null == inflater) {
				inflater = LayoutInflater.from(context);
			}
			ViewHolder viewHolder;
			if (view != null && view.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				view = inflater.inflate(R.layout.by_singer_list_body, null);
				viewHolder = new ViewHolder();
				viewHolder.layout = (RelativeLayout) view.findViewById(R.id.by_singer_list_layout);
				viewHolder.singerName = (TextView) view.findViewById(R.id.by_singer_list_name);
				viewHolder.noFileLayout = (RelativeLayout) view.findViewById(R.id.by_singer_list_statistics_layout);
				viewHolder.noFileCount = (TextView) view.findViewById(R.id.by_singer_list_nofile);
				viewHolder.total = (TextView) view.findViewById(R.id.by_singer_list_total);
				view.setTag(viewHolder);
			}
			// Only the last singer row gets the second background; with 3 singers, positions 0 and
			// 1 use bg1 and position 2 uses bg2.
			if (position < mSingerList.size() - 1)
				viewHolder.layout.setBackgroundResource(R.drawable.list_49_bg1);
			else
				viewHolder.layout.setBackgroundResource(R.drawable.list_49_bg2);

			if (element instanceof SingerDBean) {
				final SingerDBean singer = (SingerDBean) element;
				viewHolder.singerName.setText(singer.SINGER_NAME);

				// The singer's key plus a suffix is written onto each field, so the async callback
				// can look up the views by tag. If the row has since been recycled for another
				// singer, the tags no longer match, the lookup finds nothing and the stale counts
				// are not written.
				viewHolder.total.setTag(new StringBuilder().append(singer.getKey()).append("@total").toString());
				viewHolder.noFileCount.setTag(new StringBuilder().append(singer.getKey()).append("@noFileCount").toString());
				viewHolder.noFileLayout.setTag(new StringBuilder().append(singer.getKey()).append("@noFileLayout").toString());

				// Each bind starts a new database query, so every redraw recounts totals and
				// missing files for the visible rows.
				DataManager.getInstance().getSongsBySinger(singer, new IDataGetCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void getData(Object result) {
						final List<SongDBean> songs = (List<SongDBean>) result;// 資料庫查詢結果

						Activity activity = ((Activity) getContext());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RelativeLayout nofileLayout;
								TextView textView;

								// 資料庫所有資料
								View view = mList.findViewWithTag(new StringBuilder().append(singer.getKey()).append("@total").toString());
								if (view != null) {
									textView = (TextView) view;
									textView.setText(String.valueOf(songs.size()));
								}
								// 資料庫所有資料中是否有漏檔
								int nofile = songs.size();
								for (SongDBean song : songs) {
									if (song.isSongExists()) {
										nofile--;
									}
								}
								view = mList.findViewWithTag(new StringBuilder().append(singer.getKey()).append("@noFileCount").toString());
								if (view != null) {
									textView = (TextView) view;
									textView.setText(String.valueOf(nofile));
								}
								view = mList.findViewWithTag(new StringBuilder().append(singer.getKey()).append("@noFileLayout").toString());
								if (view != null) {
									nofileLayout = (RelativeLayout) view;
									if (nofile == 0) {
										nofileLayout.setVisibility(View.INVISIBLE);
									} else {
										nofileLayout.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}
				});

			}
			return view;
		}
	}

	/**
	 * Builds the four fixed long-press menu rows from position alone; the element argument is not
	 * read.
	 */
	class GenLongClickItemView extends GenView {

		private LayoutInflater inflater;

		public class ViewHolder {
			ImageView image;
			TextView text;
		}

		protected View genBody(Context context, View view, Object element, int position) {
			if (null == inflater) {
				inflater = LayoutInflater.from(context);
			}
			ViewHolder viewHolder;
			if (view != null && view.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				view = inflater.inflate(R.layout.long_click, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) view.findViewById(R.id.long_click_image);
				viewHolder.text = (TextView) view.findViewById(R.id.long_click_text);
				view.setTag(viewHolder);
			}
			switch (position) {
			case 0:
				viewHolder.image.setImageResource(R.drawable.icon_add2list);
				viewHolder.text.setText("加入清單");
				break;
			case 1:
				viewHolder.image.setImageResource(R.drawable.icon_add2current);
				viewHolder.text.setText("加入現正播放");
				break;
			case 2:
				viewHolder.image.setImageResource(R.drawable.icon_play);
				viewHolder.text.setText("循序播放");
				break;
			case 3:
				viewHolder.image.setImageResource(R.drawable.icon_random);
				viewHolder.text.setText("隨機播放");
				break;
			}
			return view;
		}
	}

	/**
	 * Both completion and change deliver the raw singer list, which filterSingersBySong narrows
	 * before the result is posted to the handler. The posting keeps adapter updates on the
	 * handler's thread whatever thread the callback ran on.
	 */
	class SingerCallback implements IDataCallback {

		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(List<?> data) {
			List<SingerDBean> singerList = (List<SingerDBean>) data;
			DataManager.getInstance().filterSingersBySong(singerList, new IDataGetCallback() {
				@Override
				public void getData(Object result) {
					Message msg = handler.obtainMessage(NOTIFICATION_SINGERLISTENER);
					msg.obj = result;
					handler.sendMessage(msg);
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onChanged(List<?> data) {
			List<SingerDBean> singerList = (List<SingerDBean>) data;
			DataManager.getInstance().filterSingersBySong(singerList, new IDataGetCallback() {
				@Override
				public void getData(Object result) {
					Message msg = handler.obtainMessage(NOTIFICATION_SINGERLISTENER);
					msg.obj = result;
					handler.sendMessage(msg);
				}
			});
		}

	}

	/**
	 * Replaces the song list used by the tool buttons and posts a redraw so rows recount their
	 * songs.
	 */
	class SongCallback implements IDataCallback {

		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(List<?> data) {
			mSongList = (List<SongDBean>) data;
			handler.sendEmptyMessage(NOTIFICATION_REFRESH);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onChanged(List<?> data) {
			mSongList = (List<SongDBean>) data;
			handler.sendEmptyMessage(NOTIFICATION_REFRESH);
		}

	}

	/**
	 * Created with no Looper argument, so it runs on the thread that built this view; every
	 * adapter change is funneled through it.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTIFICATION_SINGERLISTENER:
				// A null result is skipped, so the previous singer list stays on screen.
				if (msg.obj != null) {
					mSingerList = (List<SingerDBean>) msg.obj;
					// The adapter gets the new list object, so the adapter and the position checks
					// in the click listeners keep indexing the same list.
					mAdapter.setData(mSingerList, true);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case NOTIFICATION_REFRESH:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
