/*
 * Shows an editable screen for choosing up to five ring-back tones from two lists: candidate tones
 * from DataManager's edit list and the user's current tones. Each tone is a row with a checkbox
 * and a tap-to-preview area. init must run first: it inflates the layout, registers the global
 * listeners, builds both lists and pre-checks rows. Checkbox listeners keep mNewSelectList and
 * mMyNonSelectList in step and recompute mSelect, while tapping a row plays that tone as a
 * one-item "rbt" playlist. The set button sends a RemoveRBTEvent and/or an AddRBTEvent, whose
 * callbacks update DataManager and the preference counters, then close the dialog through a
 * Handler.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.setting.RBTSetting;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.AddRBTEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.RemoveRBTEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

public class ByEditRBTView extends LinearLayout {
	/**
	 * Preference file name is QueryRBTEvent's simple class name, so these counters live in the
	 * same file as any other code that opens that name.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	private static final String PREF_RBT_RENTPROCESS = "rentprocess";
	private static final String PREF_RBT_ISRENT = "isrent";

	MediaController mMediaController = MediaController.getInstance();
	/**
	 * Parameters for the "rbt" player key, the same key used by setPlaylist, play and isPlaying
	 * below.
	 */
	InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("rbt");

	/**
	 * Candidate tones from DataManager.getEditList(), shown in newList.
	 */
	private List<RBTDBean> mEditList = new ArrayList<RBTDBean>();
	/**
	 * The user's current tones; replaced only when the getRBTList callback in init delivers its
	 * list.
	 */
	private List<RBTDBean> mMyList = new ArrayList<RBTDBean>();
	/**
	 * Checked candidates, to be sent to AddRBTEvent as a comma-joined ID list.
	 */
	private List<RBTDBean> mNewSelectList = new ArrayList<RBTDBean>();
	/**
	 * Unchecked current tones, to be sent to RemoveRBTEvent as a comma-joined ID list.
	 */
	private List<RBTDBean> mMyNonSelectList = new ArrayList<RBTDBean>();

	/**
	 * Number of checked rows, computed as mNewSelectList.size() + (mMyList.size() -
	 * mMyNonSelectList.size()); the checkbox listener refuses to check a row once this reaches 5.
	 */
	private int mSelect = 0;
	/* listen and play */
	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private int mListenStatus;
	private String mListening = "";
	/**
	 * Row position of the tone being previewed, or -1 when none; paired with mListType to find
	 * that row again.
	 */
	private int indexListening = -1;
	private int mListType;
	private static final int LISTTYPE_NEWRBT = 0;
	private static final int LISTTYPE_MYRBT = 1;
	private Context mContext;
	private TextView mRBTSize;
	private TextView mRBTSizeBottom;
	private LinearLayout myList;
	private LinearLayout newList;

	/**
	 * Comma-joined candidate IDs, kept in a field so removeCallback can send the add after a
	 * successful removal.
	 */
	private String mAddString = "";
	private String mDelString = "";

	private Button mAddRBT;

	ExitRBTSettingCallback mExitRBTSettingCallback = new ExitRBTSettingCallback();
	StopRBTCallback mStopRBTCallback = new StopRBTCallback();

	public ByEditRBTView(Context context) {
		super(context);
		mContext = context;
	}

	public void init(){
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.by_edit_rbt, this, true);

		newList = (LinearLayout)findViewById(R.id.edit_layout);
		myList = (LinearLayout)findViewById(R.id.my_layout);
		newList.removeAllViews();
		myList.removeAllViews();
		// Deselections from any earlier init call are dropped here; they are rebuilt from mMyList
		// below.
		if(mMyNonSelectList!=null)mMyNonSelectList.clear();

		mRBTSize = (TextView)findViewById(R.id.edit_rbt); ;
		mRBTSizeBottom = (TextView)findViewById(R.id.edit_rbt_text); ;
		mAddRBT = (Button)findViewById(R.id.set_my_rbt); ;

		mEditList = DataManager.getInstance().getEditList();
		// Both listeners stay registered until the EXIT_RBTSETTING event arrives, at which point
		// ExitRBTSettingCallback unregisters them.
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_RBTSETTING).getSignature(), mExitRBTSettingCallback);
	    EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT).getSignature(), mStopRBTCallback);
		
		// My RBT
		DataManager.getInstance().getRBTList(1, new IDataCallback() {

			@Override
			public void onComplete(List<?> list) {
				mMyList = (List<RBTDBean>) list;

			}

			@Override
			public void onChanged(List<?> list) {
			}
		});

		if (mEditList != null) {
			// The first five candidates start out checked; for example, seven candidates put
			// indices 0–4 in mNewSelectList.
			if (mEditList.size() <= 5){
				if(mNewSelectList != null)mNewSelectList.clear();
				for (int i = 0; i < mEditList.size(); i++) {
					mNewSelectList.add(mEditList.get(i));
				}
			}else{
				if(mNewSelectList != null)mNewSelectList.clear();
				for (int i = 0; i < 5; i++) {
					mNewSelectList.add(mEditList.get(i));
				}
			}
			for (int i = 0; i < mEditList.size(); i++) {
				newList.addView(genBody(mContext, mEditList.get(i), i, LISTTYPE_NEWRBT));
				ImageView mLine = new ImageView(mContext);
				mLine.setImageResource(R.drawable.list_w_line3);
	 			newList.addView(mLine);
			}
			// Current tones fill the slots the candidates leave. With 3 candidates and 4 current
			// tones, indices 0–1 stay selected and 2–3 go to mMyNonSelectList, so mSelect is 3 +
			// (4 - 2) = 5.
			for (int i = 0; i < mMyList.size(); i++) {
				if(i >= (5 - mNewSelectList.size()))
					mMyNonSelectList.add(mMyList.get(i));
				myList.addView(genBody(mContext, mMyList.get(i), i, LISTTYPE_MYRBT));
				ImageView mLine = new ImageView(mContext);
				mLine.setImageResource(R.drawable.list_w_line3);
	 			myList.addView(mLine);
			}
		}
		mSelect = mNewSelectList.size() + (mMyList.size() - mMyNonSelectList.size());
		// Shows the selected count and how many of the five slots remain.
		mRBTSizeBottom.setText("您目前已選擇"+ mSelect +"首，尚餘"+Integer.toString(5 - mSelect)+"首");
		mRBTSize.setText("請勾選欲設定為基本音的答鈴，最多設定5首");
		
		mAddRBT.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMediaController.pause();
				mListenStatus = STOPPED;
				indexListening = -1;
				
				// With nothing to add and nothing to remove, the broadcast and toast are sent at
				// once with no server event or dialog.
				if((mNewSelectList.size() == 0)&&(mMyNonSelectList.size()==0)){
					Toast.makeText(mContext, "來電答鈴基本音已設定完成！", Toast.LENGTH_SHORT).show();
					mEditList.clear();
					mNewSelectList.clear();
					Intent intent = new Intent();  
			        intent.setAction("MYRBT"); 
			        getContext().sendBroadcast(intent);
				}else if((mNewSelectList.size()!=0) && (mMyNonSelectList.size() == 0)){
					mAddString = "";

					// Joins IDs with commas and no trailing separator, for example "a,b,c".
					for (int i = 0; i < mNewSelectList.size(); i++) {
						if(i != (mNewSelectList.size()-1))
							mAddString += mNewSelectList.get(i).ID + ",";
						else
							mAddString += mNewSelectList.get(i).ID;
					}
					AddRBTEvent add = AddRBTEvent.getInstance(mAddString);
					add.account = HamiMusic.getAccount(getContext());
					add.addCallback(new addCallBack());
					EventManager.getInstance().execute(add);
					((Activity)mContext).showDialog(RBTSetting.ADDDIALOG);
				}else if((mNewSelectList.size()==0) && (mMyNonSelectList.size()!=0)){
					mDelString = "";
					for (int i = 0; i < mMyNonSelectList.size(); i++) {
						if(i != (mMyNonSelectList.size()-1))
							mDelString += mMyNonSelectList.get(i).ID+",";
						else
							mDelString += mMyNonSelectList.get(i).ID ;
					}
					RemoveRBTEvent remove = RemoveRBTEvent.getInstance(mDelString);
					remove.addCallback(new removeCallback());
					EventManager.getInstance().execute(remove);
					((Activity)mContext).showDialog(RBTSetting.ADDDIALOG);
				}else{
					mAddString = "";
					mDelString = "";
					for (int i = 0; i < mNewSelectList.size(); i++) {
						if(i != (mNewSelectList.size()-1))
							mAddString += mNewSelectList.get(i).ID + ",";
						else
							mAddString += mNewSelectList.get(i).ID;
					}
					
					for (int i = 0; i < mMyNonSelectList.size(); i++) {
						if(i != (mMyNonSelectList.size()-1))
							mDelString += mMyNonSelectList.get(i).ID+",";
						else
							mDelString += mMyNonSelectList.get(i).ID ;
					}
					
					RemoveRBTEvent remove = RemoveRBTEvent.getInstance(mDelString);
					remove.addCallback(new removeCallback());
					EventManager.getInstance().execute(remove);
					((Activity)mContext).showDialog(RBTSetting.ADDDIALOG);
				}
			}
		});
	}

	public View genBody(Context context, Object element, int position, final int listtype) {
		LayoutInflater inflate = null;
		if (inflate == null)
			inflate = LayoutInflater.from(context);

		// Each call inflates a fresh row with no view reuse, so its ViewHolder and listeners
		// belong to that row alone.
		View convertView = inflate.inflate(R.layout.by_rbt_list_body, null);
		final ViewHolder holder = new ViewHolder();
		holder.listen = (ViewFlipper) convertView.findViewById(R.id.new_rbt_list_listen);
		holder.listen_1 = (ImageView) convertView.findViewById(R.id.new_rbt_list_listen_1);
		holder.listen_2 = (ImageView) convertView.findViewById(R.id.new_rbt_list_playing);
		holder.box_icon = (ImageView) convertView.findViewById(R.id.new_rbt_box_icon);
		holder.rbtName = (TextView) convertView.findViewById(R.id.new_rbt_list_name);
		holder.newrbtlayout = (RelativeLayout) convertView.findViewById(R.id.new_rbt_list_body);
		holder.select = (CheckBox)convertView.findViewById(R.id.new_rbt_list_select);
		if (element instanceof RBTDBean) {
			final RBTDBean rbt = (RBTDBean) element;
			final int mPos = position;
			// Rows are numbered from 1, so position 0 shows as "1. NAME".
			holder.rbtName.setText(Integer.toString(position+1)+". "+rbt.NAME);
			holder.newrbtlayout.setBackgroundResource(R.drawable.round_white);
			holder.listen.setDisplayedChild(0);

			if (rbt.IS_BOX.equals("1")) {
				holder.box_icon.setVisibility(View.VISIBLE);
			} else {
				holder.box_icon.setVisibility(View.GONE);
			}
			// Initial check state mirrors init: candidates below index 5 are checked, and current
			// tones below 5 - mEditList.size() are checked. With 7 candidates that bound is
			// negative, so no current tone is checked.
			if(listtype == LISTTYPE_NEWRBT){
				if(position<5){
					holder.select.setChecked(true);
				}else{
					holder.select.setChecked(false);
				}	
			}else{
				if(position < (5 - mEditList.size())){
					holder.select.setChecked(true);
				}else{
					holder.select.setChecked(false);
				}
			}
			
			
			holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if(listtype == LISTTYPE_NEWRBT){
							if(isChecked){
								// Unchecking here re-enters this listener with isChecked false,
								// which leaves the lists as they were before the click; mSelect is
								// then recomputed to the same value.
								if(mSelect == 5){
									Toast.makeText(mContext, "您已選取5首來電答鈴", Toast.LENGTH_SHORT).show();
									holder.select.setChecked(false);
								}else{
									mNewSelectList.add(rbt);
								
								}
							}else{
								mNewSelectList.remove(rbt);
							}
						
						}else{
							if(isChecked){
								if(mSelect == 5){
									Toast.makeText(mContext, "您已選取5首來電答鈴", Toast.LENGTH_SHORT).show();
									holder.select.setChecked(false);
								}else{
									mMyNonSelectList.remove(rbt);
								}
							}else if(!mMyNonSelectList.contains(rbt))
								mMyNonSelectList.add(rbt);
						}
						mSelect = 0;
						mSelect = mNewSelectList.size() + (mMyList.size() - mMyNonSelectList.size());
						mRBTSizeBottom.setText("您目前已選擇"+ mSelect +"首，尚餘"+Integer.toString(5 - mSelect)+"首");
					}		
			});
			

			holder.newrbtlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				// A tap while stopped starts a preview; a tap while playing either stops the same
				// tone or switches to another.
				if (mListenStatus == STOPPED) {
					mListType = listtype;
					// Tones without a trial URL cannot be previewed, so the toast appears and no
					// state changes.
					if (rbt.TRIAL_URL == null || rbt.TRIAL_URL.equals("")) {
						Toast.makeText(mContext, "此答鈴不提供試聽", Toast.LENGTH_SHORT).show();
					} else {
						mListType = listtype;
						indexListening = mPos;
						mListening = rbt.ID;
						holder.listen.setDisplayedChild(1);
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_rbt);
						List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
						play.add(rbt);
						try {
							// A single-item playlist is built per tap so play("rbt", 0, ...)
							// always starts this tone. If InvalidPlaylistException is thrown,
							// mListenStatus stays STOPPED.
							mMediaController.setPlaylist("rbt", play);
							mMediaController.play("rbt", 0, new playCallback());
							mListenStatus = PLAYING;

						} catch (InvalidPlaylistException e) {
							e.printStackTrace();
						}
					}

				} else {
					
						mMediaController.pause();
						
						// Tapping the playing row again restores its idle look and ends the
						// preview.
						if (mListening.equals(rbt.ID)) {
							mListening = "";
							indexListening = -1;
							holder.newrbtlayout.setBackgroundResource(R.drawable.round_white);
							holder.listen_1.setImageResource(R.drawable.b_play_a2);
							holder.listen_2.setImageResource(R.drawable.b_play_b2);
							holder.listen.setDisplayedChild(0);	
							mListenStatus = STOPPED;
						}else{
						View v2;
						v2 = new View(mContext);
						// each row is followed by a separator line, so the child index is doubled
						int x = indexListening;
						if(x==0)indexListening = 0;
						else 	indexListening *= 2;
						// The previous row is looked up in the list recorded in mListType, which
						// may differ from this row's list.
						if(mListType == LISTTYPE_NEWRBT){
							v2 = newList.getChildAt(indexListening);
						}else{
							v2 = myList.getChildAt(indexListening);
						}
						RelativeLayout newrbtlayout = (RelativeLayout)v2.findViewById(R.id.new_rbt_list_body);
						ViewFlipper listen = (ViewFlipper)v2.findViewById(R.id.new_rbt_list_listen);
						
						newrbtlayout.setBackgroundResource(R.drawable.round_white);
						listen.setDisplayedChild(0);
						indexListening = -1;
						// The old row is reset before this check, so a tap on a tone with no trial
						// URL still stops the earlier preview.
						if (rbt.TRIAL_URL == null || rbt.TRIAL_URL.equals("")) {
							Toast.makeText(mContext, "此答鈴不提供試聽", Toast.LENGTH_SHORT).show();
						} else {
							indexListening = mPos;
							mListening = rbt.ID;
							mListType = listtype;
							holder.listen.setDisplayedChild(1);
							holder.newrbtlayout.setBackgroundResource(R.drawable.round_rbt);
							List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
							play.add(rbt);
							try {
								mMediaController.setPlaylist("rbt", play);
								mMediaController.play("rbt", 0, new playCallback());
								mListenStatus = PLAYING;

							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						}
						}
					}
				}

			});

		}
		// These idle visuals are applied after the listener setup for every element, RBTDBean or
		// not.
		holder.newrbtlayout.setBackgroundResource(R.drawable.round_white);
		holder.listen_1.setImageResource(R.drawable.b_play_a2);
		holder.listen_2.setImageResource(R.drawable.b_play_b2);
		return convertView;
	}
	
	
	
	

	/**
	 * Holds one row's views so its listeners can change that row's checkbox, flipper and
	 * background.
	 */
	public class ViewHolder {

		ViewFlipper listen;
		ImageView box_icon;
		TextView rbtName;
		RelativeLayout newrbtlayout;
		ImageView listen_1;
		ImageView listen_2;
		CheckBox select;
	}
	
	//  Listen
		Handler RBTListenError = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				Toast.makeText(getContext(), "試聽失敗，請重新試聽。", Toast.LENGTH_SHORT).show();
			}

		};
		
		// Callback
		
		public class playCallback implements IMediaCallback {

			@Override
			public void onPrepared() {
				
			}

			@Override
			public void onStopped() {
				
			}

			@Override
			public void onCompleted() {
				// Clears the preview state so the next tap starts fresh; the row's playing visuals
				// are left unchanged here.
				mListening = "";
				indexListening = -1;
				mListenStatus = STOPPED;
			}

			@Override
			public void onError() {
				mListening = "";
				indexListening = -1;
				mListenStatus = STOPPED;
				RBTListenError.sendEmptyMessage(0);
			}
		}

		public class addCallBack implements IEventCallback {
			@Override
			public void progress(Event event, int progress, String tmpPath) {

			}

			@Override
			public void result(Event event, Object result) {
				// A result code of 0 is treated as success; anything else takes the failure path.
				ConnectionBean connectionBean = (ConnectionBean) result;
				if(connectionBean.getResultCode() == 0){
		    		
		    		// write prefrence
		    		DataManager.getInstance().settingRBT(mNewSelectList, null);

					int newRBTCount = ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_NEWRBTCOUNT, 0);
					newRBTCount -= mNewSelectList.size();
					ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit().putInt(PREF_RBT_NEWRBTCOUNT, newRBTCount).commit();

					int myRBTCount = ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_MYRBTCOUNT, 0);
					myRBTCount += mNewSelectList.size();
					ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit().putInt(PREF_RBT_MYRBTCOUNT, myRBTCount).commit();
					
					// The UI work is handed to settingFinish so it runs on that Handler's looper.
					settingFinish.sendEmptyMessage(0);

				}else{
					// A refused add closes dialog 1 too. This runs on a pool thread, so the message
					// is shown through the settingFinish Handler.
					settingFinish.post(settingFailed);
				}
			}
		}

		/**
		 * Shows the done toast, broadcasts MYRBT and dismisses the dialog opened by the set
		 * button.
		 */
		Handler settingFinish = new Handler(){
			public void handleMessage(Message msg){
				Toast.makeText(mContext, "來電答鈴基本音已設定完成！", Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent();  
		        intent.setAction("MYRBT"); 
		        getContext().sendBroadcast(intent);
				
				((Activity)mContext).dismissDialog(RBTSetting.ADDDIALOG); 
			}
		};

		// A refused add or removal closes dialog 1 and says so; posted to settingFinish.
		Runnable settingFailed = new Runnable() {
			public void run() {
				Toast.makeText(mContext, "設定失敗，請重新設定", Toast.LENGTH_SHORT).show();
				((Activity)mContext).dismissDialog(RBTSetting.ADDDIALOG);
			}
		};

		public class removeCallback implements IEventCallback {
			@Override
			public void progress(Event event, int progress, String tmpPath) {
			}

			@Override
			public void result(Event event, Object result) {
				ConnectionBean connectionBean = (ConnectionBean) result;
				if(connectionBean.getResultCode() == 0){
					// write db
					DataManager.getInstance().deleteRBT(0, mMyNonSelectList, null);

					int myRBTCount = ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_MYRBTCOUNT, 0);
					myRBTCount -= mMyNonSelectList.size();
					ByEditRBTView.this.getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit().putInt(PREF_RBT_MYRBTCOUNT, myRBTCount).commit();
					
					// This is the second step of the remove-then-add order started by the set
					// button.
					if(mNewSelectList.size()!=0){
						AddRBTEvent add = AddRBTEvent.getInstance(mAddString);
						add.account = HamiMusic.getAccount(getContext());
						add.addCallback(new addCallBack());
						EventManager.getInstance().execute(add);
					}else{
						// This broadcast is followed by the one settingFinish sends, so MYRBT goes
						// out twice on this path.
						Intent intent = new Intent();
				        intent.setAction("MYRBT"); 
				        getContext().sendBroadcast(intent);
						settingFinish.sendEmptyMessage(0);
					}
				}else{
					// A refused removal closes dialog 1 and says so, and the chained add is not sent.
					settingFinish.post(settingFailed);
				}
			}
		}
		
		
		/*
		 * GlobalEvent Callback
		 */
		class ExitRBTSettingCallback implements IEventCallback {
			public void progress(Event event, int progress, String tmpPath) {
			}

			public void result(Event event, Object result) {
				// Unregisters both listeners added in init, so STOP_RBT no longer pauses the
				// preview after this runs.
				EventManager.getInstance().unregisterListener(mExitRBTSettingCallback);
				EventManager.getInstance().unregisterListener(mStopRBTCallback);
			}
		}
		
		class StopRBTCallback implements IEventCallback {
			public void progress(Event event, int progress, String tmpPath) {
				
			}

			public void result(Event event, Object result) {
				// The pause happens only while "rbt" is playing; mListenStatus and the row visuals
				// are left as they are.
				if (mMediaController.isPlaying("rbt"))
					mMediaController.pause();
			}
		}
}
