/*
 * Shows a music playlist screen built around an expandable list with three groups in a fixed
 * order: smart song lists, songs and folders found on external storage, and the user's own lists.
 * A separate row above the list shows the current play queue with its total and missing-file
 * counts. DataManager listener callbacks replace the held lists, then apply methods post a put
 * into mChildData and a notifyDataSetChanged to the UI thread. Tapping a child opens
 * SonglistDetail or Sdcard, or plays a storage song, and long-pressing one opens an action dialog
 * fed by a pipe-joined "path*type" string. The search row runs a background storage scan that
 * hands each progress step to a UI-thread handler with wait/notify, then writes the found songs
 * through DataManager.
 */
package com.weldevan.hamimusic.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.adapter.GeneralExpandableAdapter;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.playlist.Sdcard;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.bean.NodeBean;
import com.weldevan.hamimusic.bean.NodeBeanComparator;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.CustomizedView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity holding one PlaylistView that fills a RelativeLayout; the long-press dialog for that
 * view's list is built here, because the list is registered for context menus against this
 * activity.
 */
public class Playlist extends ChangeViewTemplateActivity {
	private RelativeLayout.LayoutParams mPlaylistViewParam = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private RelativeLayout mLayout;
	private PlaylistView mPlaylistView;
	/**
	 * Created while the activity is being constructed, so it is bound to the main thread; worker
	 * threads in PlaylistView post their adapter updates through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Rebuilt on every long-press; its count (4, or 5 for the user's own lists) decides how many
	 * action rows GenLongClickItemView renders and so which click indices can occur.
	 */
	private GeneralAdapter mLongClickAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole view tree, including every listener registration made by the PlaylistView
		// constructor, exists before setView and super.onCreate run.
		mLayout = new RelativeLayout(this);
		mPlaylistView = new PlaylistView(this);
		mLayout.addView(mPlaylistView, mPlaylistViewParam);
		setView(mLayout);
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
	}

	/**
	 * Opens an AlertDialog instead of filling the context menu. Only child rows react; a
	 * long-press on a group header returns after super with nothing shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because mList, an ExpandableListView, is the only view registered for
		// context menus.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int packedPositionType = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

		if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			PlaylistView.PlaylistAdapter adapter = mPlaylistView.getAdapter();
			Object obj = adapter.getChild(groupPosition, childPosition);
			// Final because the dialog listener reads it later. It holds "|"-separated entries. A
			// songlist contributes its stored LIST string; storage songs are written as
			// FULLPATH*SdcardSongDBean, e.g. two songs give
			// "/a/x.mp3*SdcardSongDBean|/a/y.mp3*SdcardSongDBean".
			final StringBuilder idList = new StringBuilder();
			String name = "";
			mLongClickAdapter = new GeneralAdapter(this, new GenLongClickItemView(), 4);
			if (obj instanceof SonglistDBean) {
				SonglistDBean songlist = (SonglistDBean) obj;
				idList.append(songlist.LIST);
				name = songlist.NAME;
				// Index 2 is GROUP_MYLIST in the group order set by the PlaylistView constructor;
				// the fifth row makes GenLongClickItemView render index 4.
				if (groupPosition == 2) {
					// my list group, also offers delete
					mLongClickAdapter = new GeneralAdapter(this, new GenLongClickItemView(),
							5);
				}
			} else if (obj instanceof NodeBean) {
				NodeBean node = (NodeBean) obj;
				// A folder node leaves name empty, so the dialog has no title. It gathers every
				// song node currently in the storage group through getSdcardSongList, not only the
				// songs inside this folder.
				if (node.parent instanceof File) {
					List<SdcardSongDBean> folderSongs = node.getSdcardSongList();
					for (SdcardSongDBean song : folderSongs) {
						if (idList.length() > 0) {
							idList.append("|");
						}
						idList
								.append(song.FULLPATH)
								.append("*")
								.append(SdcardSongDBean.class.getSimpleName());
					}
				} else if (node.parent instanceof SdcardSongDBean) {
					SdcardSongDBean song = (SdcardSongDBean) node.parent;
					name = song.SONG_NAME;
					idList
							.append(song.FULLPATH)
							.append("*")
							.append(SdcardSongDBean.class.getSimpleName());
				}
			}

			// The which index of a click equals the row index passed to
			// GenLongClickItemView.genBody, so cases 0-4 here must stay matched to the icons and
			// labels there.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setAdapter(mLongClickAdapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							Bundle bundle = null;
							switch (which) {
								case 0: // add to list
									intent = new Intent(Playlist.this, Add2List.class);
									bundle = new Bundle();
									bundle.putString("song", idList.toString());
									intent.putExtras(bundle);
									Playlist.this.startActivity(intent);
									break;
								case 1: // add to current list
									// getMediaPlayerList resolves the id string into media beans
									// and returns them through the callback; any result that is
									// not a List is dropped silently.
									DataManager.getInstance().getMediaPlayerList(
											idList.toString(),
											new IDataGetCallback() {

												@Override
												public void getData(Object obj) {
													if (obj != null && obj instanceof List<?>) {
														Util.addCurrSonglist(
																(List<MediaBaseDBean>) obj,
																Playlist.this);
													}
												}
											});

									break;
								case 2: // order play
									// Cases 2 and 3 differ only in the boolean passed to
									// Util.playSongList: false here, true for random play.
									DataManager.getInstance().getMediaPlayerList(
											idList.toString(),
											new IDataGetCallback() {

												@Override
												public void getData(Object obj) {
													if (obj != null && obj instanceof List<?>) {
														Util.playSongList(
																Playlist.this,
																(List<MediaBaseDBean>) obj,
																"song",
																false,
																null);
													}
												}
											});

									break;
								case 3: // random play
									DataManager.getInstance().getMediaPlayerList(
											idList.toString(),
											new IDataGetCallback() {

												@Override
												public void getData(Object obj) {
													if (obj != null && obj instanceof List<?>) {
														Util.playSongList(
																Playlist.this,
																(List<MediaBaseDBean>) obj,
																"song",
																true,
																null);
													}
												}
											});
									break;
								case 4: // delete
									// Reachable only when the adapter was built with 5 rows. The
									// type check keeps deletion to SonglistDBean children, and the
									// null callback means no result is handled here.
									if (obj instanceof SonglistDBean) {
										SonglistDBean tmpSonglist = (SonglistDBean) obj;
										DataManager.getInstance().deleteMySonglist(
												tmpSonglist,
												null);
									}
									break;
							}

						}
					}).setTitle(name);
			builder.show();
		}
	}

	/**
	 * Maps a dialog row index to an icon and label; an index above 4 leaves whatever the inflated
	 * or recycled row already shows.
	 */
	class GenLongClickItemView extends GenView {
		private LayoutInflater inflater;

		@Override
		protected View genBody(Context context, View convertView, Object element,
				int index) {
			ViewHolder holder = null;
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			// A convertView is reused only when its tag is this class's ViewHolder; anything else
			// is inflated fresh.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				convertView = inflater.inflate(R.layout.long_click, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.long_click_image);
				holder.text = (TextView) convertView.findViewById(R.id.long_click_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			switch (index) {
				case 0:
					holder.image.setImageResource(R.drawable.icon_add2list);
					holder.text.setText("加入清單");
					break;
				case 1:
					holder.image.setImageResource(R.drawable.icon_add2current);
					holder.text.setText("加入現正播放");
					break;
				case 2: {
					holder.image.setImageResource(R.drawable.icon_play);
					holder.text.setText("循序播放");
					break;
				}
				case 3: {
					holder.image.setImageResource(R.drawable.icon_random);
					holder.text.setText("隨機播放");
					break;
				}
				case 4: {
					holder.image.setImageResource(R.drawable.icon_delete);
					holder.text.setText("刪除");
					break;
				}
			}
			return convertView;
		}

		public class ViewHolder {
			ImageView image;
			TextView text;
		}
	}

	/**
	 * Owns the list widgets, the group and child data, the storage-scan state and every
	 * DataManager and EventManager registration of this screen.
	 */
	class PlaylistView extends CustomizedView implements View.OnClickListener {
		EditText mNewListName;
		ImageView mAdd;
		RelativeLayout mCurrent;
		RelativeLayout mCurrNoFileCountLayout;
		TextView mCurrNoFileCount;
		TextView mCurrTotal;
		ExpandableListView mList;

		PlaylistAdapter mAdapter = new PlaylistAdapter();
		/**
		 * Holds the three GROUP_* drawable ids; their order here fixes group positions 0, 1 and 2,
		 * which the click and menu code test by number.
		 */
		List<Object> mGroupData = new ArrayList<Object>();
		/**
		 * Maps each GROUP_* id to that group's child list. New data reaches the screen through
		 * put() on this map followed by notifyDataSetChanged, never by handing the adapter new
		 * objects.
		 */
		Map<Object, List<?>> mChildData = new HashMap<Object, List<?>>();

		/**
		 * These four fields are replaced wholesale by the matching callback classes below rather
		 * than mutated in place.
		 */
		List<SonglistDBean> mSmartList = new ArrayList<SonglistDBean>();
		List<SonglistDBean> mMyList = new ArrayList<SonglistDBean>();
		List<MediaBaseDBean> mCurrentList = new ArrayList<MediaBaseDBean>();
		NodeBean mSdcardNode = new NodeBean();

		public PlaylistView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.playlist, this, true);
			mNewListName = (EditText) findViewById(R.id.playlist_new_edittext);
			mAdd = (ImageView) findViewById(R.id.playlist_new_add);
			mCurrent = (RelativeLayout) findViewById(R.id.playlist_current_layout);
			mCurrNoFileCountLayout = (RelativeLayout) findViewById(R.id.playlist_current_statistics_layout);
			mCurrNoFileCount = (TextView) findViewById(R.id.playlist_current_nofile);
			mCurrTotal = (TextView) findViewById(R.id.playlist_current_total);
			mList = (ExpandableListView) findViewById(R.id.playlist_list);

			mAdd.setOnClickListener(this);
			mList.setAdapter(mAdapter);
			mAdapter.setGroupData(mGroupData);
			mAdapter.setChildData(mChildData);

			mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Groups 0 and 2 hold SonglistDBean children; group 1 holds NodeBean children
					// and is handled in the else branch.
					if (groupPosition != 1) {
						SonglistDBean songlist = (SonglistDBean) PlaylistView.this.mAdapter
								.getChild(groupPosition, childPosition);
						Intent intent = new Intent(Playlist.this, SonglistDetail.class);
						Bundle bundle = new Bundle();
						bundle.putString("list_name", songlist.NAME);
						// Smart children 0-3 select one detail type each; a smart child beyond
						// index 3 starts SonglistDetail with no listtype extra.
						if (groupPosition == 0) {
							// smart
							switch (childPosition) {
								case 0:
									bundle.putInt("listtype", SonglistDetail.SONGLIST_LASTBUY);
									break;
								case 1:
									bundle.putInt("listtype", SonglistDetail.SONGLIST_LASTDL);
									break;
								case 2:
									bundle.putInt("listtype", SonglistDetail.SONGLIST_LASTPLAY);
									break;
								case 3:
									bundle.putInt("listtype", SonglistDetail.SONGLIST_OFTENPLAY);
									break;
							}

						} else if (groupPosition == 2) {
							// my list
							bundle.putInt("listtype", SonglistDetail.SONGLIST_MYLIST);
						}
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						// sdcard
						if (childPosition != 0) {
							NodeBean node = (NodeBean) PlaylistView.this.mAdapter.getChild(
									groupPosition,
									childPosition);
							if (node.parent instanceof SdcardSongDBean) {
								File f = new File(((SdcardSongDBean) node.parent).FULLPATH);
								if (f.exists()) {
									// start playing song
									try {
										// getSdcardSongList is evaluated first and refills
										// mSdcardSongMap, so the position lookup on the next line
										// finds the indexes of the playlist just handed to
										// MediaController.
										MediaController.getInstance().setPlaylist(
												"song",
												getSdcardSongList());
										int pos = getSdcardSongPosition(((SdcardSongDBean) node.parent).FULLPATH);
										// A path missing from the map gives -1 and nothing plays.
										if (pos >= 0) {
											MediaController.getInstance().play("song", pos, null);
										}
									} catch (InvalidPlaylistException e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(Playlist.this, "歌曲不存在", Toast.LENGTH_SHORT).show();
								}

							} else {
								// Any node whose parent is not a song is treated as a folder here.
								File f = (File) node.parent;
								// Only a folder that lists at least one entry opens the Sdcard
								// activity; an empty folder, or one whose listing returns null,
								// does nothing.
								if (f.listFiles() != null && f.listFiles().length > 0) {
									Intent intent = new Intent(PlaylistView.this.getContext(),
											Sdcard.class);
									Bundle bundle = new Bundle();
									bundle.putString("root", f.getAbsolutePath());
									intent.putExtras(bundle);
									PlaylistView.this.getContext().startActivity(intent);
								}
							}
						}
					}
					// Returning false reports the click as not handled to the ExpandableListView.
					return false;
				}

			});

			mCurrent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Playlist.this, SonglistDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("list_name", "現正播放清單");
					bundle.putInt("listtype", SonglistDetail.SONGLIST_CURRPLAY);
					intent.putExtras(bundle);
					Playlist.this.startActivity(intent);
				}
			});

			// Called while mCurrentList is still the empty initial list, so the counts show 0
			// until CurrentSonglistCallback delivers data.
			validateCurrent();

			registerForContextMenu(mList);

			// The bean only feeds genDownloadMediaEventSignature; if its constructor throws, the
			// error is swallowed and null is passed instead.
			SongDBean mTmpSong = null;
			try {
				mTmpSong = new SongDBean(PlaylistView.this.getContext());
			} catch (Exception e) {

			}
			EventManager.getInstance().registerListener(
					EventManager.getInstance().genDownloadMediaEventSignature(mTmpSong),
					mSongDownloadCallback);

			mGroupData.clear();
			mGroupData.add(GROUP_SMART);
			mGroupData.add(GROUP_SDCARD);
			mGroupData.add(GROUP_MYLIST);
			// ReregisterCallback repeats this registration list and UnregisterCallback reverses
			// it, so a new listener must be added to all three places.
			DataManager.getInstance().registerSdcardSongListener(mSdcardSongCallback);
			DataManager.getInstance().registerMySonglistListener(mMySongListCallback);
			DataManager.getInstance().registerSmartSonglistListener(mSmartSongListCallback);
			DataManager.getInstance().registerCurrentSonglistListener(mCurrentSonglistCallback);
		}

		SongDownloadCallback mSongDownloadCallback = new SongDownloadCallback();

		/**
		 * Any download result triggers a recount of the current list; progress reports are
		 * ignored.
		 */
		class SongDownloadCallback implements IEventCallback {

			@Override
			public void result(Event event, Object result) {
				PlaylistView.this.validateCurrent();
			}

			@Override
			public void progress(Event event, int progress, String tmpPath) {
				return;
			}

		}

		SdcardSongCallback mSdcardSongCallback = new SdcardSongCallback();
		MySongListCallback mMySongListCallback = new MySongListCallback();
		SmartSongListCallback mSmartSongListCallback = new SmartSongListCallback();
		CurrentSonglistCallback mCurrentSonglistCallback = new CurrentSonglistCallback();

		/**
		 * Both methods expect data's first element to be the root NodeBean of the storage tree,
		 * then rebuild the storage group from it.
		 */
		class SdcardSongCallback implements IDataCallback {

			@Override
			public void onComplete(List<?> data) {
				synchronized (PlaylistView.this.mSdcardNode) {
					PlaylistView.this.mSdcardNode = (NodeBean) data.get(0);
				}
				PlaylistView.this.applySDCardListData();
			}

			@Override
			public void onChanged(List<?> data) {
				synchronized (PlaylistView.this.mSdcardNode) {
					PlaylistView.this.mSdcardNode = (NodeBean) data.get(0);
				}
				PlaylistView.this.applySDCardListData();
			}

		}

		/**
		 * Swaps in the new list of user songlists and republishes it under GROUP_MYLIST.
		 */
		class MySongListCallback implements IDataCallback {

			@Override
			public void onComplete(List<?> data) {
				synchronized (PlaylistView.this.mMyList) {
					PlaylistView.this.mMyList = (List<SonglistDBean>) data;
				}
				PlaylistView.this.applyMyListData();
			}

			@Override
			public void onChanged(List<?> data) {
				synchronized (PlaylistView.this.mMyList) {
					PlaylistView.this.mMyList = (List<SonglistDBean>) data;
				}
				PlaylistView.this.applyMyListData();
			}

		}

		/**
		 * Swaps in the new smart list and republishes it under GROUP_SMART.
		 */
		class SmartSongListCallback implements IDataCallback {

			@Override
			public void onComplete(List<?> data) {
				synchronized (PlaylistView.this.mSmartList) {
					PlaylistView.this.mSmartList = (List<SonglistDBean>) data;
				}
				PlaylistView.this.applySmartListData();
			}

			@Override
			public void onChanged(List<?> data) {
				synchronized (PlaylistView.this.mSmartList) {
					PlaylistView.this.mSmartList = (List<SonglistDBean>) data;
				}
				PlaylistView.this.applySmartListData();
			}

		}

		/**
		 * Swaps in the new current queue and recounts it instead of putting it in mChildData,
		 * since the queue is shown only in the header row.
		 */
		class CurrentSonglistCallback implements IDataCallback {

			@Override
			public void onComplete(List<?> data) {
				synchronized (PlaylistView.this.mCurrentList) {
					PlaylistView.this.mCurrentList = (List<MediaBaseDBean>) data;
				}
				validateCurrent();
			}

			@Override
			public void onChanged(List<?> data) {
				synchronized (PlaylistView.this.mCurrentList) {
					PlaylistView.this.mCurrentList = (List<MediaBaseDBean>) data;
				}
				validateCurrent();
			}

		}

		@Override
		public void UnregisterCallback() {
			super.UnregisterCallback();

			// Removes the same callback instances that the constructor and ReregisterCallback
			// register.
			EventManager.getInstance().unregisterListener(mSongDownloadCallback);
			DataManager.getInstance().unregisterSdcardSongListener(mSdcardSongCallback);
			DataManager.getInstance().unregisterMySonglistListener(mMySongListCallback);
			DataManager.getInstance().unregisterSmartSonglistListener(mSmartSongListCallback);
			DataManager.getInstance().unregisterCurrentSonglistListener(
					mCurrentSonglistCallback);
		}

		@Override
		public void ReregisterCallback() {
			super.ReregisterCallback();

			SongDBean mTmpSong = null;
			try {
				mTmpSong = new SongDBean(PlaylistView.this.getContext());
			} catch (Exception e) {

			}
			EventManager.getInstance().registerListener(
					EventManager.getInstance().genDownloadMediaEventSignature(mTmpSong),
					mSongDownloadCallback);
			DataManager.getInstance().registerSdcardSongListener(mSdcardSongCallback);
			DataManager.getInstance().registerMySonglistListener(mMySongListCallback);
			DataManager.getInstance().registerSmartSonglistListener(mSmartSongListCallback);
			DataManager.getInstance().registerCurrentSonglistListener(
					mCurrentSonglistCallback);
		}

		public PlaylistAdapter getAdapter() {
			return mAdapter;
		}

		/**
		 * Counts the current queue on a worker thread, because getSongSync queries the database,
		 * and posts each widget change back through runOnUiThread. Example: entries of types
		 * SongDBean (file missing), SdcardSongDBean and SongDBean (not found) give total 2 and
		 * missing 1.
		 */
		private void validateCurrent() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (PlaylistView.this.mCurrentList) {
						String currSonglist = Util.genSongListByMediaBaseDBean(
								PlaylistView.this.mCurrentList);

						// An empty or null queue string shows zeros and hides the missing-file
						// layout, then skips the lookups.
						if (currSonglist == null || currSonglist.length() == 0) {
							Playlist.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mCurrNoFileCountLayout.setVisibility(View.INVISIBLE);
									mCurrTotal.setText(String.valueOf(0));
									mCurrNoFileCount.setText(String.valueOf(0));
								}
							});
							return;
						}

						String[] arrs = currSonglist.split("\\|");
						// Resets the widgets to zero first, so stale counts from the previous
						// queue do not stay shown while the lookups run.
						Playlist.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mCurrTotal.setText("0");
								mCurrNoFileCount.setText("0");
								mCurrNoFileCountLayout.setVisibility(View.INVISIBLE);
							}
						});
						int nofile = 0, total = 0;
						for (String strtmp : arrs) {
							String id = Util.parseSonglistId(strtmp);
							String type = Util.parseSonglistType(strtmp);
							// A SongDBean entry counts only when the database returns it, and it
							// counts as missing when its file does not exist; types other than the
							// two tested add nothing.
							if (type.equals(SongDBean.class.getSimpleName())) {
								SongDBean songTmp = DataManager.getInstance().getSongSync(
										id);

								if (songTmp != null) {
									total++;
									if (!songTmp.isSongExists()) {
										nofile++;
									}
								}
							} else if (type.equals(SdcardSongDBean.class.getSimpleName())) {
								total++;
							}
						}

						final int totalCount = total;
						final int noFileCount = nofile;
						Playlist.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mCurrTotal.setText(String.valueOf(totalCount));
								mCurrNoFileCount.setText(String.valueOf(noFileCount));
								if (noFileCount == 0) {
									mCurrNoFileCountLayout.setVisibility(View.INVISIBLE);
								} else {
									mCurrNoFileCountLayout.setVisibility(View.VISIBLE);
								}
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}

		/**
		 * Builds the rows for all three groups; each row kind has its own holder class, and the
		 * instanceof test on the tag keeps a recycled row of one kind from being reused for
		 * another.
		 */
		public class PlaylistAdapter extends GeneralExpandableAdapter {

			private LayoutInflater inflater;

			class GroupViewHolder {
				RelativeLayout layout;
				ImageView name;
				ImageView expand;
			}

			class SonglistRowHolder {
				RelativeLayout layout;
				TextView name;
				RelativeLayout noFileLayout;
				TextView noFileCount;
				TextView total;
			}

			class CardRowHolder {
				RelativeLayout layout;
				ViewFlipper flipper;
				TextView count;
				TextView time;
				TextView desc1;
				ImageView folder;
				TextView name;
				TextView desc2;
			}

			class SearchRowHolder {
				ImageView search;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if (inflater == null) {
					inflater = LayoutInflater.from(Playlist.this);
				}
				// The storage group has a search row at child 0 and card rows after it; every
				// other group uses songlist rows.
				if (groupPosition == 1) {
					if (childPosition >= 1) {
						CardRowHolder holder = null;

						if (convertView == null
								|| !(convertView.getTag() instanceof CardRowHolder)) {
							convertView = inflater.inflate(
									R.layout.playlist_sdcard_list_body_child, null);
							holder = new CardRowHolder();
							holder.layout = (RelativeLayout) convertView
									.findViewById(R.id.playlist_list_body_child_layout);
							holder.folder = (ImageView) convertView
									.findViewById(R.id.playlist_list_body_child_foldericon);
							holder.name = (TextView) convertView
									.findViewById(R.id.playlist_list_body_child_name);
							holder.desc1 = (TextView) convertView
									.findViewById(R.id.playlist_list_body_child_desc1);
							holder.desc2 = (TextView) convertView
									.findViewById(R.id.playlist_list_body_child_desc2);
							holder.flipper = (ViewFlipper) convertView
									.findViewById(R.id.playlist_list_body_child_flipper);
							holder.count = (TextView) convertView
									.findViewById(R.id.playlist_list_body_child_total);
							holder.time = (TextView) convertView
									.findViewById(R.id.playlist_list_body_child_time);
							convertView.setTag(holder);
						} else {
							holder = (CardRowHolder) convertView.getTag();
						}

						// Heights are density-independent units scaled by screen density and
						// truncated, e.g. density 1.5 on a phone gives 103 px for the last row (69
						// × 1.5 = 103.5) and 112 px for the others (75 × 1.5 = 112.5).
						if (isLastChild) {
							holder.layout.setBackgroundResource(R.drawable.list_64_bg2);
							AbsListView.LayoutParams param = new AbsListView.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
							if (HamiMusic.isPad()) {
								param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 128);
							} else {
								param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 69);
							}
							holder.layout.setLayoutParams(param);
						} else {
							holder.layout.setBackgroundResource(R.drawable.list_64_bg1);
							AbsListView.LayoutParams param = new AbsListView.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

							if (HamiMusic.isPad()) {
								param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 137);
							} else {
								param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 75);
							}
							holder.layout.setLayoutParams(param);
						}

						Object obj = getChild(groupPosition, childPosition);
						if (obj instanceof NodeBean) {
							NodeBean node = (NodeBean) obj;
							// The second description, the folder icon and both texts are reset
							// before each bind because rows are recycled between folders and
							// songs.
							holder.desc2.setVisibility(View.GONE);
							holder.folder.setVisibility(View.GONE);
							holder.desc1.setText("");
							holder.desc2.setText("");
							// A folder shows flipper page 0 with its entry count and absolute
							// path; a song shows page 1 with singer-album and track time.
							if (node.parent instanceof File) {
								File f = (File) node.parent;
								holder.flipper.setDisplayedChild(0);
								holder.folder.setVisibility(View.VISIBLE);
								holder.count.setText(String.valueOf(node.getCount()));
								holder.name.setText(f.getName());
								holder.desc1.setText(f.getAbsolutePath());
							} else {
								SdcardSongDBean song = (SdcardSongDBean) node.parent;
								holder.flipper.setDisplayedChild(1);
								holder.desc2.setVisibility(View.VISIBLE);
								holder.name.setText(song.SONG_NAME);
								holder.desc1.setText(song.SINGER_NAME + "-"
										+ song.ALBUM_NAME);
								holder.time.setText(song.TRACK_TIME);
							}
						}
					} else if (childPosition == 0) {
						SearchRowHolder holder = null;
						if (convertView == null
								|| !(convertView.getTag() instanceof SearchRowHolder)) {
							convertView = inflater.inflate(
									R.layout.playlist_sdcard_list_body_child_1, null);
							holder = new SearchRowHolder();

							holder.search = (ImageView) convertView
									.findViewById(R.id.playlist_sdcard_list_body_child_1_search);

							convertView.setTag(holder);
						} else {
							holder = (SearchRowHolder) convertView.getTag();
						}

						// A new listener is attached on every bind, replacing the previous one;
						// tapping it starts refreshSdcardList.
						holder.search.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								PlaylistView.this.refreshSdcardList();
							}
						});
					}

				} else {

					SonglistRowHolder holder = null;
					if (convertView == null
							|| !(convertView.getTag() instanceof SonglistRowHolder)) {
						convertView = inflater.inflate(R.layout.playlist_list_body_child,
								null);
						holder = new SonglistRowHolder();

						holder.layout = (RelativeLayout) convertView
								.findViewById(R.id.playlist_list_body_child_layout);
						holder.name = (TextView) convertView
								.findViewById(R.id.playlist_list_body_child_name);

						holder.noFileLayout = (RelativeLayout) convertView
								.findViewById(R.id.playlist_list_body_child_statistics_layout);
						holder.noFileCount = (TextView) convertView
								.findViewById(R.id.playlist_list_body_child_nofile);
						holder.total = (TextView) convertView
								.findViewById(R.id.playlist_list_body_child_total);

						convertView.setTag(holder);
					} else {
						holder = (SonglistRowHolder) convertView.getTag();
					}

					// Songlist rows use their own heights: on a phone 59 for the last row and 55
					// for the others, on a pad 137 and 128.
					if (isLastChild) {
						holder.layout.setBackgroundResource(R.drawable.list_54_bg2);
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						if (HamiMusic.isPad()) {
							param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 137);
						} else {
							param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 59);
						}
						holder.layout.setLayoutParams(param);
					} else {
						holder.layout.setBackgroundResource(R.drawable.list_54_bg1);
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						if (HamiMusic.isPad()) {
							param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 128);
						} else {
							param.height = (int) (HamiMusic.DISPLAY_METRICS.density * 55);
						}
						holder.layout.setLayoutParams(param);
					}

					Object obj = getChild(groupPosition, childPosition);
					if (obj instanceof SonglistDBean) {
						SonglistDBean songlist = (SonglistDBean) obj;
						holder.name.setText(songlist.NAME);
						holder.noFileLayout.setVisibility(View.INVISIBLE);
						// An empty or null LIST shows zeros without a database lookup.
						if (songlist.LIST == null || songlist.LIST.equals("")) {
							holder.noFileCount.setText(String.valueOf(0));
							holder.total.setText(String.valueOf(0));
						} else {
							// The total is the number of "|"-separated entries even if
							// getMediaPlayerListSync resolves fewer beans. The lookup runs
							// synchronously during row binding, and only SongDBean entries can
							// count as missing.
							String[] arrs = songlist.LIST.split("\\|");
							holder.total.setText(String.valueOf(arrs.length));
							holder.noFileCount.setText(String.valueOf(0));
							List<MediaBaseDBean> songtmpList = DataManager.getInstance()
									.getMediaPlayerListSync(songlist.LIST);
							int count = 0;
							for (MediaBaseDBean base : songtmpList) {
								if (base instanceof SongDBean) {
									SongDBean tmpSong = (SongDBean) base;
									if (!tmpSong.isSongExists()) {
										count++;
									}
								}

							}
							holder.noFileCount.setText(String.valueOf(count));
							if (count != 0) {
								holder.noFileLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				return convertView;
			}

			/**
			 * Group objects are Integer drawable ids, so the header shows the id as an image; the
			 * expanded state swaps the background and the arrow icon.
			 */
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				if (inflater == null) {
					inflater = LayoutInflater.from(Playlist.this);
				}

				GroupViewHolder holder = null;
				if (convertView == null
						|| !(convertView.getTag() instanceof GroupViewHolder)) {
					convertView = inflater.inflate(R.layout.playlist_list_body_group,
							null);
					holder = new GroupViewHolder();
					holder.layout = (RelativeLayout) convertView
							.findViewById(R.id.playlist_list_body_group_layout);
					holder.name = (ImageView) convertView
							.findViewById(R.id.playlist_list_body_group_name);
					holder.expand = (ImageView) convertView
							.findViewById(R.id.playlist_list_body_group_expand);
					convertView.setTag(holder);
				} else {
					holder = (GroupViewHolder) convertView.getTag();
				}

				if (isExpanded) {
					holder.layout.setBackgroundResource(R.drawable.list_type_bg2);
					holder.expand.setImageResource(R.drawable.list_type_b02_up);
				} else {
					holder.layout.setBackgroundResource(R.drawable.list_type_bg1);
					holder.expand.setImageResource(R.drawable.list_type_b01_down);
				}

				Object obj = mAdapter.getGroup(groupPosition);

				if (obj instanceof Integer) {
					holder.name.setImageResource((Integer) obj);
				}

				return convertView;
			}

		}

		/**
		 * Filled by getSdcardSongList: the list holds the storage songs in child order, and the
		 * map gives each FULLPATH its index in that list.
		 */
		private List<SdcardSongDBean> mSdcardSongList = new ArrayList<SdcardSongDBean>();
		private Map<String, Integer> mSdcardSongMap = new HashMap<String, Integer>();

		/**
		 * Returns -1 when the path is not in the map.
		 */
		private int getSdcardSongPosition(String fullpath) {
			synchronized (mSdcardSongMap) {
				int pos = -1;
				if (mSdcardSongMap.containsKey(fullpath)) {
					pos = mSdcardSongMap.get(fullpath);
				}
				return pos;
			}
		}

		/**
		 * Needs the GROUP_SDCARD entry to have been put by applySDCardListData first. Only song
		 * nodes are kept and only they advance the index, e.g. children [placeholder, folderA, s1,
		 * s2] give [s1, s2] with s1→0 and s2→1. It returns the field itself, so each call refills
		 * the same list object.
		 */
		private List<SdcardSongDBean> getSdcardSongList() {
			synchronized (mSdcardSongList) {
				synchronized (mSdcardSongMap) {
					synchronized (mChildData) {
						int count = 0;
						List<NodeBean> sdcardTmpList = (List<NodeBean>) mChildData
								.get(GROUP_SDCARD);
						mSdcardSongList.clear();
						for (int i = 0; i < sdcardTmpList.size(); i++) {
							NodeBean node = sdcardTmpList.get(i);
							if (node.parent instanceof SdcardSongDBean) {
								SdcardSongDBean song = (SdcardSongDBean) node.parent;
								mSdcardSongList.add(song);
								mSdcardSongMap.put(song.FULLPATH, count);
								count++;
							}
						}

						return mSdcardSongList;
					}
				}
			}
		}

		/**
		 * Collects audio files below root recursively, skipping hidden entries, files under 2 MiB
		 * (2,097,152 bytes) and directories whose listing is null or empty.
		 */
		void searchSongs(List<File> items, File root, int level) {

			if (root.isHidden()) {
				return;
			}

			if (root.isFile()) {
				if (root.length() < 2 * 1024 * 1024) {
					return;
				}
				String name = root.getName();
				if (name.lastIndexOf(".") < 0) {
					return;
				}
				// The extension after the last dot is compared case-sensitively with eight
				// lowercase names, so "SONG.MP3" is not collected.
				String extension = name.substring(name.lastIndexOf(".") + 1);
				if (extension.equals("mp3") || extension.equals("aac")
						|| extension.equals("amr") || extension.equals("m4a")
						|| extension.equals("mid") || extension.equals("midi")
						|| extension.equals("ogg") || extension.equals("wav")) {
					items.add(root);
				}
			} else if (root.isDirectory()) {
				if (root.isHidden()) {
					return;
				}

				File[] files = root.listFiles();
				if (files == null || files.length == 0) {
					return;
				}

				for (int i = 0; i < files.length; i++) {
					searchSongs(items, files[i], level + 1);
				}
			}

		}

		/**
		 * Shared with the scan thread: isRunning is cleared by the cancel listener and checked
		 * before each top-level entry, and mSdcardSongCount and mSearchPos drive the write-phase
		 * progress and finish.
		 */
		AlertDialog mAlertDialog;
		private int mSdcardSongCount;
		private int mSearchPos;
		boolean isRunning = true;
		View mSearchDialogView = null;
		SearchDialogViewHolder mSearchDialogHolder = null;

		class SearchDialogViewHolder {
			TextView progress;
			ProgressBar bar;

		}

		/**
		 * Bound to the main thread. msg.obj carries the percentage as a string, parsed back to int
		 * for the bar. The sender sends and then waits while holding the searchThread monitor, so
		 * the notify below cannot run until wait has released it, and the wake-up cannot be lost.
		 */
		Handler mChangeProgressTextHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj instanceof String) {
					mSearchDialogHolder.progress
							.setText(new StringBuilder((String) msg.obj).append("%")
									.toString());
					mSearchDialogHolder.bar.setProgress(Integer
							.parseInt((String) msg.obj));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// let the search thread continue
					synchronized (searchThread) {
						searchThread.notify();
					}
				}
			}
		};

		Thread searchThread = null;
		/**
		 * Runs the scan in two phases: progress up to 50% while reading storage, then from 50%
		 * while writing the found songs through DataManager.
		 */
		Runnable searchThreadRunnable = new Runnable() {

			@Override
			public void run() {
				final List<SdcardSongDBean> songlist = new ArrayList<SdcardSongDBean>();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					// Stored storage songs are cleared first, so a scan replaces the earlier
					// results instead of merging with them.
					DataManager.getInstance().clearSdcardSong();
					mSdcardSongCount = 0;

					File root = Environment.getExternalStorageDirectory();
					File[] files = root.listFiles();
					// A null listing becomes an empty array, so both passes below simply skip.
					if (files == null) {
						files = new File[0];
					}

					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						// Cancellation is seen only between top-level entries; a directory already
						// being searched finishes first.
						if (!f.isHidden() && isRunning) {
							if (f.isDirectory()) {
								if (!f.isHidden()) {
									List<File> items = new ArrayList<File>();
									searchSongs(items, f, 0);
									if (items.size() != 0) {
										// The try covers one file at a time, so a failure on one
										// file skips only that file. Songs already added to
										// songlist are kept.
										for (File songFile : items) {
											try {
												SdcardSongDBean songTmp = new SdcardSongDBean(
														PlaylistView.this.getContext());
												songTmp.FULLPATH = songFile.getAbsolutePath();
												songTmp.initAudioFileMetadata();
												songlist.add(songTmp);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

								}
								Message msg = Message.obtain();
								// Integer arithmetic keeps this phase below 50%, e.g. with 3
								// top-level entries the directories at indexes 0, 1 and 2 report
								// 12, 25 and 37. Only directories send a step.
								msg.obj = String.valueOf((i + 1) * 100 / (files.length + 1)
										/ 2);
								try {
									synchronized (searchThread) {
										mChangeProgressTextHandler.sendMessage(msg);
										searchThread.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Second pass for files lying directly in the storage root; its size and
					// extension rules repeat those in searchSongs and must be changed together
					// with them.
					for (File f : files) {
						if (!f.isHidden() && isRunning) {
							if (f.isFile()) {
								if (f.length() >= 2 * 1024 * 1024) {
									String filename = f.getName();
									if (filename.lastIndexOf(".") >= 0) {
										String extension = filename.substring(filename
												.lastIndexOf(".") + 1);
										if (extension.equals("mp3")
												|| extension.equals("aac")
												|| extension.equals("amr")
												|| extension.equals("m4a")
												|| extension.equals("mid")
												|| extension.equals("midi")
												|| extension.equals("ogg")
												|| extension.equals("wav")) {
											try {
												SdcardSongDBean songTmp = new SdcardSongDBean(
														PlaylistView.this.getContext());
												songTmp.FULLPATH = f.getAbsolutePath();
												songTmp.initAudioFileMetadata();
												songlist.add(songTmp);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								continue;
							}

						}
					}

					mSearchPos = 0;
					// Each addSdcardSong callback reports once through onRead; when
					// mSdcardSongCount reaches this total, listeners are notified and the dialog
					// closes.
					final int mTotal = songlist.size();
					if (mTotal > 0) {
						for (int i = 0; i < mTotal; i++) {
							final SdcardSongDBean sdcardSong = songlist.get(i);

							DataManager.getInstance().addSdcardSong(sdcardSong, true, false,

							new IDatabaseCallback() {

								@Override
								public void onWrite(long row, int result) {

								}

								@Override
								public void onRead(boolean done) {
									Message msg = Message.obtain();
									// The write phase maps to 50% and up, e.g. with 3 songs
									// successive reads report 50, 62 and 75.
									msg.obj = String.valueOf(mSearchPos++ * 100 / (mTotal + 1)
											/ 2 + 50);
									try {
										synchronized (searchThread) {
											mChangeProgressTextHandler.sendMessage(msg);
											searchThread.wait();
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mSdcardSongCount++;
									if (mSdcardSongCount >= mTotal) {
										DataManager.getInstance().notifySdcardSongChanged();
										mFinishSearchHandler.sendEmptyMessage(0);
									}

								}

								@Override
								public void onDelete(int result) {

								}

							});
						}
					} else {
						// With no songs found the bar jumps to 100 and the scan finishes with code
						// 0.
						Message msg = Message.obtain();
						msg.obj = String.valueOf(100);
						try {
							synchronized (searchThread) {
								mChangeProgressTextHandler.sendMessage(msg);
								searchThread.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mFinishSearchHandler.sendEmptyMessage(0);
					}

				} else {
					// Code 1 tells the finish handler that no storage is mounted.
					mFinishSearchHandler.sendEmptyMessage(1);
				}
			}
		};

		/**
		 * Builds the progress dialog on the context's parent activity, which Android returns only
		 * when Playlist is embedded as a child activity. It resets isRunning before starting a
		 * fresh scan thread.
		 */
		private void refreshSdcardList() {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			mSearchDialogView = inflater.inflate(R.layout.search_sdcard_dialog, null);

			mSearchDialogHolder = new SearchDialogViewHolder();
			mSearchDialogHolder.progress = (TextView) mSearchDialogView
					.findViewById(R.id.search_dialog_percent_text);
			mSearchDialogHolder.bar = (ProgressBar) mSearchDialogView
					.findViewById(R.id.search_dialog_progressbar);

			mAlertDialog = new AlertDialog.Builder(
					((Activity) PlaylistView.this.getContext()).getParent()).setView(

					mSearchDialogView).setCancelable(false).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isRunning = false;
							mFinishSearchHandler.sendEmptyMessage(0);
						}
					}).create();

			// The dialog is shown through a post on the main handler, while the scan thread starts
			// right away.
			Playlist.this.mHandler.post(new Runnable() {
				public void run() {
					mAlertDialog.show();
				}
			});
			isRunning = true;
			searchThread = new Thread(searchThreadRunnable);
			searchThread.start();

		}

		/**
		 * Bound to the main thread. Dismiss errors are ignored; code 1 adds a toast for missing
		 * storage, and every code refreshes the list.
		 */
		Handler mFinishSearchHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					mAlertDialog.dismiss();
				} catch (Exception e) {
				}

				if (msg.what == 1) {
					Toast.makeText(Playlist.this, "無記憶卡", Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();
			}
		};

		/**
		 * The worker thread only takes the locks and posts; the put into mChildData and the
		 * refresh run later on the UI thread, after the locks are released.
		 */
		public void applyMyListData() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (PlaylistView.this.mAdapter) {
						synchronized (PlaylistView.this.mChildData) {
							synchronized (PlaylistView.this.mMyList) {
								Playlist.this.mHandler.post(new Runnable() {

									@Override
									public void run() {

										PlaylistView.this.mChildData.put(GROUP_MYLIST,
												PlaylistView.this.mMyList);
										PlaylistView.this.mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
			}).start();

		}

		public void applySmartListData() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (PlaylistView.this.mAdapter) {
						synchronized (PlaylistView.this.mChildData) {
							synchronized (PlaylistView.this.mSmartList) {
								Playlist.this.mHandler.post(new Runnable() {

									@Override
									public void run() {
										PlaylistView.this.mChildData.put(GROUP_SMART,
												PlaylistView.this.mSmartList);
										PlaylistView.this.mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
			}).start();
		}

		/**
		 * Picks the node for the storage directory out of the DataManager tree, sorts its children
		 * and publishes them as the storage group.
		 */
		public void applySDCardListData() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (PlaylistView.this.mAdapter) {
						synchronized (PlaylistView.this.mChildData) {
							synchronized (PlaylistView.this.mSdcardNode) {
								// A fresh root gets its own copy of the top-level children list;
								// nodes below it are the shared ones.
								NodeBean currNode = new NodeBean();
								currNode.parent = PlaylistView.this.mSdcardNode.parent;
								currNode.children = new ArrayList<NodeBean>();
								currNode.children.addAll(PlaylistView.this.mSdcardNode.children);

								if (currNode.children.size() > 0) {
									// external storage path and all its ancestors, deepest first
									List<File> folderList = new ArrayList<File>();
									File tmpFile = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath());
									folderList.add(tmpFile);
									// Builds the storage path and its ancestors, deepest first,
									// e.g. /mnt/sdcard gives [/mnt/sdcard, /mnt, /].
									for (; tmpFile.getParentFile() != null; tmpFile = tmpFile
											.getParentFile()) {

										folderList.add(tmpFile.getParentFile());
									}

									// walk down from below the file system root to the storage directory node
									for (int i = folderList.size() - 2; i >= 0; i--) {
										File tmp = folderList.get(i);
										int index = -1;
										for (int j = 0; j < currNode.children.size(); j++) {
											NodeBean child = currNode.children.get(j);
											if (child.parent.equals(tmp)) {
												index = j;
												break;
											}
										}
										if (index >= 0) {
											currNode = currNode.children.get(index);
											continue;
										}

										break;
									}
									// The children of the chosen node are sorted ascending before
									// the placeholder is inserted, so the placeholder stays at
									// index 0.
									Collections.sort(currNode.children, new NodeBeanComparator(
											NodeBeanComparator.Order.ASC));
								}

								final NodeBean currNodeFinal = currNode;
								Playlist.this.mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (currNodeFinal != null) {

											// The map stores the same list object that receives
											// the placeholder below, so the insertion shows up in
											// the group.
											PlaylistView.this.mChildData.put(GROUP_SDCARD,
													currNodeFinal.children);

											// the first child is the placeholder for the search row
											if (currNodeFinal.children.size() > 0) {
												NodeBean firstNode = currNodeFinal.children
														.get(0);

												// A placeholder is inserted only when the first
												// child differs from an empty NodeBean, so a
												// republish does not add a second one as long as
												// NodeBean.equals treats empty nodes as equal.
												if (!firstNode.equals(new NodeBean())) {
													currNodeFinal.children.add(0, new NodeBean());
												}

											} else {
												currNodeFinal.children.add(0, new NodeBean());
											}

										}

										PlaylistView.this.mAdapter.notifyDataSetChanged();

									}
								});
							}
						}
					}
				}
			}).start();
		}

		/**
		 * Drawable ids that serve as both header images and mChildData keys. Though declared late,
		 * these initializers run before the constructor body, which uses them.
		 */
		public final Integer GROUP_SMART = R.drawable.list_type_title04;
		public final Integer GROUP_SDCARD = R.drawable.list_type_title05;
		public final Integer GROUP_MYLIST = R.drawable.list_type_title06;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.playlist_new_add: {
					// An empty name is ignored. A name that exactly matches an existing user list
					// (case-sensitive) is rejected, and the field is cleared only on success. No
					// local insert is made; the list changes only through the registered
					// callbacks.
					if (mNewListName.getText().toString().length() != 0) {
						try {
							SonglistDBean songlist = new SonglistDBean(Playlist.this);
							songlist.ACCOUNT = HamiMusic.getAccount(Playlist.this);
							songlist.NAME = mNewListName.getText().toString();
							boolean duplicate = false;
							synchronized (mMyList) {
								for (SonglistDBean tmp : mMyList) {
									if (tmp.NAME.equals(songlist.NAME)) {
										duplicate = true;
										break;
									}
								}
							}
							if (!duplicate) {

								mNewListName.setText("");
								DataManager.getInstance().addMySonglist(songlist);
								Toast.makeText(Playlist.this, "已新增清單" + songlist.NAME,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(Playlist.this, "清單重複", Toast.LENGTH_SHORT).show();
							}
						} catch (UnsupportedTypeException e) {
							e.printStackTrace();
							Toast.makeText(Playlist.this, "無法新增清單", Toast.LENGTH_SHORT).show();
						} catch (DatabaseUnavailableException e) {
							e.printStackTrace();
							Toast.makeText(Playlist.this, "無法新增清單", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}

		}
	}
}
