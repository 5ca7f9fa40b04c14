package com.weldevan.hamimusic.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import com.weldevan.component.widget.tab.Tab;
import com.weldevan.component.widget.tab.TabHost;
import com.weldevan.component.widget.tab.TabHostProvider;
import com.weldevan.component.widget.tab.TabViewConfig;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.community.ByShareStatus;
import com.weldevan.hamimusic.activity.community.BySingerStatus;
import com.weldevan.hamimusic.activity.community.ByUserStatus;

/**
 * 社群 tab of MainTab: a second row of tabs over the community screens (everyone's shares, news of
 * the followed singers, my own news). It is a plain ActivityGroup: the mini player, the notify
 * view and the menu belong to MainTab, which hosts it.
 */
public class Community extends ActivityGroup {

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
		 * first tab (shares) is shown at start.
		 */
		@Override
		public TabHost getTabHost(String category) {
			TabHost tabHost = new TabHost(context,
					new TabViewConfig()
							.setFitTabHost(true)
							.setOrientation(TabHost.Orientation.TOP));

			Tab tabShare = new Tab("大家分享");
			tabShare.setIcon(R.drawable.menu2_07);
			tabShare.setIntent(new Intent(Community.this, ByShareStatus.class));
			tabHost.addTab(tabShare);

			Tab tabSinger = new Tab("歌手動態");
			tabSinger.setIcon(R.drawable.menu2_08);
			tabSinger.setIntent(new Intent(Community.this, BySingerStatus.class));
			tabHost.addTab(tabSinger);

			Tab tabUser = new Tab("我的動態");
			tabUser.setIcon(R.drawable.menu2_09);
			tabUser.setIntent(new Intent(Community.this, ByUserStatus.class));
			tabHost.addTab(tabUser);

			tabHost.setTabIndex(0);
			return tabHost;
		}
	}
}
