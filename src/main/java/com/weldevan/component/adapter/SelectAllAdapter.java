/*
 * Shows a fixed menu of action labels. The row constant picks which four to six labels appear, and
 * one shared static generator inflates each label into a row. The generator only sets the text,
 * and any click handling must be wired elsewhere.
 */
package com.weldevan.component.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.hamimusic.R;

import java.util.ArrayList;
import java.util.List;

public class SelectAllAdapter extends GeneralAdapter {

	public final static int TYPE_ROW4_1 = 0;
	public final static int TYPE_ROW5_2 = 1;
	public final static int TYPE_ROW5 = 2;
	public final static int TYPE_ROW6 = 3;
	
	public SelectAllAdapter(Context context, int row) {
		// The static generator is initialised when the class loads, before any constructor runs,
		// so it can be passed to super here.
		super(context, mGenSelectAllView);
		
		List<Object> data = new ArrayList<>();
		
		// A row value matching no constant leaves the list empty, so the adapter shows no rows.
		if(row == TYPE_ROW5_2) {
			data.add("立即下載");
			data.add("加入清單");
			data.add("循序播放");
			data.add("隨機播放");
			data.add("刪除");
		} else if(row == TYPE_ROW4_1) {
			data.add("加入清單");
			data.add("加入現正播放");
			data.add("循序播放");
			data.add("隨機播放");
		} else if(row == TYPE_ROW5) {
			data.add("立即下載");
			data.add("加入清單");
			data.add("加入現正播放");
			data.add("循序播放");
			data.add("隨機播放");
		} else if(row == TYPE_ROW6) {
			data.add("立即下載");
			data.add("加入清單");
			data.add("加入現正播放");
			data.add("循序播放");
			data.add("隨機播放");
			data.add("刪除");
		}
		
		setData(data);
	}
	
	
	/**
	 * Only body rows are overridden, which fits the plain ArrayList data this adapter always sets.
	 */
	static class GenSelectAllListItemView extends GenView {
		class ViewHolder {
			RelativeLayout layout;
			ImageView icon;
			TextView text;		
		}
		LayoutInflater inflater;
		
		@Override
		protected View genBody(Context context, View convertView, Object data, int position) { 
			ViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Reuses a recycled view only when it carries this holder type as its tag. Otherwise
			// it inflates a new row and caches the three child views.
			if(convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.selectall_list_body, null);
				holder = new ViewHolder();
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.selectall_list_layout);
				holder.icon = (ImageView)convertView.findViewById(R.id.selectall_list_image);
				holder.text = (TextView)convertView.findViewById(R.id.selectall_list_text);
				convertView.setTag(holder);
			}
			// The data must be a String, as the constructor supplies.
			holder.text.setText((String)data);
			return convertView; 
		}
		
	}
	/**
	 * One instance serves every SelectAllAdapter, so setListView on any of them replaces the list
	 * view they all see.
	 */
	static GenSelectAllListItemView mGenSelectAllView = new GenSelectAllListItemView();
}
