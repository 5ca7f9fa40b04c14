/*
 * Shows the digital-album library screen and keeps two notices in step with shared preferences. An
 * "updating" notice follows whether the MyAlbumEvent file holds its key, and an "initializing"
 * notice follows whether the initMediaFromDB file holds its key. onCreate registers this activity
 * as listener on both files, onResume issues any notice whose key already exists, and onDestroy
 * unregisters. Message codes 0 to 3 go through the handler to NotifyView.
 */
package com.weldevan.hamimusic.activity.library;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.view.ByDigitalAlbumView;
import com.weldevan.hamimusic.view.NotifyView;

public class ByDigitalAlbum extends ChangeViewTemplateActivity implements
		OnSharedPreferenceChangeListener {

	private static final int ISSUE_NOTIFY_DIGITALALBUMEVENT = 0;
	private static final int DISMISS_NOTIFY_DIGITALALBUMEVENT = 1;
	private static final int ISSUE_NOTIFY_DIGITALALBUMEVENTFROMDB = 2;
	private static final int DISMISS_NOTIFY_DIGITALALBUMEVENTFROMDB = 3;
	private ByDigitalAlbumView mByDigitalAlbumView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mByDigitalAlbumView = new ByDigitalAlbumView(this);
		// setView runs before super.onCreate, so the template holds the view during its own setup.
		setView(mByDigitalAlbumView);

		super.onCreate(savedInstanceState);
		setContentView(mByDigitalAlbumView);

		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",MODE_PRIVATE)
		.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 依目前的狀態顯示通知
		if (this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).contains(MyAlbumEvent.class.getSimpleName()))
			handler.sendEmptyMessage(ISSUE_NOTIFY_DIGITALALBUMEVENT);
		// Resume only issues notices, never dismisses them; dismissal comes from the change
		// listener.
		if (this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).contains("initMediaFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_DIGITALALBUMEVENTFROMDB);
	}

	@Override
	protected void onDestroy() {
		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",MODE_PRIVATE)
		.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A NotifyView failure is printed and dropped instead of leaving handleMessage.
			try {
				NotifyView notify = NotifyView.getInstance(ByDigitalAlbum.this);

				switch (msg.what) {
				case ISSUE_NOTIFY_DIGITALALBUMEVENT:
					notify.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_DIGITALALBUMEVENT:
					notify.dismiss("資料更新中");
					break;
				case ISSUE_NOTIFY_DIGITALALBUMEVENTFROMDB:
					notify.issue("資料初始化中");
					break;
				case DISMISS_NOTIFY_DIGITALALBUMEVENTFROMDB:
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
		// Anything not matching the MyAlbumEvent file's instance must be the initMediaFromDB file,
		// the only other one registered.
		if (sp.equals(this.getSharedPreferences(
				MyAlbumEvent.class.getSimpleName(), MODE_PRIVATE))) {
			// Presence of the key decides: adding it issues the notice and removing it dismisses
			// it.
			if (sp.contains(MyAlbumEvent.class.getSimpleName()))
				handler.sendEmptyMessage(ISSUE_NOTIFY_DIGITALALBUMEVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_DIGITALALBUMEVENT);
		}
		else {
			if(sp.contains("initMediaFromDB"))
				handler.sendEmptyMessage(ISSUE_NOTIFY_DIGITALALBUMEVENTFROMDB);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_DIGITALALBUMEVENTFROMDB);
		}
	}
}
