/*
 * Shows a profile header (icon, nickname, four counters) above a list of the user's share entries,
 * and opens a web page when an entry is tapped. Data arrives from the DataManager singleton
 * through two IDataCallback listeners, which forward it as Messages to two Handlers. The status
 * handler swaps the shared mMyStatusList into the GeneralAdapter and refreshes it. The user
 * handler fills the header from the first UserDBean. GenMusicShareView builds each row with a
 * relative post time and an HTML line carrying an inline icon, and callers pair UnregisterCallback
 * and ReregisterCallback to stop and resume updates.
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
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ByUserStatusView extends CustomizedView
{
	private ListView mShareMusicList;
	private String url;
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
	private String mPostTime;
	private String mPostHour;
	private String mPostMinute;
	public TextView mNickname;
	private TextView mCountShare;
	private TextView mCountBuy;
	private TextView mCountLike;
	private TextView mCountFollow;
	public ImageView mMyIcon;
	List<UserStatusDBean> mMyStatusList = new ArrayList<UserStatusDBean>();
	/**
	 * Field initializers run after the CustomizedView constructor returns, so getContext() is
	 * already valid here; the adapter starts on the empty mMyStatusList, which init binds again
	 * before attaching it to the ListView.
	 */
	GeneralAdapter statusAdapter = new GeneralAdapter(getContext(),new GenMusicShareView());
	static final String ALBUMS = "albums/view/";
	static final String SONGS = "albums/view/";
	static final String FOLLOW = "sns_singers/view/";
	static String type;
	private static final String PREF_USER = QueryMeEvent.class.getSimpleName();
	private static final String PREF_USER_COUNTSHARE = "countshare";
	private static final String PREF_USER_COUNTBUY = "countbuy";
	private static final String PREF_USER_COUNTLIKE = "countlike";	
	private static final String PREF_USER_COUNTFOLLOW = "countfollow";
	/** for notifications */
	private static final int NOTIFICATION_LISTVIEW = 0;
	private static final String WEB_HOST = "http://musicstore.example/";
	public ByUserStatusView(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * The constructor registers neither listener, so this view gets no list or user data until
	 * ReregisterCallback runs; the two methods are meant to be called as a pair.
	 */
	public void UnregisterCallback()
	{
		super.UnregisterCallback();
		DataManager.getInstance().unregisterUserStatusListener(mUserStatusCallback);
		DataManager.getInstance().unregisterUserDataListener(mUserDataCallback);
	}
	
	public void ReregisterCallback()
	{
		super.ReregisterCallback();
		DataManager.getInstance().registerUserStatusListener(mUserStatusCallback);
		DataManager.getInstance().registerUserDataListener(mUserDataCallback);
	}

	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.by_user_status, this, true);

		mShareMusicList = (ListView) findViewById(R.id.by_my_status_list);
		mMyIcon = (ImageView)findViewById(R.id.my_status_user_icon);
		mNickname = (TextView)findViewById(R.id.my_status_nickname);
		mCountShare = (TextView)findViewById(R.id.my_status_count_share);
		mCountBuy = (TextView)findViewById(R.id.my_status_count_buy);
		mCountLike = (TextView)findViewById(R.id.my_status_count_like);
		mCountFollow = (TextView)findViewById(R.id.my_status_count_follow);
		
		statusAdapter.setData(mMyStatusList);
		mShareMusicList.setAdapter(statusAdapter);
		mShareMusicList.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// shareTarget picks the page; e.g. a "song_buy" entry with albumId 12 and shareId
				// 34 builds WEB_HOST + "albums/view/12?sid=34", since ALBUMS and SONGS hold the
				// same path.
				UserStatusDBean selectedShare = (UserStatusDBean) arg0.getAdapter().getItem(position);
				// Album targets open the album page. Song targets open the album page with the
				// song as "sid". "follow" and "singer" open the singer page by shareId.
				if (selectedShare.shareTarget.equals("album") || selectedShare.shareTarget.equals("album_like") || selectedShare.shareTarget.equals("album_buy"))
				{
					url = WEB_HOST + ALBUMS + selectedShare.albumId ;
				}
				else if (selectedShare.shareTarget.equals("song") ||selectedShare.shareTarget.equals("song_like") || selectedShare.shareTarget.equals("song_buy") || selectedShare.shareTarget.equals("song_listen"))
				{
					url = WEB_HOST + SONGS + selectedShare.albumId  + "?sid="  + selectedShare.shareId  ;
				}
				else if (selectedShare.shareTarget.equals("follow") || selectedShare.shareTarget.equals("singer"))
				{
					url = WEB_HOST + FOLLOW + selectedShare.shareId ;
				}
				else
				{
					// Targets outside the three groups open nothing.
					return;
				}

				// A VIEW intent with an http URI lets the system choose a browser or other app
				// that handles the page.
				Intent intent_web = new Intent();
				intent_web.setData(Uri.parse(url));
				intent_web.setAction("android.intent.action.VIEW");
				getContext().startActivity(intent_web);
			}
		});

	}

	UserStatusCallback mUserStatusCallback = new UserStatusCallback();
	/**
	 * Both events forward the whole list as a NOTIFICATION_LISTVIEW message, so the adapter is
	 * only touched from the handler's thread, whichever thread DataManager calls back on.
	 */
	class UserStatusCallback implements IDataCallback
	{
		public void onChanged(List<?> list)
		{
			Message msg = handler.obtainMessage(NOTIFICATION_LISTVIEW);
			msg.obj = list;
			handler.sendMessage(msg);
		}

		public void onComplete(List<?> list)
		{
			Message msg = handler.obtainMessage(NOTIFICATION_LISTVIEW);
			msg.obj = list;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that created the view. Replacing
	 * mMyStatusList here also keeps genBody's size checks in step with the adapter's data. A
	 * message whose obj is not a List still refreshes the current data.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.obj instanceof List<?>)
			{
				mMyStatusList = (List<UserStatusDBean>) msg.obj;
				statusAdapter.setData(mMyStatusList);
			}
			statusAdapter.notifyDataSetChanged();
		}
	};
	
	UserDataCallback mUserDataCallback = new UserDataCallback();
	/**
	 * Only the first element is passed on; an empty list sends a message with a null obj, which
	 * makes UserDataHandler show the default header.
	 */
	class UserDataCallback implements IDataCallback
	{
		public void onChanged(List<?> list)
		{
			Message msg = new Message();
			if (list.size() > 0)
			{
				msg.obj = list.get(0);
			}
			UserDataHandler.sendMessage(msg);
		}

		public void onComplete(List<?> list)
		{
			Message msg = new Message();
			if (list.size() > 0)
			{
				msg.obj = list.get(0);
			}
			UserDataHandler.sendMessage(msg);
		}
	}	
	
	Handler UserDataHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A null obj casts without error and leads to the defaults branch: stock icon,
			// fallback name and every counter "0".
			UserDBean mUser = (UserDBean) msg.obj;
			
			if (mUser != null)
			{
				// isPublicPhoto "0" keeps the stock icon; any other value loads the photo
				// asynchronously, showing the stock icon while loading and again if the bitmap
				// comes back null.
				if (mUser.isPublicPhoto.equals("0"))
				{
					mMyIcon.setImageResource(R.drawable.user_icon);
				}
				else
				{
					ResourceManager.getInstance().asyncLoad(mUser, new IResourceCallback()
					{
						public void onLoaded(Bitmap bitmap, IResourceBean bean)
						{
							if (bitmap != null)
							{
								mMyIcon.setImageBitmap(bitmap);
							}
							else
								mMyIcon.setImageResource(R.drawable.user_icon);
						}

						public void onLoading(IResourceBean bean)
						{
							mMyIcon.setImageResource(R.drawable.user_icon);
						}
					});
				}
				// An empty nickname shows the same fallback name used when no user is known.
				if (!mUser.nickname.equals(""))
				{
					mNickname.setText(mUser.nickname);
				}
				else
				{
					mNickname.setText("Hami Fans");
				}
				mCountShare.setText(mUser.countShare);
				mCountBuy.setText(mUser.countBuy);
				mCountLike.setText(mUser.countLike);
				mCountFollow.setText(mUser.countFollow);
			}
			else
			{
				mMyIcon.setImageResource(R.drawable.user_icon);
				mNickname.setText("Hami Fans");
				mCountShare.setText("0");
				mCountBuy.setText("0");
				mCountLike.setText("0");
				mCountFollow.setText("0");
			}

		}
	};

	/**
	 * Row builder given to GeneralAdapter; it reads the outer mMyStatusList for the row count and
	 * overwrites the outer date fields on every bind.
	 */
	public class GenMusicShareView extends GenView
	{
		private LayoutInflater inflater;
		ViewHolder holder;

		@Override
		protected View genBody(Context context, View contentView, Object object, int position)
		{
			if (inflater == null)
			{
				inflater = LayoutInflater.from(context);
			}
			// Reuses a recycled row only when its tag is a ViewHolder; otherwise it inflates a new
			// row and caches its child views in the tag.
			if (contentView != null && contentView.getTag() instanceof ViewHolder)
			{
				holder = (ViewHolder) contentView.getTag();
			}
			else
			{
				contentView = inflater.inflate(R.layout.by_user_status_list_body, null);
				holder = new ViewHolder();

				holder.fbIcon = (ImageView) contentView.findViewById(R.id.my_status_fb_icon);
				holder.puIcon = (ImageView) contentView.findViewById(R.id.my_status_pu_icon);
				holder.twIcon = (ImageView) contentView.findViewById(R.id.my_status_tw_icon);
				holder.shareContent = (TextView) contentView.findViewById(R.id.my_status_post);
				holder.shareTime = (TextView) contentView.findViewById(R.id.my_status_post_time);
				holder.layout = (RelativeLayout)contentView.findViewById(R.id.my_status_list_body);
				holder.timeLayout = (LinearLayout)contentView.findViewById(R.id.my_status_time_layout);
				contentView.setTag(holder);
			}

			// rounded background depending on the row's place in the list
			if(position==0)
			{
				// With three rows, position 0 gets the top-rounded shape, 1 the plain one and 2
				// the bottom-rounded one.
				holder.layout.setBackgroundResource(R.drawable.round_up_white);
			}
			else if(position==mMyStatusList.size()-1)
			{
				holder.layout.setBackgroundResource(R.drawable.round_buttom_white);
			}
			else
			{
				holder.layout.setBackgroundResource(R.drawable.round_white);
			}
			// This check must follow the position checks: with a single row, position 0 first gets
			// the top shape, which this then replaces with the fully rounded background.
			if(mMyStatusList.size()==1)
			{
				holder.layout.setBackgroundResource(R.drawable.rounded_bg);
			}
			if (object instanceof UserStatusDBean)
			{

				UserStatusDBean share = (UserStatusDBean) object;

				// compute datetime
				mCalendar = Calendar.getInstance();
				mSystemCalendar = Calendar.getInstance();
				mSystemCalendar.setTimeInMillis(System.currentTimeMillis());
				// shareTime holds seconds as text, parsed with Long.decode (which also accepts a
				// 0x prefix) and scaled to milliseconds.
				mCalendar.setTimeInMillis((Long.decode(share.shareTime)) * 1000);

				mYear = mCalendar.get(Calendar.YEAR);
				mMonth = mCalendar.get(Calendar.MONTH); // Jan is 0 ...
				mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
				mDayWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
				mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
				mMinute = mCalendar.get(Calendar.MINUTE);

				mSystemYear = mSystemCalendar.get(Calendar.YEAR);
				mSystemMonth = mSystemCalendar.get(Calendar.MONTH); // Jan is 0 ...
				mSystemDay = mSystemCalendar.get(Calendar.DAY_OF_MONTH);
				mSystemHour = mSystemCalendar.get(Calendar.HOUR_OF_DAY);
				mSystemMinute = mSystemCalendar.get(Calendar.MINUTE);

				// Index 0 is unused because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7
				// (Saturday).
				String[] mWeek = { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

				// mPostHour carries its own leading space: hour 9 and minute 7 give " 09" and
				// ":07", joined as " 09:07".
				if (mHour < 10)
				{
					mPostHour = " 0" + Integer.toString(mHour);
				}
				else
				{
					mPostHour = " " + Integer.toString(mHour);
				}
				if (mMinute < 10)
				{
					mPostMinute = ":0" + Integer.toString(mMinute);
				}
				else
				{
					mPostMinute = ":" + Integer.toString(mMinute);
				}

				// On the same day, a post within the same hour shows the minute difference (14:05
				// seen at 14:30 gives 25); otherwise it shows the hour difference (12:50 seen at
				// 14:10 gives 2), each followed by its own suffix.
				if (mYear == mSystemYear && mMonth == mSystemMonth && mSystemDay == mDay)
				{
					if (mHour == mSystemHour)
					{
						mPostTime = Integer.toString(mSystemMinute - mMinute) + "分鐘前";
					}
					else
					{
						mPostTime = Integer.toString(mSystemHour - mHour) + "小時前";
					}
				}
				else if (mYear == mSystemYear && mMonth == mSystemMonth && mSystemDay - mDay == 1)
				{
					// One day earlier in the same month and year shows the fixed yesterday label
					// plus the time.
					mPostTime = "昨天 " + mPostHour + mPostMinute;
				}
				else if (mYear == mSystemYear && mMonth == mSystemMonth && mSystemDay - mDay == 2)
				{
					// Two days earlier in the same month and year shows the post's weekday name
					// plus the time.
					mPostTime = mWeek[mDayWeek] + mPostHour + mPostMinute;
				}
				else
				{
					// Older posts show month/day and time; e.g. 4 March at 18:30 gives "3/4
					// 18:30", with the month shifted from Calendar's 0-based value.
					mPostTime = Integer.toString(mMonth + 1) + "/" + Integer.toString(mDay) + mPostHour + mPostMinute;
				}

				// Both getters ignore the source and return a fixed icon. The bounds must be set
				// to the icon's intrinsic size, or the image span has no area to draw in.
				Html.ImageGetter imageGetter = new Html.ImageGetter()
				{
					public Drawable getDrawable(String source)
					{
						Drawable d = getResources().getDrawable(R.drawable.list_icon_listen);
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						return d;
					}
				};
				Html.ImageGetter imageGetter2 = new Html.ImageGetter()
				{
					public Drawable getDrawable(String source)
					{
						Drawable d = getResources().getDrawable(R.drawable.list_icon_link);
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						return d;
					}
				};
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				// The target chooses the verb label and icon. "follow" uses the link icon and puts
				// the message before the title. "album" and unrecognized targets append the
				// message in grey. The other targets show only the nickname, verb and title with
				// the listen icon.
				if(share.shareTarget.equals("follow"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
												+ " <font color=\"black\">"
												+ share.message
												+ "</font>"
												+ " "
												+ share.shareTitle
												+ " "
												+ "<img>"  
												+ " " 
												+ "<font color=\"black\">動態</font>",
												imageGetter2, null));
				}
				else if(share.shareTarget.equals("song_listen"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
												+ " <font color=\"black\"> 試聽 </font>" 
												+ share.shareTitle
												+ " "
												+ "<img>"  
												+ " ",
												 imageGetter, null));
				}
				else if(share.shareTarget.equals("album_like"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 喜歡 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " ",
							imageGetter, null));
				}
				else if(share.shareTarget.equals("song_like"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 喜歡 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " ",
							imageGetter, null));						
					
				}
				else if(share.shareTarget.equals("song_buy"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 購買 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " ",
							imageGetter, null));
				}
				else if(share.shareTarget.equals("album_buy"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 購買 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " ",
							imageGetter, null));
				}
				else if(share.shareTarget.equals("album"))
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 分享 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " "
							+ "<font color=\"#666666\">"
							+ share.message
							+ "</font>",
							imageGetter, null));						
				}
				else
				{
					holder.shareContent.setText(Html.fromHtml(share.nickname
							+ " <font color=\"black\"> 分享 </font>" 
							+ share.shareTitle
							+ " "
							+ "<img>"  
							+ " "
							+ "<font color=\"#666666\">"
							+ share.message
							+ "</font>",
							imageGetter, null));	
				}

				holder.shareTime.setText(mPostTime);

				// Each network icon is set on every bind, because a recycled row may still show
				// icons from its previous entry; the checks match substrings, so one shareSNS
				// value can show several icons.
				if (share.shareSNS.contains("facebook"))
				{
					holder.fbIcon.setVisibility(View.VISIBLE);
				}
				else
					holder.fbIcon.setVisibility(View.GONE);

				if (share.shareSNS.contains("plurk"))
				{
					holder.puIcon.setVisibility(View.VISIBLE);
				}
				else
					holder.puIcon.setVisibility(View.GONE);

				if (share.shareSNS.contains("twitter"))
				{
					holder.twIcon.setVisibility(View.VISIBLE);
				}
				else
					holder.twIcon.setVisibility(View.GONE);
				
				// The time block gets a 5-pixel left margin only when a network is listed, spacing
				// it from the icons; new LayoutParams are built for each row.
				if(share.shareSNS.equals(""))
					ll.leftMargin=0;
				else
					ll.leftMargin =5;
				
				holder.timeLayout.setLayoutParams(ll);
			}

			return contentView;
		}

		/**
		 * Holds a row's child views so that recycled rows skip findViewById.
		 */
		public class ViewHolder
		{
			ImageView fbIcon;
			ImageView puIcon;
			ImageView twIcon;
			TextView shareContent;
			TextView shareTime;
			RelativeLayout layout;
			LinearLayout timeLayout;
		}

	}
}
