/*
 * Shows the user's ringback tones in a list where each tone can be previewed through the shared
 * MediaController under the "rbt" playlist, a box tone's contents can be opened in a dialog, and
 * checked tones can be deleted. DataManager callbacks post each new list to handler, which
 * replaces mMyList and rebuilds the row-state lists listening and select that genBody reads by
 * position. Checkbox changes add or remove beans in mEditList and toggle mDelete. Deleting joins
 * the checked IDs and runs a RemoveRBTEvent; removeCallback then deletes locally and posts to
 * settingFinish, which refreshes and broadcasts "RBTPAGE". init registers listeners for
 * EXIT_RBTSETTING and STOP_RBT, and the exit event unregisters both.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.weldevan.hamimusic.activity.setting.RBTSetting;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.RemoveRBTEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

public class ByMyRBTView extends LinearLayout{

	private ListView mMyRBTList;
	private Button mDelete;
	/**
	 * Read from preferences under "myrbt"; a successful removal lowers it by the number of deleted
	 * tones and writes it back.
	 */
	private int mMyRBTCount;
	private int mNewRBTCount;
	MediaController mMediaController = MediaController.getInstance();
	InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("rbt");
	/**
	 * Beans whose row checkbox is checked. The checkbox listener enables mDelete exactly when this
	 * list is non-empty; refresh, init and handler clear it.
	 */
	private List<RBTDBean> mEditList = new ArrayList<RBTDBean>(); 

	/**
	 * Row data for mMyRBTList. handler and removeCallback replace the reference rather than
	 * editing it, so each replacement must be followed by a rebuild of listening and select.
	 */
	private List<RBTDBean> mMyList = new ArrayList<RBTDBean>();
	private List<RBTDBean> mBoxList = new ArrayList<RBTDBean>();
	// Per-row state lists, kept parallel to mMyList
	List<String> select = new ArrayList<String>();
	List<String> listening = new ArrayList<String>();
	/**
	 * Index of the row being previewed, or -1 when none is. Whenever it is not -1, listening holds
	 * LISTENING at this index.
	 */
	private int mListeningPos = -1; 

	private Context mContext;
	
	/**
	 * Field initializers run after super(context), so getContext() already returns the view's
	 * context here. Each adapter gets its own GenRBTView, so each keeps its own footer. Only
	 * mRBTAdapter is attached to the list; mRBTBoxAdapter is filled in boxHandler.
	 */
	GeneralAdapter mRBTAdapter = new GeneralAdapter(getContext(), new GenRBTView(), 1);
	GeneralAdapter mRBTBoxAdapter = new GeneralAdapter(getContext(), new GenRBTView(), 1);
	
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	private static final String PREF_RBT_RENTPROCESS = "rentprocess";
	private static final String PREF_RBT_ISRENT = "isrent";

	
	/**
	 * Runs on the thread that created the view after getRBTBoxList has replaced mBoxList, and
	 * shows the box contents in a dialog titled from mRBT.NAME. Both the button and every key
	 * event pause playback; onKey returns false so the dialog still handles the key itself.
	 */
	Handler boxHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			mRBTBoxAdapter.setData(mBoxList);
			ByRBTConfirmView mDialog = new ByRBTConfirmView(getContext(), mRBT.NAME + "音樂盒", mBoxList, 1);
			new AlertDialog.Builder(getContext())
			.setView(mDialog)
			.setPositiveButton("返回", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MediaController.getInstance().pause();
					dialog.dismiss();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					mMediaController.pause();
						return false;
				}
				
			})
			.show();
		}
		
	};
	
	/**
	 * The context is kept so the delete flow and settingFinish can cast it to Activity for
	 * showDialog and dismissDialog.
	 */
	public ByMyRBTView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * Rereads the stored counts and resets checkbox and preview state for the current mMyList,
	 * then redraws. mListeningPos is left as it is.
	 */
	public void refresh()
	{
		mMyRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_MYRBTCOUNT, 0);
		mNewRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_NEWRBTCOUNT, 0);
		
		if(listening != null)
		{
			listening.clear();
		}
		if(select != null)
		{
			select.clear();
		}
		for(int i = 0; i < mMyList.size(); i++)
		{
			listening.add(STOPPED);
			select.add("");
		}
		mDelete.setEnabled(false);
		mEditList.clear();
		mRBTAdapter.setData(mMyList, true);
		mRBTAdapter.notifyDataSetChanged();
	}

	public void init()
	{
		LayoutInflater inflate = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot is true, so the layout's views become children of this view and the
		// findViewById calls below can find them.
		inflate.inflate(R.layout.by_my_rbt, this, true);
		mMyRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_MYRBTCOUNT, 0);
		mNewRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(PREF_RBT_NEWRBTCOUNT, 0);
		mMyRBTList = (ListView) findViewById(R.id.my_rbt_List);
		mDelete = (Button) findViewById(R.id.my_del_rbt);
		mRBTAdapter.setData(mMyList, true);
		
		mMyRBTList.setAdapter(mRBTAdapter);
		
		if(listening != null)
		{
			listening.clear();
		}
		if(select != null)
		{
			select.clear();
		}
		// mMyList is still the empty initial list during construction, so this adds nothing. The
		// row lists are first filled when handler receives a list.
		for(int i = 0; i < mMyList.size(); i++)
		{
			listening.add(STOPPED);
			select.add("");
		}
		
		// Both callbacks forward the list as message 0, so handler applies it on the view's
		// thread.
		DataManager.getInstance().registerMyRBTListener(new IDataCallback() {
			
			@Override
			public void onChanged(List<?> list) {
				Message msg = handler.obtainMessage(0);
				msg.obj = list; 
				handler.sendMessage(msg);
			}

			@Override
			public void onComplete(List<?> list) {
				Message msg = handler.obtainMessage(0);
				msg.obj = list; 
				handler.sendMessage(msg);
				
			}
		});
		// These listeners stay registered until an EXIT_RBTSETTING event reaches
		// ExitRBTSettingCallback.
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_RBTSETTING).getSignature(),
				mExitRBTSettingCallback);
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT).getSignature(),
				mStopRBTCallback);

		mDelete.setEnabled(false);
		mEditList.clear();
		// If no row is playing, a tap starts that tone or opens its box. Otherwise playback is
		// paused first: tapping the playing row only stops it, while tapping another row stops the
		// old one and starts the new one. Example: row 2 is playing and row 4 is tapped, so
		// listening[2] becomes STOPPED, row 4 plays, and mListeningPos becomes 4.
		mMyRBTList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position , long id) {
				mRBT = mMyList.get(position);
				
				if(!listening.contains(LISTENING))
				{
					// A tone without a trial URL cannot be played. When IS_BOX is "0" a toast is
					// shown; any other value loads the box contents instead.
					if(mRBT.TRIAL_URL == null || mRBT.TRIAL_URL.equals(""))
					{
						if(mRBT.IS_BOX.equals("0"))
						{
							Toast.makeText(getContext(), "此答鈴不提供試聽", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if(!mBoxList.isEmpty())
							{
								mBoxList.clear();
							}
							// The list is requested with 1 and the tone's ID. The callback only
							// stores the list and signals boxHandler, which builds the dialog.
							DataManager.getInstance().getRBTBoxList(1, mRBT.ID, new IDataGetCallback(){

								@Override
								public void getData(Object object) {
									mBoxList = (List<RBTDBean>) object;
									boxHandler.sendEmptyMessage(0);
								}
				
							});
						}
					}
					else
					{
						// A one-item playlist played from index 0. playCallback clears the row's
						// LISTENING state when playback completes or fails.
						List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
						
						play.add(mRBT);
						
						try {
							mMediaController.setPlaylist("rbt", play);
							mMediaController.play("rbt", 0, new playCallback());
							// The row is marked as listening only after play returns. On
							// InvalidPlaylistException it stays STOPPED and mListeningPos is
							// unchanged.
							listening.set(position, LISTENING);
							mListeningPos = position;
							mRBTAdapter.notifyDataSetChanged();

						} catch (InvalidPlaylistException e) {
							e.printStackTrace();
						}
					}
					
			
				}
				else
				{
					// Pausing comes before any state change, so the old preview stops both when
					// stopping and when switching rows.
					mMediaController.pause();
					if(listening.get(position).equals(LISTENING))
					{
						listening.set(position, STOPPED);
						mListeningPos = -1;
						mRBTAdapter.notifyDataSetChanged();
					}
					else
					{
						// contains(LISTENING) was true, so mListeningPos points at the playing row
						// and is not -1 here.
						listening.set(mListeningPos, STOPPED);
						if(mRBT.TRIAL_URL == null || mRBT.TRIAL_URL.equals(""))
						{
							if(mRBT.IS_BOX.equals("0"))
							{
								Toast.makeText(getContext(), "此答鈴不提供試聽", Toast.LENGTH_SHORT).show();
							}
							else
							{
								if(!mBoxList.isEmpty())
								{
									mBoxList.clear();
								}
								DataManager.getInstance().getRBTBoxList(1, mRBT.ID, new IDataGetCallback(){

									@Override
									public void getData(Object object) {
										mBoxList = (List<RBTDBean>) object;
										boxHandler.sendEmptyMessage(0);
									}
					
								});
								
							}
						}
						else
						{
				
							List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
							
							play.add(mRBT);
							
							try {
								mMediaController.setPlaylist("rbt", play);
								mMediaController.play("rbt", 0, new playCallback());
								listening.set(position, LISTENING);
								mListeningPos = position;
								mRBTAdapter.notifyDataSetChanged();
	
							} catch (InvalidPlaylistException e) {
								e.printStackTrace();
							}
						}
						// Also redraws when the tapped row had no trial URL, so the previously
						// playing row is shown as stopped.
						mRBTAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		mDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The preview is stopped before the confirmation dialog opens, so no row shows as
				// playing while deleting.
				mMediaController.pause();
				
				if(mListeningPos != -1)
				{
					listening.set(mListeningPos, STOPPED);
					mListeningPos = -1;
				}
				mRBTAdapter.notifyDataSetChanged();
				
				
				// Mode 0 is used for the delete confirmation; the box dialog uses mode 1.
				ByRBTConfirmView mDialog = new ByRBTConfirmView(getContext(), "刪除答鈴", mEditList, 0);
				new AlertDialog.Builder(getContext())
				.setView(mDialog)
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("確定刪除", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Comma-separated IDs of the selected ringback tones
						String mEditString = "";
						// The last ID gets no trailing comma; for example, IDs 12, 30 and 7 give
						// "12,30,7".
						for(int i = 0; i < mEditList.size(); i++)
						{
							if(i != mEditList.size()-1)
							{
								mEditString += mEditList.get(i).ID + ",";
							}
							else
							{
								mEditString += mEditList.get(i).ID;
							}
						}
						
						RemoveRBTEvent remove = RemoveRBTEvent.getInstance(mEditString);
						remove.addCallback(new removeCallback());
						
						// removeCallback receives the server result. The REMOVEDIALOG progress
						// dialog shown next is dismissed in settingFinish.
						EventManager.getInstance().execute(remove);
						((Activity)mContext).showDialog(RBTSetting.REMOVEDIALOG);
						dialog.dismiss();
					}
					
				})
				.show();
				
			}
		});

		
		
	}
	/**
	 * Removes both listeners once the setting screen exits. It passes the same instances that init
	 * registered.
	 */
	class ExitRBTSettingCallback implements IEventCallback {

		@Override
		public void result(Event event, Object result) {
			EventManager.getInstance().unregisterListener(mExitRBTSettingCallback);
			EventManager.getInstance().unregisterListener(mStopRBTCallback);
		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {
			
		}
		
	}
	
	/**
	 * Builds rows and the footer for GeneralAdapter, reading each row's checked and playing state
	 * from the outer select and listening lists by position.
	 */
	public class GenRBTView extends GenView{

		private LayoutInflater inflate;
		private TextView mFooterView;
		
		
		@Override
		protected View genFooter(Context context) {
			// The footer TextView is created once per GenRBTView and reused, but its text is
			// recomputed on every call.
			if(mFooterView == null)
			{
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER); 
				mFooterView.setTextColor(context.getResources().getColor(R.color.gray));
				mFooterView.setTextSize(14.0f);
				mFooterView.setBackgroundResource(R.drawable.round_white);
				// 40 density-independent pixels; at density 2.0 this gives 80 px.
				mFooterView.setHeight((int) (dm.density * 40));
			}
			// The capacity is five tones; with 3 tones the footer reports 3 set and 2 remaining.
			mFooterView.setText("您目前已設定" + mMyList.size() + "首，尚餘" + Integer.toString(5 - mMyList.size()) + "首");
			return mFooterView;
		}
		
		@Override
		public View genBody(Context context, View convertView, Object element, int position) {
			
			if (inflate == null) {
				inflate = LayoutInflater.from(context);
			}
			
			
			ViewHolder holder = null;
			
			// A recycled view is reused only if it carries a ViewHolder tag; any other view is
			// replaced by a freshly inflated row.
			if (convertView == null || (!(convertView.getTag() instanceof ViewHolder))) {
				convertView = inflate.inflate(R.layout.by_rbt_list_body, null);
				holder = new ViewHolder();
				holder.listen = (ViewFlipper) convertView.findViewById(R.id.new_rbt_list_listen);
				holder.listen_1 = (ImageView) convertView.findViewById(R.id.new_rbt_list_listen_1);
				holder.listen_2 = (ImageView) convertView.findViewById(R.id.new_rbt_list_playing);
				holder.rbtName = (TextView)convertView.findViewById(R.id.new_rbt_list_name);
				holder.boxIcon = (ImageView)convertView.findViewById(R.id.new_rbt_box_icon);
				holder.newrbtlayout = (RelativeLayout)convertView.findViewById(R.id.new_rbt_list_body);
				holder.select = (CheckBox)convertView.findViewById(R.id.new_rbt_list_select);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (element instanceof RBTDBean){
				RBTDBean rbt = (RBTDBean) element;

				holder.rbtName.setText(Integer.toString(position+1) + ". " + rbt.NAME);

				// Position and bean are stored on the checkbox so the listener reads the row it
				// belongs to at event time, even after the view is recycled.
				holder.select.setTag(R.id.tag_rbtpos, Integer.toString(position));
				holder.select.setTag(R.id.tag_rbtobj, rbt);
				// setChecked runs while the previous binding's listener is still attached. Because
				// the tags were already updated, that listener reads this row, and the guards in
				// onCheckedChanged make it a no-op.
				if(select.get(position).equals("")){
					holder.select.setChecked(false);
				}else{
					holder.select.setChecked(true);
				}
				
				if(listening.get(position).equals(STOPPED))
				{
					holder.listen.setDisplayedChild(0);						

				}
				else
				{
					holder.listen.setDisplayedChild(1);						

				}
				if(rbt.IS_BOX.equals("1"))
				{
					holder.boxIcon.setVisibility(View.VISIBLE);

				}else{
					holder.boxIcon.setVisibility(View.GONE);

				}
				// The first row uses top-rounded backgrounds and the "1" play icons, and the other
				// rows use the "2" icons. The rbt backgrounds mark the playing row.
				if(position == 0){
					if(listening.get(position).equals(STOPPED))
					{
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_up_white);
						holder.listen_1.setImageResource(R.drawable.b_play_a1);
						holder.listen_2.setImageResource(R.drawable.b_play_b1);
						holder.listen.setDisplayedChild(0);						

					}
					else
					{
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_up_rbt);
						holder.listen_1.setImageResource(R.drawable.b_play_a1);
						holder.listen_2.setImageResource(R.drawable.b_play_b1);
						holder.listen.setDisplayedChild(1);						

					}
				}
				else
				{
					if(listening.get(position).equals(STOPPED))
					{
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_white);	
						holder.listen_1.setImageResource(R.drawable.b_play_a2);
						holder.listen_2.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(0);						

					}
					else
					{
						holder.newrbtlayout.setBackgroundResource(R.drawable.round_rbt);
						holder.listen_1.setImageResource(R.drawable.b_play_a2);
						holder.listen_2.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(1);						

					}
				}
				holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int myPos = Integer.parseInt((String) buttonView.getTag(R.id.tag_rbtpos));
						if(isChecked)
						{
							// These checks make the listener act only when the box state differs
							// from select. This stops duplicate adds or removes when rows are
							// rebound.
							if(select.get(myPos).equals(""))
							{
								mEditList.add((RBTDBean) buttonView.getTag(R.id.tag_rbtobj));
								select.set(myPos, "select");
							}
						}
						else
						{
							if(select.get(myPos).equals("select"))
							{
								// Removes the bean stored on this checkbox, which is the same
								// object that was added when the box was checked.
								mEditList.remove((RBTDBean) buttonView.getTag(R.id.tag_rbtobj));
								select.set(myPos, "");
							}
						}
						
						if(mEditList.size() == 0)
						{
							mDelete.setEnabled(false);
						}
						else
						{
							mDelete.setEnabled(true);
						}
					}
					
				});
			}
			
			return convertView;
		}
		public class ViewHolder
		{
			RelativeLayout newrbtlayout;
			ViewFlipper listen;
			ImageView listen_1;
			ImageView listen_2;
			ImageView boxIcon;
			TextView rbtName;
			CheckBox select;
			
		}
		
		
	}
	/**
	 * The progress dialog is dismissed first. SUCCESS refreshes the rows from the mMyList that
	 * removeCallback set and broadcasts the "RBTPAGE" action; FAILED shows a toast.
	 */
	Handler settingFinish = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			((Activity)mContext).dismissDialog(RBTSetting.REMOVEDIALOG);
			switch(msg.what)
			{
			case SUCCESS:
				refresh();
				Intent intent = new Intent();  
		        	intent.setAction("RBTPAGE");

				getContext().sendBroadcast(intent);
				break;
			case FAILED:
				Toast.makeText(getContext(), "設定失敗，請重新設定" , Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};
	

	
	
	/**
	 * The event result is cast to ConnectionBean, and its result code is compared with SUCCESS
	 * (0).
	 */
	public class removeCallback implements IEventCallback {

		@Override
		public void progress(Event event, int progress, String tmpPath) {

		}

		@Override
		public void result(Event event, Object result) {
			int settingResult = ((ConnectionBean)result).getResultCode();
		
			EventManager.getInstance();
		
			if(settingResult == SUCCESS)
			{
				// The count uses mEditList before refresh clears it; for example, 4 stored tones
				// with 2 deleted gives 2, committed synchronously.
				mMyRBTCount -= mEditList.size();
				getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit()
				.putInt(PREF_RBT_MYRBTCOUNT, mMyRBTCount).commit();
				// Removes the deleted tones locally. onComplete hands back the remaining list,
				// which becomes mMyList before settingFinish rebuilds the row state for it.
				DataManager.getInstance().deleteRBT(1, mEditList, new IDataCallback (){

					@Override
					public void onChanged(List<?> list) {

						
					}

					@Override
					public void onComplete(List<?> list) {

						mMyList = (List<RBTDBean>) list;	
						
						settingFinish.sendEmptyMessage(SUCCESS);
						
					}});
			}
			else
			{
				settingFinish.sendEmptyMessage(FAILED);

			}
		}

	}


	
	/**
	 * onCompleted resets the row and redraws directly. onError routes the redraw and toast through
	 * RBTListenError.
	 */
	public class playCallback implements IMediaCallback
	{
	
		@Override
		public void onCompleted() {
			
			if(mListeningPos != -1)
			{
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				mRBTAdapter.notifyDataSetChanged();
			}									
		
		}
	
		@Override
		public void onError() {
			if(mListeningPos != -1)
			{
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				RBTListenError.sendEmptyMessage(0);
			}		
		}
	
		@Override
		public void onPrepared() {
	
		}
	
		@Override
		public void onStopped() {
	
		}
	
	}
	
	/**
	 * Redraws the list so the failed row shows as stopped, then tells the user the preview failed.
	 */
	Handler RBTListenError = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mRBTAdapter.notifyDataSetChanged();

			Toast.makeText(getContext(), "試聽失敗，請重新試聽。", Toast.LENGTH_SHORT).show();
		
		}
		
	};
	
	/**
	 * Pauses only when the "rbt" playlist is currently playing.
	 */
	class StopRBTCallback implements IEventCallback {

		@Override
		public void progress(Event event, int progress, String tmpPath) {
			
		}

		@Override
		public void result(Event event, Object result) {
			if (mMediaController.isPlaying("rbt")) {
				mMediaController.pause();
			}
		}
		
	}
	
	/**
	 * Receives list updates from the DataManager callbacks and applies them on the thread this
	 * Handler was created on. It rebuilds the row states, one STOPPED and one "" per row, so that
	 * genBody's listening.get(position) and select.get(position) match the rows of mMyList.
	 */
	Handler handler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			// A message without a list keeps the current mMyList but still resets all row state.
			if (msg.obj instanceof List<?>) {
				mMyList = (List<RBTDBean>) msg.obj;
				mRBTAdapter.setData(mMyList, true);
			}
			listening.clear();
			select.clear();
			mListeningPos = -1;
			mEditList.clear();
			mDelete.setEnabled(false);
			for(int i =0 ; i < mMyList.size(); i++)
			{
				listening.add(STOPPED);
				select.add("");
			}
			mRBTAdapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Used both as message codes for settingFinish and as the success value of the removal result
	 * code.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILED = 1;
	/**
	 * LISTENING and STOPPED are the only values stored in listening, and rows are compared against
	 * them with equals.
	 */
	private static String LISTENING = "listening";
	private static String STOPPED = "stoping";
	/**
	 * The preferences file is named after QueryRBTEvent's simple class name.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final int NOTIFICATION_NEWRBT = 0;
	/**
	 * The most recently tapped tone, used by the click handler and by boxHandler for the dialog
	 * title.
	 */
	RBTDBean mRBT;
	
	/**
	 * Kept as fields so unregisterListener receives the same instances that were registered in
	 * init.
	 */
	ExitRBTSettingCallback mExitRBTSettingCallback = new ExitRBTSettingCallback();
	StopRBTCallback mStopRBTCallback = new StopRBTCallback();
}
