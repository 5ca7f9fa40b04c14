/*
 * Shows a titled list of RBTDBean entries in one of two modes chosen by the type argument: CONFIRM
 * rows show only a numbered name, while RBTBOX rows also act as preview buttons. In RBTBOX mode a
 * tap builds a one-item playlist under the key "rcsong" on the MediaController instance and plays
 * it. The per-row state list listening and the index mListeningPos record which row is being
 * previewed, and the box row adapter reads them to pick each row's artwork. The playCallback
 * clears that state when playback completes or fails, and the adapter is refreshed so the rows
 * redraw.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 答鈴清單的確認畫面
 */

public class ByRBTConfirmView extends RelativeLayout {

	private RelativeLayout mTitleBg;
	private TextView mTitle;
	private ListView mRBTList;
	private GeneralAdapter mRBTEditAdapter;
	
	/**
	 * Rows shown by both adapters; its size also fixes the length of listening and decides which
	 * row counts as last when choosing backgrounds.
	 */
	private List<RBTDBean> mList;
	private String mTitleString;
	/**
	 * Either CONFIRM or RBTBOX; chooses the row view and whether taps start previews.
	 */
	private int mType;

	public static final int CONFIRM = 0;
	public static final int RBTBOX = 1;

	public ByRBTConfirmView(Context context, String title, List<RBTDBean> list, int type) {
		super(context);
		mList = list;
		mTitleString = title;
		mType = type;
		init();
	}

	/**
	 * Id set on the title container so the list's BELOW rule can refer to it when the layout is
	 * measured.
	 */
	private static final int TITLEBGID = 10015;
	/**
	 * Must run before the adapter first draws, since the box row view indexes listening by row
	 * position and needs one entry per row.
	 */
	private void init(){
		// Field initializers have already run here, so listening is an empty list. After the loop
		// it holds exactly mList.size() STOPPED entries.
		if (listening != null) { // 初始化播放音樂的清單
			listening.clear();
		}
		for (int j = 0; j < (mList.size()); j++) {
			listening.add(STOPPED);
		}
		LayoutParams mTitleParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mListParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); // 建立列表的版面配置
		mTitleBg = new RelativeLayout(getContext()); //包住Title 
		mRBTList = new ListView(getContext()); //列表
		mTitle = new TextView(getContext()); //標題
		// Only RBTBOX installs a click listener, so CONFIRM rows never start playback.
		switch (mType) {
		case CONFIRM: //一般
 				mRBTEditAdapter = new GeneralAdapter(getContext(),new GenRBTGroupView(),1);
			break;
		case RBTBOX: //收藏夾
			mRBTEditAdapter = new GeneralAdapter(getContext(),new GenBoxRBTView(),1);
			mRBTList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RBTDBean mRBT = mList.get(position);
					// contains(LISTENING) is false when every row is STOPPED, that is, when
					// nothing is being previewed.
					if (!listening.contains(LISTENING)) { // 沒有音樂在試聽
						if ((mRBT.TRIAL_URL == null)||(mRBT.TRIAL_URL.equals(""))) { //此鈴聲是否提供試聽，若不提供，則顯示Toast提示
								Toast.makeText(getContext(), "此答鈴不提供試聽", Toast.LENGTH_SHORT).show();
						} else { //可以試聽
							List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>(); // 建立試聽的音樂清單
							play.add(mRBT);
							try {
								// Each preview replaces the "rcsong" playlist with just this bean
								// and plays index 0 of it.
								mMediaController.setPlaylist("rcsong", play);
								mMediaController.play("rcsong", 0, new playCallback()); // 背景播放音樂

								// The row is marked only after play() returns, so a failed
								// playlist leaves every row STOPPED.
								listening.set(position, LISTENING); //記錄此鈴聲清單，設成Listen.
								mListeningPos = position; //紀錄正在播放哪一鈴聲清單
								mRBTEditAdapter.notifyDataSetChanged(); //清單內容連動
							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						}
					}else { //有音樂正在試聽
						// Pausing first covers both cases below: tapping the playing row just
						// stops it, and tapping another row switches to it.
						mMediaController.pause(); // 停掉目前正在試聽的歌
						if (listening.get(position).equals(LISTENING)) { // 若是列表中正在播的歌

							listening.set(position, STOPPED); // 停掉此首歌，設定STOPPED
							mListeningPos = -1; // 還原播放number
							mRBTEditAdapter.notifyDataSetChanged(); // 清單內容連動
						}else { // 若不是
							// mListeningPos is valid here because it is set together with the one
							// LISTENING entry and reset to -1 whenever that entry goes back to
							// STOPPED. For example, with row 2 playing and row 5 tapped, row 2
							// becomes STOPPED, row 5 LISTENING and mListeningPos 5.
							listening.set(mListeningPos, STOPPED); // 先將正在播的歌停掉
							listening.set(position, LISTENING); // 設定此首歌播放
							mListeningPos = position; // 紀錄此鈴聲為Listening鈴聲
							List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>(); // 建立試聽歌曲
							play.add(mRBT);
							try {
								mMediaController.setPlaylist("rcsong", play);
								mMediaController.play("rcsong", 0, new playCallback()); // 選擇此首歌，背景播放

								mRBTEditAdapter.notifyDataSetChanged(); // 清單內容連動
							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
								// Unlike the first branch, the state was switched before play(),
								// so a failed playlist must roll back the new row; the old row is
								// already STOPPED, which leaves nothing marked as playing.
								listening.set(position, STOPPED);
								mListeningPos = -1;
								mRBTEditAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
			break;
		default:
			break;
		}
		mTitleBg.setId(TITLEBGID);
		// genBody uses its pos argument to index both mList and listening, so the adapter's data
		// and these lists must line up by position.
		mRBTEditAdapter.setData(mList);
		mRBTList.setAdapter(mRBTEditAdapter);
		setBackgroundResource(R.drawable.bg_g02);
		mTitleBg.setBackgroundResource(R.drawable.bg_g01);
		// -1 is RelativeLayout.TRUE, centring the title in its container.
		mTitleParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mTitle.setLayoutParams(mTitleParam);
		mTitle.setText(mTitleString);
		mTitle.setTextSize(20);
		mTitle.setTextColor(Color.WHITE);
		mListParam.leftMargin = 10;
		mListParam.rightMargin = 10;
		mListParam.topMargin = 10;
		mListParam.addRule(RelativeLayout.BELOW, TITLEBGID);
		mRBTList.setLayoutParams(mListParam);
		mTitleBg.addView(mTitle);
		addView(mTitleBg);
		addView(mRBTList);

	}
	/**
	 * Row view for RBTBOX mode: the ViewFlipper shows child 0 for a stopped row and child 1 for
	 * the row being previewed, and the row's position picks top, bottom or middle variants of the
	 * background and play images.
	 */
	public class GenBoxRBTView extends GenView {
		// 供收藏夾使用的adapterView
		private LayoutInflater inflate;

		@Override
		public View genBody(Context context, View body, Object entity, int pos) {
			ViewHolder holder = null;
			// The inflater is created on first use and reused for later rows.
			if (inflate == null) {
				inflate = LayoutInflater.from(context);
			}
			// A recycled row is reused only when its tag is this class's ViewHolder; otherwise a
			// fresh row is inflated and its child views are cached in a new holder.
			if (body != null && body.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) body.getTag();
			} else {
 				body = inflate.inflate(R.layout.by_box_rbt_list_body, null);
				holder = new ViewHolder();
				holder.listen = (ViewFlipper) body.findViewById(R.id.box_rbt_list_listen);
				holder.listen_1 = (ImageView) body.findViewById(R.id.box_rbt_list_listen_1);
				holder.listen_2 = (ImageView) body.findViewById(R.id.box_rbt_list_playing);
				holder.rbtName = (TextView) body.findViewById(R.id.box_rbt_list_name);
				holder.newrbtlayout = (LinearLayout) body.findViewById(R.id.box_rbt_list_body);
				body.setTag(holder);
			}
			if (entity instanceof RBTDBean) {
				RBTDBean rbt = (RBTDBean) entity;
				// Rows are numbered from 1, so pos 0 with NAME "X" shows "1. X".
				holder.rbtName.setText(Integer.toString(pos + 1) + ". " + rbt.NAME);
				if (listening.get(pos).equals(STOPPED)) {
					holder.listen.setDisplayedChild(0);
				} else {
					holder.listen.setDisplayedChild(1);
				}
				// With a single row, pos 0 is also the last row, but this branch is checked first,
				// so that row gets the top-rounded variants.
				if (pos == 0) {
					if (listening.get(pos).equals(STOPPED)) { // 沒有音樂播放
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_up_white);
						holder.listen_1.setImageResource(R.drawable.b_play_a1);
						holder.listen_2.setImageResource(R.drawable.b_play_b1);
						holder.listen.setDisplayedChild(0);
					} else {
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_up_rbt);
						holder.listen_1.setImageResource(R.drawable.b_play_a1);
						holder.listen_2.setImageResource(R.drawable.b_play_b1);
						holder.listen.setDisplayedChild(1);
					}
				} else if (pos == mList.size() - 1) {
					if (listening.get(pos).equals(STOPPED)) { // 沒有音樂播放
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_buttom_white);
						holder.listen_1.setImageResource(R.drawable.b_play_a3);
						holder.listen_2.setImageResource(R.drawable.b_play_b3);
						holder.listen.setDisplayedChild(0);
					} else {
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_button_rbt);
						holder.listen_1.setImageResource(R.drawable.b_play_a3);
						holder.listen_2.setImageResource(R.drawable.b_play_b3);
						holder.listen.setDisplayedChild(1);
					}
				} else {
					if (listening.get(pos).equals(STOPPED)) { // 沒有音樂播放
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_white);
						holder.listen_1.setImageResource(R.drawable.b_play_a2);
						holder.listen_2.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(0);
					} else {
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_rbt);
						holder.listen_1.setImageResource(R.drawable.b_play_a2);
						holder.listen_2.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(1);
					}
				}
			}
			return body;
		}
		public class ViewHolder {
			ViewFlipper listen; //名字處聆聽背景
			ImageView listen_1; // 左右兩側聆聽ImageView
			ImageView listen_2;
			TextView rbtName;
			LinearLayout newrbtlayout; //整個背景
		}
	}
	/**
	 * Row view for CONFIRM mode: a numbered name on a background chosen by the row's position.
	 */
	private class GenRBTGroupView extends GenView {
		// 一般(待編輯、已編輯)使用的adapterView
		private LayoutInflater inflate;

		@Override
		public View genBody(Context context, View body, Object entity, int pos) {
			ViewHolder holder = null;
			if (inflate == null) {
				inflate = LayoutInflater.from(context);
			}
			if (body != null && body.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) body.getTag();
			} else {
				body = inflate.inflate(R.layout.by_rbt_confirm_list_body, null);
				holder = new ViewHolder();
				holder.rbtName = (TextView) body.findViewById(R.id.rbt_group_list_name);
				holder.rbtGroupLayout = (RelativeLayout) body.findViewById(R.id.rbt_group_list_body);
				body.setTag(holder);
			}
			if (entity instanceof RBTDBean) {
				RBTDBean rbt = (RBTDBean) entity;
				holder.rbtName.setText(Integer.toString(pos + 1) + ". " + rbt.NAME);
			}
			// For three rows, pos 0 gets the top-rounded background, pos 2 the bottom one and pos
			// 1 the plain middle one.
			if (pos == 0) {
				holder.rbtGroupLayout.setBackgroundResource(R.drawable.round_up_white);
			} else if (pos == mList.size() - 1){
				holder.rbtGroupLayout.setBackgroundResource(R.drawable.round_buttom_white);
			} else {
				holder.rbtGroupLayout.setBackgroundResource(R.drawable.round_white);
			}
			// A one-row list overrides the pos 0 choice above with the fully rounded background,
			// so this check has to come after it.
			if (mList.size() == 1){
				holder.rbtGroupLayout.setBackgroundResource(R.drawable.rounded_bg);
			}
			return body;
		}

		public class ViewHolder {
			TextView rbtName;
			RelativeLayout rbtGroupLayout;
		}
	}
	// ===========以下是聆聽的Function===========
	private static String LISTENING = "listening";
	/**
	 * State strings are compared with equals, and each entry of listening is one of these two.
	 */
	private static String STOPPED = "stoping";
	/**
	 * One entry per row, filled in init; at most one entry is LISTENING at a time.
	 */
	private List<String> listening = new ArrayList<String>(); // 儲存每鈴聲試聽狀態List
	/**
	 * Index of the LISTENING row, or -1 when there is none.
	 */
	private int mListeningPos = -1;
	MediaController mMediaController = MediaController.getInstance();
	InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("rbt");
	/**
	 * Only completion and error change state. Both clear the LISTENING row and reset
	 * mListeningPos, and the -1 check skips that work when a tap has already stopped the preview.
	 */
	public class playCallback implements IMediaCallback{ //歌曲播放的監聯
		@Override
		public void onPrepared() {
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onCompleted() { // 當媒體播完時要執行的動作
			if (mListeningPos != -1) {
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				mRBTEditAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onError() { // 當音樂播放有誤時要執行的動作
			if (mListeningPos != -1) {
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				// The redraw and toast are posted through RBTListenError rather than done here, so
				// they run on the handler's thread.
				RBTListenError.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs this
	 * view.
	 */
	Handler RBTListenError = new Handler(){ //顯示播放錯誤
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mRBTEditAdapter.notifyDataSetChanged();
			Toast.makeText(getContext(), "試聽失敗，請重新試聽。", Toast.LENGTH_SHORT)
			.show();
		}
	};
}
