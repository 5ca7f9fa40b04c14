/*
 * Shows the album library screen and keeps two notices in step with two shared-preference files.
 * While the file named after MyAlbumEvent holds its own key, an "updating" notice is shown. While
 * the "initMediaFromDB" file holds its key, an "initializing" notice is shown. onCreate registers
 * the preference listener and a SHOWDIALOG callback, onResume re-issues notices from the current
 * state, and onDestroy removes both registrations. Every notice change is sent as message code 0
 * to 3 to the handler, which calls NotifyView.
 */
package com.weldevan.hamimusic.activity.library;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.ByAlbumView;
import com.weldevan.hamimusic.view.NotifyView;

public class ByAlbum extends ChangeViewTemplateActivity implements
		OnSharedPreferenceChangeListener {

	private static final int ISSUE_NOTIFY_MYALBUMEVENT = 0;
	private static final int DISMISS_NOTIFY_MYALBUMEVENT = 1;
	private static final int ISSUE_NOTIFY_MYALBUMEVENTFROMDB = 2;
	private static final int DISMISS_NOTIFY_MYALBUMEVENTFROMDB = 3;
	private ByAlbumView mByAlbumView;
	/**
	 * Kept so that onDestroy unregisters the same callback instance that onCreate registered.
	 */
	private IEventCallback mShowDialogCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mByAlbumView = new ByAlbumView(this);
		// The view goes to the template before super.onCreate runs, so the template already holds
		// it during its own setup.
		setView(mByAlbumView);

		super.onCreate(savedInstanceState);
		setContentView(mByAlbumView);

		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

		/* 收到 SHOWDIALOG 事件時關閉更新通知 */
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG)
						.getSignature(), mShowDialogCallback = new IEventCallback() {

					@Override
					public void result(Event event, Object result) {
						// Only the updating notice is dismissed here; an initializing notice stays
						// up.
						handler.sendEmptyMessage(DISMISS_NOTIFY_MYALBUMEVENT);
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
		if (this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).contains(MyAlbumEvent.class.getSimpleName()))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYALBUMEVENT);
		// These checks test only whether the key exists, not its value, so the notice shows
		// whatever value is stored.
		if (this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).contains("initMediaFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_MYALBUMEVENTFROMDB);
	}

	@Override
	protected void onDestroy() {
		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		EventManager.getInstance().unregisterListener(mShowDialogCallback);
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An exception from NotifyView is printed and dropped rather than thrown out of
			// handleMessage.
			try {
				NotifyView notify = NotifyView.getInstance(ByAlbum.this);

				switch (msg.what) {
				case ISSUE_NOTIFY_MYALBUMEVENT:
					notify.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_MYALBUMEVENT:
					notify.dismiss("資料更新中");
					break;
				case ISSUE_NOTIFY_MYALBUMEVENTFROMDB:
					notify.issue("資料初始化中");
					break;
				case DISMISS_NOTIFY_MYALBUMEVENTFROMDB:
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
		// The object passed in is compared with the one returned for the MyAlbumEvent file name;
		// only two files are registered, so anything else is the initMediaFromDB file.
		if (sp.equals(this.getSharedPreferences(
				MyAlbumEvent.class.getSimpleName(), MODE_PRIVATE))) {
			// The key's presence decides, not the changed key argument: adding the key issues the
			// notice, removing it dismisses it, and a change to any other key in the file re-sends
			// the current state.
			if (sp.contains(MyAlbumEvent.class.getSimpleName()))
				handler.sendEmptyMessage(ISSUE_NOTIFY_MYALBUMEVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYALBUMEVENT);
		}
		else {
			if(sp.contains("initMediaFromDB"))
				handler.sendEmptyMessage(ISSUE_NOTIFY_MYALBUMEVENTFROMDB);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_MYALBUMEVENTFROMDB);
		}
	}
}
