/*
 * Shows the song library screen and keeps two notices in step with shared preferences. The
 * "updating" notice follows whether the MySongEvent file holds its key, and the "initializing"
 * notice follows whether the initMediaFromDB file holds its key. onCreate registers the preference
 * listener and a SHOWDIALOG callback, onResume issues notices from the current state, and
 * onDestroy removes both registrations. Message codes 0 to 3 pass through the handler to
 * NotifyView.
 */
package com.weldevan.hamimusic.activity.library;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.BySongView;
import com.weldevan.hamimusic.view.NotifyView;

public class BySong extends ChangeViewTemplateActivity implements
		OnSharedPreferenceChangeListener {

	private static final int ISSUE_NOTIFY_MYSONGEVENT = 0;
	private static final int DISMISS_NOTIFY_MYSONGEVENT = 1;
	private static final int ISSUE_NOTIFY_MYSONGEVENTFROMDB = 2;
	private static final int DISMISS_NOTIFY_MYSONGEVENTFROMDB = 3;
	private BySongView mBySongView;
	/**
	 * Held so that onDestroy can unregister exactly the instance that onCreate registered.
	 */
	private IEventCallback mShowDialogCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mBySongView = new BySongView(this);
		// setView precedes super.onCreate, so the template already has the view while it sets
		// itself up.
		setView(mBySongView);

		super.onCreate(savedInstanceState);
		setContentView(mBySongView);

		this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

		/* 收到 SHOWDIALOG 事件時關閉更新通知 */
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG)
						.getSignature(), mShowDialogCallback = new IEventCallback() {

					@Override
					public void result(Event event, Object result) {
						// A SHOWDIALOG event hides only the updating notice; the initializing
						// notice is left as it is.
						handler.sendEmptyMessage(DISMISS_NOTIFY_MYSONGEVENT);
					}

					@Override
					public void progress(Event event, int percent, String path) {

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* 依目前的狀態顯示通知 */
		if (this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).contains(MySongEvent.class.getSimpleName()))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYSONGEVENT);
		// Only the key's existence is checked, so any stored value shows the notice; resume never
		// dismisses.
		if (this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).contains("initMediaFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYSONGEVENTFROMDB);
	}

	@Override
	protected void onDestroy() {
		this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		EventManager.getInstance().unregisterListener(mShowDialogCallback);
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Exceptions from NotifyView are printed and kept from escaping handleMessage.
			try {
				NotifyView notify = NotifyView.getInstance(BySong.this);

				switch (msg.what) {
				case ISSUE_NOTIFY_MYSONGEVENT:
					notify.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_MYSONGEVENT:
					notify.dismiss("資料更新中");
					break;
				case ISSUE_NOTIFY_MYSONGEVENTFROMDB:
					notify.issue("資料初始化中");
					break;
				case DISMISS_NOTIFY_MYSONGEVENTFROMDB:
					notify.dismiss("資料初始化中");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// The argument is compared with the instance for the MySongEvent file name; the else
		// branch can only be initMediaFromDB, the other registered file.
		if (sp.equals(this.getSharedPreferences(
				MySongEvent.class.getSimpleName(), MODE_PRIVATE))) {
			// The key's presence decides: adding it issues the notice, removing it dismisses it,
			// and an unrelated key change re-sends the current state.
			if (sp.contains(MySongEvent.class.getSimpleName()))
				handler.sendEmptyMessage(ISSUE_NOTIFY_MYSONGEVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYSONGEVENT);
		}
		else {
			if(sp.contains("initMediaFromDB"))
				handler.sendEmptyMessage(ISSUE_NOTIFY_MYSONGEVENTFROMDB);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYSONGEVENTFROMDB);
		}
	}
}
