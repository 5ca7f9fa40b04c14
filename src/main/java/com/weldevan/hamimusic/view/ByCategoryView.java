/*
 * Shows a three-group expandable list of song categories (type, language, style) whose children
 * are category beans delivered by DataManager listeners, each row showing its song total and how
 * many songs lack a file. Data callbacks only post Messages; the Handler swaps the delivered list
 * into mChildData and refreshes the adapter, so shared collections are mutated on the Handler's
 * thread. Song and download events post what 0, which updates nothing but forces every visible row
 * to be rebuilt and recounted. Tapping a child starts CategoryDetail with that category's id.
 * UnregisterCallback and ReregisterCallback are meant to be called as a pair around init's
 * registrations.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.component.adapter.GeneralExpandableAdapter;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.library.CategoryDetail;
import com.weldevan.hamimusic.database.bean.LangDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.StyleDBean;
import com.weldevan.hamimusic.database.bean.TypeDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ByCategoryView extends CustomizedView {
	ExpandableListView mList;
	PlaylistAdapter mAdapter = new PlaylistAdapter();
	List<TypeDBean> mTypeList = new ArrayList<TypeDBean>();
	List<LangDBean> mLangList = new ArrayList<LangDBean>();
	List<StyleDBean> mStyleList = new ArrayList<StyleDBean>();
	/**
	 * Holds the three group keys in display order; the same Integer objects key mChildData, so
	 * equals-based lookups in the handler, click listener and adapter all agree.
	 */
	List<Object> mGroupData = new ArrayList<Object>();
	/**
	 * A group has no entry here until its callback first delivers a non-null list, so get returns
	 * null for it before then.
	 */
	Map<Object, List<?>> mChildData = new HashMap<Object, List<?>>();
	/**
	 * Group keys are drawable ids for the header images; getGroupView casts the key back to
	 * Integer and draws it directly.
	 */
	final Integer GROUP_TYPE = R.drawable.list_type_title01;
	final Integer GROUP_LANG = R.drawable.list_type_title02;
	final Integer GROUP_STYLE = R.drawable.list_type_title03;
	/**
	 * Message codes for the handler switch; what 0, sent by the song and download callbacks,
	 * matches no case and only triggers a refresh.
	 */
	private final static int HANDLER_LANG = 1;
	private final static int HANDLER_TYPE = 2;
	private final static int HANDLER_STYLE = 3;
	/**
	 * Cast at construction, so the view needs an Activity context or fails with
	 * ClassCastException; it is later used for runOnUiThread from async callbacks.
	 */
	private Activity activity = (Activity) getContext();
	
	LangCallback mLangCallback = new LangCallback();
	TypeCallback mTypeCallback = new TypeCallback();
	StyleCallback mStyleCallback = new StyleCallback();
	SongCallback mSongCallback = new SongCallback();
	SongDownloadCallback mSongDownloadCallback = new SongDownloadCallback();
	
	public ByCategoryView( Context context ) {
		super( context );
		init();
	}
	

	@Override
	public void UnregisterCallback(){
		super.UnregisterCallback();
		DataManager.getInstance().unregisterLangListener(mLangCallback);
		DataManager.getInstance().unregisterTypeListener(mTypeCallback);
		DataManager.getInstance().unregisterStyleListener(mStyleCallback);
		EventManager.getInstance().unregisterListener( mSongDownloadCallback );
	}
	
	@Override
	public void ReregisterCallback(){
		super.ReregisterCallback();
		DataManager.getInstance().registerLangListener(mLangCallback);
		DataManager.getInstance().registerTypeListener(mTypeCallback);
		DataManager.getInstance().registerStyleListener(mStyleCallback);		
		SongDBean medium = null;
		// A failing SongDBean constructor is swallowed and null is passed on to
		// genDownloadMediaEventSignature.
		try {
			medium = new SongDBean(this.getContext());
		}
		catch (Exception ex) {
		
		}
		// The download listener is keyed by a signature generated from a SongDBean instance, so
		// its results reach mSongDownloadCallback.
		EventManager.getInstance().registerListener( EventManager.getInstance().genDownloadMediaEventSignature( medium ),
				mSongDownloadCallback );
	}

	void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.by_category, this, true );
		mList = (ExpandableListView) findViewById( R.id.by_category_list );
		mList.setAdapter( mAdapter );
		// The handler later mutates these same list and map objects and then calls
		// notifyDataSetChanged.
		mAdapter.setGroupData( mGroupData );
		mAdapter.setChildData( mChildData );
		// Fixes group order as type, language, style; the handler only appends a key when it is
		// absent, so these positions stay stable.
		mGroupData.clear();
		mGroupData.add( GROUP_TYPE );
		mGroupData.add( GROUP_LANG );
		mGroupData.add( GROUP_STYLE );
		DataManager.getInstance().registerLangListener(mLangCallback);
		DataManager.getInstance().registerTypeListener(mTypeCallback);
		DataManager.getInstance().registerStyleListener(mStyleCallback);
		// The song listener is registered only here, once per view.
		DataManager.getInstance().registerSongListener(mSongCallback);
		SongDBean medium = null;
		try {
			medium = new SongDBean(this.getContext());
		}
		catch (Exception ex) {
		
		}
		EventManager.getInstance().registerListener( EventManager.getInstance().genDownloadMediaEventSignature( medium ),
				mSongDownloadCallback );
		// Maps the group position to its key, then indexes that group's child list by
		// childPosition, and sends the id under a per-group extra name (type_id, style_id or
		// lang_id); returning false leaves default click handling in place.
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Object group = mGroupData.get(groupPosition);
				Intent intent = new Intent(getContext(), CategoryDetail.class);
				Bundle bundle = new Bundle();
				
				if(group.equals(GROUP_TYPE)){
					String type_id = ((TypeDBean) mChildData.get(GROUP_TYPE).get(childPosition)).TYPE_ID;
					bundle.putString("type_id", type_id);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
				}else if(group.equals(GROUP_STYLE)){
					String style_id = ((StyleDBean) mChildData.get(GROUP_STYLE).get(childPosition)).STYLE_ID;
					bundle.putString("style_id", style_id);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
				}else if(group.equals(GROUP_LANG)){					
					String lang_id = ((LangDBean) mChildData.get(GROUP_LANG).get(childPosition)).LANG_ID;
					bundle.putString("lang_id", lang_id);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
				}
				return false;
			}
			
		});
	}	
	

	/**
	 * Created without a Looper argument, so it runs on the thread that constructed the view;
	 * msg.obj is cast unchecked to the bean list type matching msg.what.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);

												// A null obj skips the update but still falls
												// through to the visibility check and refresh below.
												if(msg.obj != null){
													switch(msg.what){
														case HANDLER_LANG:	
														mLangList = (List<LangDBean>) msg.obj;
														// Guards against adding a group twice when onChanged
														// fires repeatedly; init already adds all three
														// keys, so normally only the child list is replaced.
														if (!mGroupData.contains(GROUP_LANG)) {
															mGroupData.add(GROUP_LANG);
														}															
														mChildData.put(GROUP_LANG, mLangList);
														break;
														case HANDLER_TYPE:
														mTypeList = (List<TypeDBean>) msg.obj;
														if (!mGroupData.contains(GROUP_TYPE)) {
															mGroupData.add(GROUP_TYPE);
														}														
														mChildData.put( GROUP_TYPE, mTypeList );													
														break;
														case HANDLER_STYLE:
														mStyleList = (List<StyleDBean>) msg.obj;
														if (!mGroupData.contains(GROUP_STYLE)) {
															mGroupData.add(GROUP_STYLE);
														}														
														mChildData.put( GROUP_STYLE, mStyleList );
														break;
													}
												}
									// Hides the whole list when there are no groups to show,
									// otherwise makes it visible again.
									if (mGroupData.size() == 0){
										mList.setVisibility(View.GONE);
									}else{
										mList.setVisibility(View.VISIBLE);
									}
									mAdapter.notifyDataSetChanged();								
		}		
	};
	
	public class PlaylistAdapter extends GeneralExpandableAdapter {
		@Override
		
		public View getChildView( int groupPosition, int childPosition, final boolean isLastChild, View convertView, ViewGroup parent ) {
			if (inflater == null) {
				inflater = LayoutInflater.from( getContext() );
			}
			ChildViewHolder holder;
			// A recycled view without a ChildViewHolder tag is inflated afresh rather than reused.
			if (convertView == null || !(convertView.getTag() instanceof ChildViewHolder)) {
				convertView = inflater.inflate( R.layout.by_category_list_body_child, null );
				holder = new ChildViewHolder();
				holder.layout = (RelativeLayout) convertView.findViewById( R.id.by_category_list_body_child_layout );
				holder.name = (TextView) convertView.findViewById( R.id.by_category_list_body_child_name );
				holder.noFileLayout = (RelativeLayout) convertView.findViewById( R.id.by_category_list_body_child_statistics_layout );
				holder.noFileCount = (TextView) convertView.findViewById( R.id.by_category_list_body_child_nofile );
				holder.total = (TextView) convertView.findViewById( R.id.by_category_list_body_child_total );
				convertView.setTag( holder );
			}
			else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// Each bind gives the row its own param object, so height changes made here affect
			// only this row.
			final AbsListView.LayoutParams param = new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT );
			holder.layout.setLayoutParams( param );
			Object group = mGroupData.get(groupPosition);
			final Object child;
			List<?> childList = new ArrayList<Object>();;
			if(group.equals(GROUP_TYPE)){
				childList = mChildData.get(GROUP_TYPE);
			}else if(group.equals(GROUP_STYLE)){
				childList = mChildData.get(GROUP_STYLE);
			}else if(group.equals(GROUP_LANG)){
				childList = mChildData.get(GROUP_LANG);
			}
			holder.layout.setBackgroundResource( R.drawable.list_54_bg2 );
			// Default look is bg2 at 59dp, for example 118 px at density 2.0; the async callback
			// may switch it to bg1 at 55dp, 110 px at that density.
			param.height = (int) (59 * HamiMusic.DISPLAY_METRICS.density);
			// Recording the bound child lets late async results for a recycled row be recognised
			// and dropped.
			final Object boundChild = getChild( groupPosition, childPosition );
			holder.boundChild = boundChild;
			final ChildViewHolder holder1 = holder;
			// Switch to the separator background once a following sibling turns out to have songs
			DataGetCallback setBackCallback = new DataGetCallback(convertView) {
				@Override
				public void getData(View view, Object data) {
					if (data != null) {
						List<SongDBean> songs = (List<SongDBean>) data;
						if (songs.size() == 0) {
							return;
						}
						// The last child in a group never switches to the separator background.
						if (!isLastChild ) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Identity check: if the holder has since been rebound to
									// another child, this stale result is ignored.
									if (holder1.boundChild != boundChild) {
										return;
									}
									holder1.layout.setBackgroundResource(R.drawable.list_54_bg1);
									param.height = (int) (55 * HamiMusic.DISPLAY_METRICS.density);
									holder1.layout.requestLayout();
								}
							});
						}
					}					
				}
			};
			// Issues one async song query per later sibling; for childPosition 2 of 5 children,
			// siblings 3 and 4 are queried, and any non-empty result applies the same separator
			// style, so several callbacks are harmless.
			for (int temp = childPosition + 1; temp < childList.size(); temp++) {				
				Object obj = childList.get(temp);
				if (obj instanceof LangDBean) {
					DataManager.getInstance().getSongsByLang((LangDBean) obj, setBackCallback);
				}
				else if (obj instanceof TypeDBean) {
					DataManager.getInstance().getSongsByType((TypeDBean) obj, setBackCallback);
				}
				else if (obj instanceof StyleDBean) {
					DataManager.getInstance().getSongsByStyle((StyleDBean) obj, setBackCallback);
				}
			}
			// Same object as boundChild; the type test picks the name field and the matching
			// synchronous song query.
			child = getChild( groupPosition, childPosition );
			if (child instanceof LangDBean) {
				 LangDBean lang = (LangDBean) child;
					 holder.name.setText(((LangDBean) child).LANG_NAME );
					 countSongs(holder, DataManager.getInstance().getSongsByLangSync(lang), convertView);
			}
			else if (child instanceof TypeDBean) {
				final TypeDBean type = (TypeDBean) child;
					holder.name.setText(((TypeDBean) child).TYPE_NAME );
					countSongs(holder, DataManager.getInstance().getSongsByTypeSync(type), convertView);
			}
			else if (child instanceof StyleDBean) {
				final StyleDBean style = (StyleDBean) child;
					 holder.name.setText(((StyleDBean) child).STYLE_NAME);
					countSongs(holder, DataManager.getInstance().getSongsByStyleSync(style), convertView);
				}
			return convertView;
		}

		@Override
		public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {
			if (inflater == null) {
				inflater = LayoutInflater.from( getContext() );
			}
			GroupViewHolder holder;
			if (convertView == null || !(convertView.getTag() instanceof GroupViewHolder)) {
				convertView = inflater.inflate( R.layout.by_category_list_body_group, null );
				holder = new GroupViewHolder();
				holder.layout = (RelativeLayout) convertView.findViewById( R.id.by_category_list_body_group_layout );
				holder.name = (ImageView) convertView.findViewById( R.id.by_category_list_body_group_name );
				holder.expand = (ImageView) convertView.findViewById( R.id.by_category_list_body_group_expand );
				convertView.setTag( holder );
			}
			else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			if (isExpanded) {
				holder.layout.setBackgroundResource( R.drawable.list_type_bg2 );
				holder.expand.setImageResource( R.drawable.list_type_b02_up );
			}
			else {
				holder.layout.setBackgroundResource( R.drawable.list_type_bg1 );
				holder.expand.setImageResource( R.drawable.list_type_b01_down );
			}
			// The group key itself is the header image resource.
			holder.name.setImageResource( (Integer) mGroupData.get( groupPosition ) );
			return convertView;
		}
		
		/**
		 * Counts songs and songs without a file: for 10 songs of which 7 exist, total is 10 and
		 * nofile is 3, so the no-file badge shows. A null list returns early, leaving whatever
		 * text a recycled row had.
		 */
		private void countSongs(ChildViewHolder holder, List<SongDBean> songs, View view) {
			int totalSong = 0;
			int nofileSong = 0;
			if( songs != null ){
				totalSong = songs.size();
				nofileSong = songs.size();
				for (SongDBean song : songs) {
					if (song.isSongExists()) {
						nofileSong--;
					}
				}
			}else{
				return;
			}
			holder.total.setText( String.valueOf( totalSong ) );
			holder.noFileCount.setText( String.valueOf( nofileSong ) );
			// The badge stays in layout (INVISIBLE) when every song has a file, so the row's
			// layout does not shift.
			if (nofileSong == 0) {
				holder.noFileLayout.setVisibility( View.INVISIBLE );
			}
			else {
				holder.noFileLayout.setVisibility( View.VISIBLE );
			}
			// A category with no songs is hidden and shrunk to 1px height, so it takes almost no
			// space in the expanded group.
			if (totalSong == 0) {
				view.setVisibility( View.GONE );
				view.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, 1 ) );
			}
			else {
				view.setVisibility( View.VISIBLE );
				// Non-empty rows get wrap-content height, undoing the 1px params if this view was
				// recycled from an empty row.
				view.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
			}
		}

		private AbsListView.LayoutParams param = new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT );

		private LayoutInflater inflater;

		class GroupViewHolder {
			RelativeLayout layout;

			ImageView name;

			ImageView expand;
		}

		class ChildViewHolder {
			RelativeLayout layout;

			TextView name;

			RelativeLayout noFileLayout;

			TextView noFileCount;

			TextView total;

			Object boundChild;
		}
		
		/**
		 * Adapts the single-argument IDataGetCallback to a two-argument form that also receives
		 * the row view captured at construction.
		 */
		abstract class DataGetCallback implements IDataGetCallback {
			private View view = null;

			public DataGetCallback(View view) {
				this.view = view;
			}

	        public void getData(Object data) {
				getData(this.view, data);
			}

			public abstract void getData(View view, Object data);

		}
		
	}
	
	/**
	 * Both onComplete and onChanged post the list as HANDLER_LANG, so the child list is only
	 * replaced on the handler's thread.
	 */
	class LangCallback implements IDataCallback {

		@Override
		public void onComplete(List<?> values) {
			Message msg = handler.obtainMessage(HANDLER_LANG);
			msg.obj = values;
			handler.sendMessage(msg);
		}

		@Override
		public void onChanged(List<?> values) {
			Message msg = handler.obtainMessage(HANDLER_LANG);
			msg.obj = values;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Posts delivered type lists as HANDLER_TYPE, the same way as the language callback.
	 */
	class TypeCallback implements IDataCallback {

		@Override
		public void onComplete(List<?> values) {
			Message msg = handler.obtainMessage(HANDLER_TYPE);
			msg.obj = values;
			handler.sendMessage(msg);
		}

		@Override
		public void onChanged(List<?> value) {
			Message msg = handler.obtainMessage(HANDLER_TYPE);
			msg.obj = value;
			handler.sendMessage(msg);

		}
	};

	/**
	 * Posts delivered style lists as HANDLER_STYLE, the same way as the language callback.
	 */
	class StyleCallback implements IDataCallback {

		@Override
		public void onComplete(List<?> values) {
			Message msg = handler.obtainMessage(HANDLER_STYLE);
			msg.obj = values;
			handler.sendMessage(msg);
		}
		
		@Override
		public void onChanged(List<?> values) {
			Message msg = handler.obtainMessage(HANDLER_STYLE);
			msg.obj = values;
			handler.sendMessage(msg);
		}

	};
	
	/**
	 * Any song change posts what 0, so the handler only refreshes and getChildView recounts totals
	 * and missing files.
	 */
	class SongCallback implements IDataCallback {

		@Override
		public void onComplete(List<?> values) {			
			handler.sendEmptyMessage(0);
		}
		
		@Override
		public void onChanged(List<?> value) {
			handler.sendEmptyMessage(0);
		}		
	}
	
	class SongDownloadCallback implements IEventCallback {

		@Override
		public void progress(Event event, int progress, String file) {
		}

		@Override
		public void result(Event event, Object result) {
			// After a download finishes, a refresh lets countSongs see the new file through
			// isSongExists.
			handler.sendEmptyMessage(0);
		}
	}
	
}
