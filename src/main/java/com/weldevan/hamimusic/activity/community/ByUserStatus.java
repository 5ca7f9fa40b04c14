/*
 * Shows the user's own status view and raises or dismisses progress notices from two preference
 * signals. In each file, a key that equals the file's name raises a notice, and removing it
 * dismisses that notice, both through the handler. A SHOWDIALOG result dismisses the update
 * notice. The listeners are registered in onCreate and removed in onDestroy.
 */
package com.weldevan.hamimusic.activity.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.ByUserStatusView;
import com.weldevan.hamimusic.view.NotifyView;

/**
 * Class: 個人動態消息
 * 
 */

public class ByUserStatus extends ChangeViewTemplateActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/** 消除 notify 事件訊號 */
	private static final int DISMISS_NOTIFY_MYSTATUSEVENT = 1;
	/** 顯示 notify 事件訊號 */
	private static final int ISSUE_NOTIFY_MYSTATUSEVENT = 0;
	/** 消除 notify 事件訊號 */
	private static final int DISMISS_NOTIFY_MYSTATUSEVENTFROMDB = 3;
	/** 顯示 notify 事件訊號 */
	private static final int ISSUE_NOTIFY_MYSTATUSEVENTFROMDB = 2;
	/** 個人狀態視圖 */
	private ByUserStatusView mUserStatusView;
	/** SHOWDIALOG 事件的 listener */
	private IEventCallback mShowDialogCallback;
	
	/**
	 * @see ChangeViewTemplateActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		mUserStatusView = new ByUserStatusView(this);
		// The view is handed to setView before super.onCreate runs, and that order is kept here.
		setView(mUserStatusView);
		super.onCreate(savedInstanceState);
		setContentView(mUserStatusView);	
		//註冊 listener
		getSharedPreferences(QueryHistoryEvent.class.getSimpleName()+"my", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);					
		// In this second file the key watched is "initUserstatusFromDB", the same as the file's
		// name.
		getSharedPreferences("initUserstatusFromDB", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);					
		//SHOWDIALOG 事件回傳時, 消除 notify
		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG).getSignature(), mShowDialogCallback = new IEventCallback(){
			@Override
			public void result(Event event, Object result) {
				// Only the update notice is dismissed, and the initialization notice stays.
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYSTATUSEVENT);		
			}		
			@Override
			public void progress(Event event, int progress, String path) {				
			}
		});		
	}
	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// On resume and in onSharedPreferenceChanged the key checked is the class name plus "my".
		if (getSharedPreferences(QueryHistoryEvent.class.getSimpleName()+"my", Context.MODE_PRIVATE).contains(
				QueryHistoryEvent.class.getSimpleName()+"my"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYSTATUSEVENT);
		// As with the first file, a present key only raises the notice, and an absent one leaves
		// the current notice as it is.
		if (getSharedPreferences("initUserstatusFromDB", Context.MODE_PRIVATE).contains(
				"initUserstatusFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYSTATUSEVENTFROMDB);			
	}
	/**
	 * @see Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		getSharedPreferences(QueryHistoryEvent.class.getSimpleName()+"my", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		getSharedPreferences("initUserstatusFromDB", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		// Both preference listeners and the event listener are removed here, since nothing in this
		// class unregisters them earlier.
		EventManager.getInstance().unregisterListener(mShowDialogCallback);
		super.onDestroy();
	}
	/**
	 * @see OnSharedPreferenceChangeListener#onSharedPreferenceChanged(SharedPreferences, String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any file other than the history file, which is the init file, takes the else branches.
		// For example, removing "initUserstatusFromDB" sends DISMISS_NOTIFY_MYSTATUSEVENTFROMDB.
		if (sharedPreferences
				.equals(getSharedPreferences(QueryHistoryEvent.class.getSimpleName()+"my",
						Context.MODE_PRIVATE))) {
			if (sharedPreferences
					.contains(QueryHistoryEvent.class.getSimpleName()+"my"))
				handler.sendEmptyMessage(ISSUE_NOTIFY_MYSTATUSEVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYSTATUSEVENT);
		} else if (sharedPreferences
				.contains("initUserstatusFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYSTATUSEVENTFROMDB);
		else
			handler.sendEmptyMessage(DISMISS_NOTIFY_MYSTATUSEVENTFROMDB);
	}
	/**
	 * handler to display descriptions;
	 */
	Handler handler = new Handler() {
		/**
		 * @see Handler#handleMessage(Message)
		 */
		@Override
		public void handleMessage(Message message) {
			// Exceptions from NotifyView are printed and dropped, and message codes outside the
			// four constants are ignored.
			try {
				NotifyView notifyView = NotifyView.getInstance(ByUserStatus.this);
				switch (message.what) {
				case DISMISS_NOTIFY_MYSTATUSEVENT:
					notifyView.dismiss("資料更新中");
					break;
				case ISSUE_NOTIFY_MYSTATUSEVENT:
					notifyView.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_MYSTATUSEVENTFROMDB:
					notifyView.dismiss("資料初始化中");
					break;
				case ISSUE_NOTIFY_MYSTATUSEVENTFROMDB:
					notifyView.issue("資料初始化中");
					break;
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
