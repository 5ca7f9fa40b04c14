package com.weldevan.hamimusic.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import com.weldevan.component.widget.tab.Tab;
import com.weldevan.component.widget.tab.TabHost;
import com.weldevan.component.widget.tab.TabHostProvider;
import com.weldevan.component.widget.tab.TabViewConfig;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.library.ByAlbum;
import com.weldevan.hamimusic.activity.library.ByCategory;
import com.weldevan.hamimusic.activity.library.ByDigitalAlbum;
import com.weldevan.hamimusic.activity.library.BySdcard;
import com.weldevan.hamimusic.activity.library.BySinger;
import com.weldevan.hamimusic.activity.library.BySong;

/**
 * 音樂庫 tab of MainTab: a second row of tabs over the library screens (albums, songs, singers,
 * categories, digital albums, SD card). It is a plain ActivityGroup: the mini player, the notify
 * view and the menu belong to MainTab, which hosts it.
 */
public class Library extends ActivityGroup {

	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabHost = new MyTabHostProvider(this).getTabHost("");
		setContentView(mTabHost.getView());
	}

	class MyTabHostProvider extends TabHostProvider {
		public MyTabHostProvider(ActivityGroup context) {
			super(context);
		}

		/**
		 * Each tab's tag is its label and also its activity id in the LocalActivityManager. The
		 * first tab (albums) is shown at start.
		 */
		@Override
		public TabHost getTabHost(String category) {
			TabHost tabHost = new TabHost(context,
					new TabViewConfig()
							.setFitTabHost(true)
							.setOrientation(TabHost.Orientation.TOP));

			Tab tabAlbum = new Tab("專輯");
			tabAlbum.setIcon(R.drawable.menu2_01);
			tabAlbum.setIntent(new Intent(Library.this, ByAlbum.class));
			tabHost.addTab(tabAlbum);

			Tab tabSong = new Tab("歌曲");
			tabSong.setIcon(R.drawable.menu2_02);
			tabSong.setIntent(new Intent(Library.this, BySong.class));
			tabHost.addTab(tabSong);

			Tab tabSinger = new Tab("歌手");
			tabSinger.setIcon(R.drawable.menu2_03);
			tabSinger.setIntent(new Intent(Library.this, BySinger.class));
			tabHost.addTab(tabSinger);

			Tab tabCategory = new Tab("分類");
			tabCategory.setIcon(R.drawable.menu2_04);
			tabCategory.setIntent(new Intent(Library.this, ByCategory.class));
			tabHost.addTab(tabCategory);

			Tab tabDigitalAlbum = new Tab("數位專輯");
			tabDigitalAlbum.setIcon(R.drawable.menu2_05);
			tabDigitalAlbum.setIntent(new Intent(Library.this, ByDigitalAlbum.class));
			tabHost.addTab(tabDigitalAlbum);

			Tab tabSdcard = new Tab("記憶卡");
			tabSdcard.setIcon(R.drawable.menu2_06);
			tabSdcard.setIntent(new Intent(Library.this, BySdcard.class));
			tabHost.addTab(tabSdcard);

			tabHost.setTabIndex(0);
			return tabHost;
		}
	}
}
