package com.weldevan.hamimusic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.hamimusic.R;

/**
 * 無追蹤對象 view: shown by BySingerStatus instead of the singer news when the user follows no
 * singer or the news list is empty.
 */
public class ByNoFollowsView extends RelativeLayout {

	public ByNoFollowsView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.by_no_following_view, this, true);
		// The message is set here so it reads the same whatever the layout holds.
		View title = findViewById(R.id.no_following_title);
		if (title instanceof TextView) {
			((TextView) title).setText("您目前沒有追蹤任何歌手");
		}
	}
}
