/*
 * Shows one folder of the device's song tree as a list, from the tree that DataManager hands to a
 * registered callback. Each delivery walks the tree down to the folder named by the "root" extra,
 * sums and sorts that folder's children, and posts the node to a Handler, which swaps it into the
 * adapter. Tapping a song flattens the shown rows into a playlist and plays from that song's
 * index, while tapping a folder opens another instance of this activity on it. Long-press and the
 * select-all button open menus that add songs to a saved list or the current queue, or play them
 * in order or shuffled. The callback is registered in the view's constructor and removed in
 * onDestroy.
 */
package com.weldevan.hamimusic.activity.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.adapter.SelectAllAdapter;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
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

public class Sdcard extends TemplateActivity {
	RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	SdcardDetailView mSdcardDetailView;
	RelativeLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLayout = new RelativeLayout(this);
		mSdcardDetailView = new SdcardDetailView(this);
		mLayout.addView(mSdcardDetailView, mParam);

		setView(mLayout);
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops DataManager from calling applyData on this view once the activity is
		// gone.
		mSdcardDetailView.Destroy();
	}

	/**
	 * Owns the list, the footer count and the flattened playlist state; every data update arrives
	 * through mSdcardSongCallback.
	 */
	class SdcardDetailView extends RelativeLayout implements android.view.View.OnClickListener {
		ListView mList;
		ImageView mRandom;
		ImageView mSelectAll;
		GeneralAdapter mAdapter;
		GeneralAdapter mLongClickAdapter;
		TextView mSonglistName;
		/**
		 * The node whose children are the rows on screen; only the Handler replaces it.
		 */
		NodeBean mRootNode = new NodeBean();
		File mRootDir = null;
		/**
		 * Sum of getCount over the shown children, recomputed on each applyData and printed by the
		 * footer.
		 */
		int mSongsCount;
		/**
		 * Songs of the shown rows flattened in display order, paired with a map from full path to
		 * index in that list; getSdcardSongList rebuilds both.
		 */
		private List<SdcardSongDBean> mSdcardSongList = new ArrayList<SdcardSongDBean>();
		private Map<String, Integer> mSdcardSongMap = new HashMap<String, Integer>();
		SdcardSongCallback mSdcardSongCallback = new SdcardSongCallback();

		public void Destroy() {
			DataManager.getInstance().unregisterSdcardSongListener(mSdcardSongCallback);
		}

		/**
		 * Yields -1 when the path is absent, so getSdcardSongList must run first for the map to
		 * reflect the current rows.
		 */
		private int getSdcardSongPosition(String fullpath) {
			int position = -1;
			synchronized (mSdcardSongMap) {
				if (mSdcardSongMap.containsKey(fullpath)) {
					position = mSdcardSongMap.get(fullpath);
				}
			}
			return position;
		}

		/**
		 * Depth-first: a song node is appended and mapped to pos, a folder node recurses into its
		 * children in order, any other node adds nothing; the next free index is returned.
		 * Example: rows [folder A {x, y}, song z] map x to 0, y to 1, z to 2 and return 3.
		 */
		private int collectSdcardSongs(List<SdcardSongDBean> list, NodeBean parent, int pos) {
			if (parent.parent instanceof SdcardSongDBean) {
				SdcardSongDBean obj = (SdcardSongDBean) parent.parent;
				list.add(obj);
				mSdcardSongMap.put(obj.FULLPATH, pos++);
			} else if (parent.parent instanceof File) {
				List<NodeBean> children = parent.children;
				for (int i = 0; i < children.size(); i++) {
					pos = collectSdcardSongs(list, children.get(i), pos);
				}
			}
			return pos;
		}

		/**
		 * Locks are taken in the order list, map, adapter. The returned object is the shared field
		 * itself, so a later call rewrites the list an earlier caller still holds.
		 */
		private List<SdcardSongDBean> getSdcardSongList() {
			synchronized (mSdcardSongList) {
				synchronized (mSdcardSongMap) {
					synchronized (mAdapter) {
						@SuppressWarnings("unchecked")
						List<NodeBean> list = (List<NodeBean>) mAdapter.getData();
						mSdcardSongList.clear();
						int pos = 0;
						for (int i = 0; i < list.size(); i++) {
							pos = collectSdcardSongs(mSdcardSongList, list.get(i), pos);
						}
						return mSdcardSongList;
					}
				}
			}
		}

		/**
		 * data.get(0) is taken as the top of the tree. The ancestors of mRootDir are collected
		 * from itself up to the filesystem root, then matched level by level from just below that
		 * root. Example: /sdcard/Music gives [/sdcard/Music, /sdcard, /]; the walk matches
		 * /sdcard, then /sdcard/Music. If a level has no match, the deepest node matched so far is
		 * shown.
		 */
		private synchronized void applyData(List<NodeBean> data) {
			NodeBean now = data.get(0);
			File file = mRootDir;

			List<File> fileInPath = new ArrayList<File>();
			fileInPath.add(file);
			while (file.getParentFile() != null) {
				file = file.getParentFile();
				fileInPath.add(file);
			}

			synchronized (now.children) {
				for (int i = fileInPath.size() - 2; i >= 0; i--) {
					file = fileInPath.get(i);
					int index = -1;
					for (int n = 0; n < now.children.size(); n++) {
						NodeBean nb = now.children.get(n);
						// File.equals compares abstract paths, so a node matches only when its
						// stored path is spelled the same as the ancestor's.
						if (nb.parent.equals(file)) {
							index = n;
							break;
						}
					}
					if (index >= 0) {
						now = now.children.get(index);
					} else {
						break;
					}
				}

				// Reset before summing, because applyData runs again on every onChanged.
				mSongsCount = 0;
				for (NodeBean nb : now.children) {
					mSongsCount += nb.getCount();
				}

				// Sorts the shared children list in place, which is why this runs under the lock
				// on now.children.
				Collections.sort(now.children, new NodeBeanComparator(NodeBeanComparator.Order.ASC));

				// The Handler was built on the thread that created the view, so the adapter is
				// changed there rather than on whichever thread called applyData.
				Message msg = mNotifyAdapterHandler.obtainMessage();
				msg.obj = now;
				mNotifyAdapterHandler.sendMessage(msg);

			}
		}

		Handler mNotifyAdapterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj != null && msg.obj instanceof NodeBean) {
					mRootNode = (NodeBean) msg.obj;
					mAdapter.setData(mRootNode.children, true);
				}
				// Runs even when no node came with the message.
				mAdapter.notifyDataSetChanged();
			};
		};

		/**
		 * Both events take the same path, each holding the delivered list's lock while the tree is
		 * walked and sorted.
		 */
		class SdcardSongCallback implements IDataCallback {
			@Override
			public void onComplete(List<?> data) {
				synchronized (data) {
					applyData((List<NodeBean>) data);
				}
			}

			@Override
			public void onChanged(List<?> data) {
				synchronized (data) {
					applyData((List<NodeBean>) data);
				}
			}

		}

		/**
		 * Inflates the shared song-list detail layout, wires the buttons and list listeners, and
		 * registers for data last.
		 */
		public SdcardDetailView(Context c) {
			super(c);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_songlist_detail, this, true);

			mSonglistName = (TextView) findViewById(R.id.songlist_detail_info_desc);
			mRandom = (ImageView) findViewById(R.id.songlist_detail_tool_random);
			mSelectAll = (ImageView) findViewById(R.id.songlist_detail_tool_selectall);
			mList = (ListView) findViewById(R.id.songlist_detail_list);

			// The extra holds the absolute path of the folder to show, and is also shown as the
			// title, truncated from the start.
			String filepath = Sdcard.this.getIntent().getExtras().getString("root");
			if (filepath == null || !new File(filepath).exists()) {
				Sdcard.this.finish();
			}
			mRootDir = new File(filepath);

			// Replaced on each long press: songs get an adapter built with 2, folders one built
			// with 4.
			mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(), 4);

			mRandom.setOnClickListener(this);
			mSelectAll.setOnClickListener(this);
			mAdapter = new GeneralAdapter(getContext(), new GenSdcardDetailListItemView());
			// Starts on the empty children of a fresh node; rows appear once the callback has
			// delivered data.
			mAdapter.setData(mRootNode.children, true);
			mList.setAdapter(mAdapter);

			mSonglistName.setEllipsize(TextUtils.TruncateAt.START);
			mSonglistName.setText(mRootDir.getAbsolutePath());

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A song row plays only if its file still exists. A folder row opens a new
					// screen only if listFiles returns at least one entry of any kind.
					NodeBean nb = (NodeBean) mAdapter.getItem(position);

					if (nb.parent instanceof SdcardSongDBean) {
						File file = new File(((SdcardSongDBean) nb.parent).FULLPATH);
						if (file.exists()) {
							try {
								// The playlist must be set from getSdcardSongList before the
								// lookup, because that call is what fills the path-to-index map.
								MediaController.getInstance().setPlaylist("song", getSdcardSongList());
								int position2 = getSdcardSongPosition(((SdcardSongDBean) nb.parent).FULLPATH);
								if (position2 >= 0) {
									MediaController.getInstance().play("song", position2, null);
								}
							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getContext(), "歌曲不存在", Toast.LENGTH_SHORT).show();
						}
					} else {
						File file = (File) nb.parent;
						File[] files = file.listFiles();
						if (files != null && files.length > 0) {
							Intent i2 = new Intent(getContext(), Sdcard.class);
							Bundle bn2 = new Bundle();
							bn2.putString("root", file.getAbsolutePath());
							i2.putExtras(bn2);
							getContext().startActivity(i2);
						}
					}
				}
			});

			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					synchronized (mRootNode) {
						// The footer row holds no node; the press is consumed so no tap follows on it.
						if (position >= mRootNode.children.size()) {
							return true;
						}
						final NodeBean item = mRootNode.children.get(position);
						String title = "";
						if (item.parent instanceof SdcardSongDBean) {
							title = ((SdcardSongDBean) item.parent).SONG_NAME;
							// A fresh adapter per press, so the dialog's row count follows the
							// type of the pressed item.
							mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(), 2);
						} else if (item.parent instanceof File) {
							title = ((File) item.parent).getName();
							mLongClickAdapter = new GeneralAdapter(getContext(), new GenLongClickItemView(), 4);
						}

						new AlertDialog.Builder(Sdcard.this).setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:// 加入播放清單
									// Entries are "fullpath*SdcardSongDBean" joined with "|".
									// Example: a folder holding a and b gives
									// "/x/a*SdcardSongDBean|/x/b*SdcardSongDBean". Every listFiles
									// entry is included, and a null listing yields an empty
									// string.
									StringBuilder sb = new StringBuilder();
									if (item.parent instanceof SdcardSongDBean) {
										sb.append(((SdcardSongDBean) item.parent).FULLPATH).append("*").append(SdcardSongDBean.class.getSimpleName());
									} else if (item.parent instanceof File) {
										File[] list = ((File) item.parent).listFiles();
										for (File f : list != null ? list : new File[0]) {
											if (sb.length() != 0) {
												sb.append("|");
											}
											sb.append(f.getAbsolutePath()).append("*").append(SdcardSongDBean.class.getSimpleName());
										}
									}

									// Add2List receives the packed string under the "song" key.
									Intent i = new Intent(Sdcard.this, Add2List.class);
									Bundle bn = new Bundle();
									bn.putString("song", sb.toString());
									i.putExtras(bn);
									Sdcard.this.startActivity(i);
									break;
								case 1:// 加入目前播放

									if (item.parent instanceof SdcardSongDBean) {
										Util.addCurrSonglist(((SdcardSongDBean) item.parent), Sdcard.this);
									} else if (item.parent instanceof File) {
										// A folder adds the songs its node gathers through
										// getSdcardSongList.
										Util.addCurrSonglist(item.getSdcardSongList(), Sdcard.this);
									}
									break;
								case 2:
									// Both play rows request a song list from DataManager and play
									// what it returns; the boolean is false for the in-order row
									// and true for the shuffle row.
									DataManager.getInstance().getSdcardSongList(new IDataGetCallback() {
										@Override
										public void getData(Object song) {
											if (song != null && song instanceof List<?>) {
												@SuppressWarnings("unchecked")
												List<SdcardSongDBean> list = (List<SdcardSongDBean>) song;
												Util.playSongList(getContext(), list, "song", false, null);
											}
										}
									});
									break;
								case 3:
									DataManager.getInstance().getSdcardSongList(new IDataGetCallback() {
										@Override
										public void getData(Object song) {
											if (song != null && song instanceof List<?>) {
												@SuppressWarnings("unchecked")
												List<SdcardSongDBean> list = (List<SdcardSongDBean>) song;
												Util.playSongList(getContext(), list, "song", true, null);
											}
										}
									});
									break;
								}
							}
						}).setTitle(title).show();

						// Consuming the long press keeps a tap from also firing on the same row.
						return true;
					}
				}
			});
			// Comes after mAdapter and mRootDir are set, since applyData and the Handler read
			// both.
			DataManager.getInstance().registerSdcardSongListener(mSdcardSongCallback);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.songlist_detail_tool_random:
				// Shuffles the songs flattened from the rows currently shown.
				Util.playSongList(getContext(), getSdcardSongList(), "song", true, null);
				break;
			case R.id.songlist_detail_tool_selectall:
				// Menu rows come from SelectAllAdapter, and which maps to add-to-list,
				// add-to-current, in-order and shuffle like the long-press menu.
				new AlertDialog.Builder(Sdcard.this).setTitle("功能選單").setAdapter(new SelectAllAdapter(Sdcard.this, 0), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Flattened once for the first two rows; the play rows flatten again into
						// the same shared list.
						List<SdcardSongDBean> list = getSdcardSongList();
						switch (which) {
						case 0:
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < list.size(); i++) {
								if (sb.length() != 0) {
									sb.append("|");
								}
								sb.append(list.get(i).FULLPATH).append("*").append(SdcardSongDBean.class.getSimpleName());
							}

							Intent i = new Intent(Sdcard.this, Add2List.class);
							// This launch sets FLAG_ACTIVITY_NEW_TASK; the long-press launch of
							// Add2List does not.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bn = new Bundle();
							bn.putString("song", sb.toString());
							i.putExtras(bn);
							Sdcard.this.startActivity(i);
							break;
						case 1:// 加入目前播放
							Util.addCurrSonglist(list, Sdcard.this);
							break;
						case 2:
							Util.playSongList(getContext(), getSdcardSongList(), "song", false, null);
							break;
						case 3:
							Util.playSongList(getContext(), getSdcardSongList(), "song", true, null);
							break;
						}
					}
				}).show();

				break;
			}
		}

		/**
		 * Each row's icon and label follow its position 0 to 3, matching the which values handled
		 * in the long-press dialog.
		 */
		class GenLongClickItemView extends GenView {
			private LayoutInflater inflater;

			@Override
			protected View genBody(Context context, View convertView, Object bean, int position) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				ViewHolder holder;
				// A recycled view is reused only if its tag is this ViewHolder type; anything else
				// is inflated fresh.
				if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
					convertView = inflater.inflate(R.layout.long_click, null);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.long_click_layout);
					holder.image = (ImageView) convertView.findViewById(R.id.long_click_image);
					holder.text = (TextView) convertView.findViewById(R.id.long_click_text);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				switch (position) {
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

			public class ViewHolder {
				RelativeLayout layout;
				ImageView image;
				TextView text;
			}
		}

		/**
		 * Builds the file and song rows and a footer that prints the song total.
		 */
		class GenSdcardDetailListItemView extends GenView {
			private TextView mFooterView;

			@Override
			protected View genFooter(Context context) {
				if (mFooterView == null) {
					DisplayMetrics dm = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

					mFooterView = new TextView(context);
					mFooterView.setGravity(Gravity.CENTER);
					mFooterView.setTextColor(Color.WHITE);
					if (HamiMusic.isPad()) {
						mFooterView.setTextSize(30);
						mFooterView.setHeight(76 * 2);
					} else {
						mFooterView.setTextSize(12);
						mFooterView.setHeight((int) (30 * dm.density));
					}
				}
				mFooterView.setText(new StringBuilder().append(mSongsCount).append(" 首歌曲").toString());
				return mFooterView;
			}

			private LayoutInflater inflater;

			@SuppressWarnings("deprecation")
			@Override
			protected View genBody(Context context, View convertView, Object bean, int position) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}

				ViewHolder holder;
				if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
					convertView = inflater.inflate(R.layout.playlist_sdcard_list_body_child, null);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.playlist_list_body_child_layout);
					holder.folder = (ImageView) convertView.findViewById(R.id.playlist_list_body_child_foldericon);
					holder.name = (TextView) convertView.findViewById(R.id.playlist_list_body_child_name);
					holder.desc1 = (TextView) convertView.findViewById(R.id.playlist_list_body_child_desc1);
					holder.desc2 = (TextView) convertView.findViewById(R.id.playlist_list_body_child_desc2);
					holder.flipper = (ViewFlipper) convertView.findViewById(R.id.playlist_list_body_child_flipper);
					holder.count = (TextView) convertView.findViewById(R.id.playlist_list_body_child_total);
					holder.time = (TextView) convertView.findViewById(R.id.playlist_list_body_child_time);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				// Rows before the adapter's last position use one background and the last uses
				// another.
				if (position < mAdapter.getCount() - 1) {
					holder.layout.setBackgroundResource(R.drawable.list_64_bg1);
				} else {
					holder.layout.setBackgroundResource(R.drawable.list_64_bg2);
				}

				// Recycled views keep the previous row's state, so visibility and text are cleared
				// before the row is filled.
				holder.desc2.setVisibility(View.GONE);
				holder.folder.setVisibility(View.GONE);
				holder.desc1.setText("");
				holder.desc2.setText("");

				NodeBean nb = (NodeBean) bean;
				// Folders show flipper page 0 with the folder's count; songs show page 1 with the
				// track time.
				if (nb.parent instanceof File) {
					File file = (File) nb.parent;
					holder.flipper.setDisplayedChild(0);
					holder.folder.setVisibility(View.VISIBLE);
					holder.count.setText(new StringBuilder().append(nb.getCount()).toString());
					holder.name.setText(file.getName());
					holder.desc1.setText(file.getAbsolutePath());
				} else {
					SdcardSongDBean song = (SdcardSongDBean) nb.parent;
					holder.flipper.setDisplayedChild(1);
					holder.desc2.setVisibility(View.VISIBLE);
					holder.name.setText(song.SONG_NAME);
					// Shown as "singer-album".
					holder.desc1.setText(new StringBuilder().append(song.SINGER_NAME).append("-").append(song.ALBUM_NAME).toString());
					holder.time.setText(song.TRACK_TIME);
				}

				return convertView;
			}

			public class ViewHolder {
				RelativeLayout layout;
				ImageView folder;
				TextView name;
				TextView desc1;
				TextView desc2;
				ViewFlipper flipper;
				TextView count;
				TextView time;
			}
		}
	}
}
