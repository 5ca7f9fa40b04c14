/*
 * Shows the community share view and raises or clears two status notices. Their state comes from
 * keys in two SharedPreferences files. A key in the QueryHistoryEvent file means "data updating",
 * and a key in the "initUserShareFromDB" file means "data initialising". Preference changes, the
 * check in onResume and a global SHOWDIALOG event all send message codes to one Handler. Only that
 * Handler calls NotifyView. Listeners are registered in onCreate and removed in onDestroy.
 */
package com.weldevan.hamimusic.activity.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.ByUserShareView;
import com.weldevan.hamimusic.view.NotifyView;

/**
 * @description
 *				社群動態Activity
 *
 * *************************************************************
 */
public class ByShareStatus extends ChangeViewTemplateActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * 顯示分享資訊的View
	 */
	private ByUserShareView mUserStatusView;
	/**
	 * Kept so that onDestroy can unregister the same SHOWDIALOG callback instance that onCreate
	 * registered.
	 */
	private IEventCallback mShowDialogCallback;
	
	/**
	 * Message codes for the handler: 0 and 1 issue and dismiss the updating notice, and 2 and 3 do
	 * the same for the initialising notice.
	 */
	private static final int ISSUE_NOTIFY_USERSHAREEVENT = 0;
	private static final int DISMISS_NOTIFY_USERSHAREEVENT = 1;
	private static final int ISSUE_NOTIFY_USERSHAREEVENTFROMDB = 2;
	private static final int DISMISS_NOTIFY_USERSHAREEVENTFROMDB = 3;
	
	/**
	 * @involve
	 * 			建立並顯示分享資訊的View，註冊資料更新狀態的監聽
	 * @parameter
	 * 			savedInstanceState		系統回收並保留狀態再重新建立此Activity，若無則為null
	 * @return
	 * 			null
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserStatusView = new ByUserShareView(this);
		setView(mUserStatusView);
		setContentView(mUserStatusView);
		
		// Listens to both preference files. A change to either triggers onSharedPreferenceChanged,
		// which tells them apart.
		getSharedPreferences(QueryHistoryEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		getSharedPreferences("initUserShareFromDB",
				Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		
		EventManager.getInstance().registerListener(GlobalEvent
				.getInstance(GlobalEvent.TYPE.SHOWDIALOG).getSignature(), mShowDialogCallback = new IEventCallback() {
			public void result(Event event, Object object) {

				// A SHOWDIALOG event dismisses only the updating notice; the initialising notice
				// is left as it is.
				handler.sendEmptyMessage(DISMISS_NOTIFY_USERSHAREEVENT);
			}

			public void progress(Event event, int total, String part) {
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Re-issues a notice whose key is already present, such as one set before the listeners
		// were registered in onCreate. Absent keys send nothing here.
		if(getSharedPreferences(QueryHistoryEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).contains(QueryHistoryEvent.class.getSimpleName())){
			handler.sendEmptyMessage(ISSUE_NOTIFY_USERSHAREEVENT);
		}
		if(getSharedPreferences("initUserShareFromDB",
				Context.MODE_PRIVATE).contains("initUserShareFromDB")){
			handler.sendEmptyMessage(ISSUE_NOTIFY_USERSHAREEVENTFROMDB);
		}
	}
	
	@Override
	protected void onDestroy(){
		getSharedPreferences(QueryHistoryEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		getSharedPreferences("initUserShareFromDB",
				Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		EventManager.getInstance().unregisterListener(mShowDialogCallback);
		super.onDestroy();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sp, String adoptedName) {
		// Compares against the instance for the QueryHistoryEvent file name. Any other file, which
		// here can only be the one named "initUserShareFromDB", goes to the else branch. Key
		// present means issue and key absent means dismiss, whichever key changed.
		if (sp.equals(getSharedPreferences(QueryHistoryEvent.class.getSimpleName(),
				Context.MODE_PRIVATE))) {
			if (sp.contains(QueryHistoryEvent.class.getSimpleName())) {
				handler.sendEmptyMessage(ISSUE_NOTIFY_USERSHAREEVENT);
			} else {
				handler.sendEmptyMessage(DISMISS_NOTIFY_USERSHAREEVENT);
			}
		}else{
			if(sp.contains("initUserShareFromDB")){
				handler.sendEmptyMessage(ISSUE_NOTIFY_USERSHAREEVENTFROMDB);
			}else{
				handler.sendEmptyMessage(DISMISS_NOTIFY_USERSHAREEVENTFROMDB);
			}
		}
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to the looper of the
	 * thread constructing the activity; all NotifyView calls go through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				NotifyView notify = NotifyView.getInstance(ByShareStatus.this);
				
				switch (msg.what) {
					case ISSUE_NOTIFY_USERSHAREEVENT:
						notify.issue("資料更新中");
						break;
					case DISMISS_NOTIFY_USERSHAREEVENT:
						notify.dismiss("資料更新中");
						break;
					case ISSUE_NOTIFY_USERSHAREEVENTFROMDB:
						notify.issue("資料初始化中");
						break;
					case DISMISS_NOTIFY_USERSHAREEVENTFROMDB:
						notify.dismiss("資料初始化中");
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
