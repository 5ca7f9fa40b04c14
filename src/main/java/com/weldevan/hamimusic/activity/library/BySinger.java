/*
 * Shows the singer library screen and shows notices while song, album or initial data are being
 * prepared. The "updating" notice covers two files at once, the MySongEvent and MyAlbumEvent
 * preference files, and shows while either holds its key. The "initializing" notice tracks the
 * initMediaFromDB file. onCreate registers the listener on all three files, onResume issues
 * notices from the current state, and onDestroy unregisters all three. Message codes 0 to 3 reach
 * NotifyView through the handler.
 */
package com.weldevan.hamimusic.activity.library;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.view.BySingerView;
import com.weldevan.hamimusic.view.NotifyView;

public class BySinger extends ChangeViewTemplateActivity implements
		OnSharedPreferenceChangeListener {

	private static final int ISSUE_NOTIFY_SINGEREVENT = 0;
	private static final int DISMISS_NOTIFY_SINGEREVENT = 1;
	private static final int ISSUE_NOTIFY_SINGEREVENTFROMDB = 2;
	private static final int DISMISS_NOTIFY_SINGEREVENTFROMDB =3;
	private BySingerView mBySingerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mBySingerView = new BySingerView(this);
		// The view reaches the template before super.onCreate, so the template holds it during its
		// own setup.
		setView(mBySingerView);

		super.onCreate(savedInstanceState);
		setContentView(mBySingerView);

		this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Either key alone is enough to issue the updating notice.
		if (this.getSharedPreferences(MySongEvent.class.getSimpleName(),
				MODE_PRIVATE).contains(MySongEvent.class.getSimpleName())
				|| this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
						MODE_PRIVATE)
						.contains(MyAlbumEvent.class.getSimpleName()))
			handler.sendEmptyMessage(ISSUE_NOTIFY_SINGEREVENT);
		if (this.getSharedPreferences("initMediaFromDB",
				MODE_PRIVATE).contains("initMediaFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_SINGEREVENTFROMDB);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// NotifyView exceptions are printed and swallowed inside the handler.
			try {
				NotifyView notify = NotifyView.getInstance(BySinger.this);

				switch (msg.what) {
				case ISSUE_NOTIFY_SINGEREVENT:
					notify.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_SINGEREVENT:
					notify.dismiss("資料更新中");
					break;
				case ISSUE_NOTIFY_SINGEREVENTFROMDB:
					notify.issue("資料初始化中");
					break;
				case DISMISS_NOTIFY_SINGEREVENTFROMDB:
					notify.dismiss("資料初始化中");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// A change in either the song or the album file re-checks both files, because the one
		// notice covers both.
		if (sp.equals(this.getSharedPreferences(
				MySongEvent.class.getSimpleName(), MODE_PRIVATE))
				|| sp.equals(this.getSharedPreferences(
						MyAlbumEvent.class.getSimpleName(), MODE_PRIVATE))) {
			// Example: if the song key is removed while the album key remains, the notice is
			// issued again, not dismissed; it is dismissed only once neither key exists.
			if (this.getSharedPreferences(MySongEvent.class.getSimpleName(),
					MODE_PRIVATE).contains(MySongEvent.class.getSimpleName())
					|| this.getSharedPreferences(MyAlbumEvent.class.getSimpleName(),
							MODE_PRIVATE).contains(MyAlbumEvent.class.getSimpleName()))
				handler.sendEmptyMessage(ISSUE_NOTIFY_SINGEREVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_SINGEREVENT);
		}
		else {
			// Only the initMediaFromDB file is left for this branch, and its key's presence picks
			// issue or dismiss.
			if(sp.contains("initMediaFromDB"))
				handler.sendEmptyMessage(ISSUE_NOTIFY_SINGEREVENTFROMDB);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_SINGEREVENTFROMDB);
		}
	}
}
