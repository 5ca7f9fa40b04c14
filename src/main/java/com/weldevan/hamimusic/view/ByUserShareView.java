/*
 * Shows a list of users' music shares and, on tap, opens the matching album or song page in a
 * browser. DataManager delivers new lists to UserShareCallback, which posts them as messages to
 * the handler; the handler then swaps mShareList and the adapter data on its own thread.
 * GenUserShareView builds each row from mShareList: a background chosen by position, a relative
 * post time, HTML text with an inline icon, social-network badges and an avatar loaded
 * asynchronously. mShareList is shared state: the click listener, the row builder and the handler
 * all read it, so positions must keep matching the adapter's data.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ByUserShareView extends CustomizedView {
	
	/**
	 * The single message code the handler reacts to; both callback methods send it.
	 */
	private final static int NOTIFICATION_LISTVIEW = 0;
	private ListView mUserShareList;
	/**
	 * Scratch fields that genBody overwrites for every row; they hold the share's time, the
	 * current time and the formatted pieces of the label.
	 */
	private Calendar mCalendar;
	private Calendar mSystemCalendar;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mDayWeek;
	private int mHour;
	private int mMinute;
	private int mSystemYear;
	private int mSystemMonth;
	private int mSystemDay;
	private int mSystemHour;
	private int mSystemMinute;
	private String mPostHour;
	private String mPostMinute;
	private String mPostTime;

	final static String WEB_HOST = "http://shop.example/";
	final static String SONGS = "albums/view/";
	final static String ALBUMS = "albums/view/";
	
	/**
	 * Set by the click listener just before it builds the view intent.
	 */
	private String url;
	boolean cleanCache = false;
	
	List<UserStatusDBean> mShareList = new ArrayList<UserStatusDBean>();
	/**
	 * Field initializers run after super(context), so getContext() already returns the context
	 * here.
	 */
	GeneralAdapter shareAdapter = new GeneralAdapter(getContext(), new GenUserShareView());
	UserShareCallback mUserShareCallback = new UserShareCallback();


	public ByUserShareView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Removes the listener so DataManager stops pushing lists; ReregisterCallback is the only
	 * place in this class that adds it.
	 */
	@Override
	public void UnregisterCallback(){
		super.UnregisterCallback();
		DataManager.getInstance().unregisterUserShareListener(mUserShareCallback);

	}
	
	@Override
	public void ReregisterCallback(){
		super.ReregisterCallback();
		DataManager.getInstance().registerUserShareListener(mUserShareCallback);
	}

	public void init(){
		LayoutInflater mlayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and
		// findViewById on this finds them.
		mlayoutInflater.inflate(R.layout.by_user_share, this, true);
        mUserShareList = (ListView) findViewById(R.id.by_user_share_list);
		shareAdapter.setData(mShareList);
        mUserShareList.setAdapter(shareAdapter);
		
      //setonItemOnClickListener
      	mUserShareList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    				long arg3) {
    			// arg2 is the clicked position and indexes the list the adapter currently shows.
    			UserStatusDBean selectedShare = mShareList.get(arg2);
    			//show the unit item
    			
    			if (selectedShare.shareTarget.contentEquals("album")){
    				url = WEB_HOST + ALBUMS + selectedShare.albumId;
    			}else if (selectedShare.shareTarget.contentEquals("song")){
    				url = WEB_HOST + SONGS + selectedShare.albumId + "?sid=" + selectedShare.shareId;
    			}else{
    				return;
    			}
    			Intent intent_web = new Intent();
    			intent_web.setData(Uri.parse(url));
    			intent_web.setAction(Intent.ACTION_VIEW);
    			getContext().startActivity(intent_web);
    			
    			
    		}
        });
		
	}
	public class GenUserShareView extends GenView{
    	/**
    	 * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
    	 * findViewById calls.
    	 */
    	public class ViewHolder{
    		ImageView fbIcon, puIcon, twIcon;
    		ImageView userPic;
    		TextView shareContent;
    		TextView shareTime;
    		RelativeLayout layout;
    		LinearLayout timeLayout;
    	}
    	
    	private LayoutInflater inflater;
    	ViewHolder holder;
    	
    	@Override
    	protected View genBody(Context context, View convertView, Object element, int position) {
    		if (inflater == null) inflater = LayoutInflater.from(context);
    		// A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh row is
    		// inflated and tagged.
    		if (convertView == null || convertView.getTag() instanceof ViewHolder == false){
    			convertView = inflater.inflate(R.layout.by_user_share_list_body, null);
    	    	holder = new ViewHolder();
    			holder.userPic = (ImageView) convertView.findViewById(R.id.music_share_user_icon);
    			holder.fbIcon = (ImageView) convertView.findViewById(R.id.share_music_fb_icon);
    			holder.puIcon = (ImageView) convertView.findViewById(R.id.share_music_pu_icon);
    			holder.twIcon = (ImageView) convertView.findViewById(R.id.share_music_tw_icon);
    			holder.shareContent = (TextView) convertView.findViewById(R.id.share_music_post);
    			holder.shareTime = (TextView) convertView.findViewById(R.id.share_music_post_time);
    			holder.layout = (RelativeLayout) convertView.findViewById(R.id.music_share_list_body);
    			holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.share_music_time_layout);
    			convertView.setTag(holder);	
    		}else{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		// First row gets rounded top corners, last row rounded bottom corners, middle rows
    		// neither.
    		if(position == 0){
    			holder.layout.setBackgroundResource(R.drawable.round_up_white);
    		}else if(position == (mShareList.size()-1)){
    			holder.layout.setBackgroundResource(R.drawable.round_buttom_white);
    		}else{
    			holder.layout.setBackgroundResource(R.drawable.round_white);
    		}

    		// Overrides the choice above: with one item, position 0 first gets round_up_white,
    		// then rounded_bg replaces it.
    		if(mShareList.size() == 1){
    			holder.layout.setBackgroundResource(R.drawable.rounded_bg);
    		}
    		
    		if(element instanceof UserStatusDBean){
    			final UserStatusDBean share = (UserStatusDBean)element;
    			// shareTime holds seconds since the epoch as a string; times 1000 gives
    			// milliseconds. Both calendars use the default time zone.
    			mCalendar = Calendar.getInstance();
    			mSystemCalendar = Calendar.getInstance();
    			mSystemCalendar.setTimeInMillis(System.currentTimeMillis());
    			mCalendar.setTimeInMillis(Long.decode(share.shareTime)*1000);
    			mYear = mCalendar.get(Calendar.YEAR);
    			mMonth = mCalendar.get(Calendar.MONTH);
    			mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    			mDayWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
    			mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
    			mMinute = mCalendar.get(Calendar.MINUTE);
    			mSystemYear = mSystemCalendar.get(Calendar.YEAR);
    			mSystemMonth = mSystemCalendar.get(Calendar.MONTH);
    			mSystemDay = mSystemCalendar.get(Calendar.DAY_OF_MONTH);
    			mSystemHour = mSystemCalendar.get(Calendar.HOUR_OF_DAY);
    			mSystemMinute = mSystemCalendar.get(Calendar.MINUTE);
    			// Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7, so index 0
    			// stays empty.
    			String[] mWeek = {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
    			// Pads to two digits with a leading space: 9:05 becomes " 09" and ":05".
    			if (mHour < 10){
    				mPostHour = " 0" + Integer.toString(mHour);
    			}else{
    				mPostHour = " " + Integer.toString(mHour);
    			}
    			if (mMinute < 10){
    				mPostMinute = ":0" + Integer.toString(mMinute);
    			}else{
    				mPostMinute = ":" +  Integer.toString(mMinute);
    			}
    			// today: minutes/hours ago; yesterday; two days ago: weekday; otherwise month/day
    			if ((mYear == mSystemYear) && (mMonth == mSystemMonth) && (mSystemDay == mDay)){
    				if (mHour == mSystemHour){
        				mPostTime = Integer.toString(mSystemMinute - mMinute) + "分鐘前"; 
    				}else{
        				mPostTime = Integer.toString(mSystemHour - mHour) + "小時前"; 
    				} 
    			}else if((mYear == mSystemYear) && (mMonth == mSystemMonth) && ((mSystemDay - mDay) == 1)){
    				mPostTime = "昨天 " + mPostHour + mPostMinute; 
    			}else if((mYear == mSystemYear) && (mMonth == mSystemMonth) && ((mSystemDay - mDay) == 2)){
					mPostTime = mWeek[mDayWeek] + mPostHour + mPostMinute;
    			}else{
    				// Calendar.MONTH counts from 0, hence the +1: March 7 at 09:05 shows "3/7
    				// 09:05".
    				mPostTime = Integer.toString(mMonth+1) + "/" + Integer.toString(mDay) + mPostHour + mPostMinute;
    			}
    			// Html.fromHtml asks this for every <img> tag; it always returns the listen icon.
    			// Bounds are set because a drawable with no bounds draws nothing.
    			Html.ImageGetter imageGetter = new Html.ImageGetter() {  
    				@Override  
    				public Drawable getDrawable(String source) {
    					Drawable d = getResources().getDrawable(R.drawable.list_icon_listen);
    					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());  
    					return d;  
    				}   
    			};
    			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.MATCH_PARENT, 
    					LinearLayout.LayoutParams.MATCH_PARENT);
    			
    			// The text is the nickname, a black share label, the title, the icon and the
    			// message in grey.
    			if (share.shareTarget.equals("album")){
					holder.shareContent.setText(Html.fromHtml(share.nickname + "<font color=\"black\"> 分享 </font>" + share.shareTitle + " " + "<img>" + 
							" " + "<font color=\"#666666\">" + share.message+ "</font>", imageGetter, null));
    			}else if (share.shareTarget.equals("song") || share.shareTarget.equals("singer") ){
					holder.shareContent.setText(Html.fromHtml(share.nickname + "<font color=\"black\"> 分享 </font>" + share.shareTitle + " " + "<img>" + 
							" " + "<font color=\"#666666\">" + share.message+ "</font>", imageGetter, null));
    			}
    			holder.shareTime.setText(mPostTime);
    			// Each badge shows when shareSNS contains its name: "facebook,twitter" shows the
    			// Facebook and Twitter icons and hides Plurk. Both branches set visibility because
    			// rows are recycled.
    			if(share.shareSNS.contains("facebook")){
    				holder.fbIcon.setVisibility(View.VISIBLE);
    			}else{
    				holder.fbIcon.setVisibility(View.GONE);
    			}
    			if(share.shareSNS.contains("plurk")){
    				holder.puIcon.setVisibility(View.VISIBLE);
    			}else{
    				holder.puIcon.setVisibility(View.GONE);
    			}
    			if(share.shareSNS.contains("twitter")){
    				holder.twIcon.setVisibility(View.VISIBLE);
    			}else{
    				holder.twIcon.setVisibility(View.GONE);
    			}
    			// The time block sits flush left when there are no badges and 5 pixels from them
    			// otherwise.
    			if(share.shareSNS.equals("")){
    				ll.leftMargin = 0;
    			}else{
    				ll.leftMargin = 5;
    			}
    			holder.timeLayout.setLayoutParams(ll);
    			
    			// The avatar view is tagged with the username. Both callbacks check the tag first,
    			// so if the row is recycled for another user before a slow load ends, the new
    			// image is not applied.
    			final String signature = share.username;
        		final ImageView userIconView = holder.userPic;
        		userIconView.setTag(signature);
				ResourceManager.getInstance().asyncLoad(share, new IResourceCallback() {
					@Override
					public void onLoading(IResourceBean bean) {
						if (((String)userIconView.getTag()).equals(signature)) {
							userIconView.setImageResource(R.drawable.user_icon);
						}
					}
					@Override
					public void onLoaded(Bitmap bitmap, IResourceBean bean) {
						if (((String)userIconView.getTag()).equals(signature)) {
							// A null bitmap leaves the placeholder set during loading.
							if (bitmap!=null){
								userIconView.setImageBitmap(bitmap);
							}
						}
					}
				});
    		}

    		return convertView;
    	}
    }
	/**
	 * Both methods send the same message, so a partial update and a final list take one path onto
	 * the handler's thread.
	 */
	class UserShareCallback implements IDataCallback {

		@Override
		public void onChanged(List<?> list) {
    		Message msg = handler.obtainMessage(NOTIFICATION_LISTVIEW);
    		msg.obj = list;
    		handler.sendMessage(msg);
		}

		@Override
		public void onComplete(List<?> list) {
    		Message msg = handler.obtainMessage(NOTIFICATION_LISTVIEW);
    		msg.obj = list;
    		handler.sendMessage(msg);
		}
		
	}
	
    /**
     * A Handler made with no Looper binds to the thread that builds this view, and list changes
     * are applied there.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    			case NOTIFICATION_LISTVIEW:
    				if (msg.obj instanceof List) {
    					// The list reference itself replaces mShareList, so the click listener and
    					// row builder read the new data. notifyDataSetChanged runs even when obj
    					// is not a List.
    					mShareList = (List<UserStatusDBean>)msg.obj;
    					shareAdapter.setData(mShareList);
    				}
    				shareAdapter.notifyDataSetChanged();
        			break;
    		}
    	}
    };
}
