/*
 * Shows a list of singers' status posts in a ListView fed by DataManager. SingerStatusCallback,
 * once registered through ReregisterCallback, forwards each list it receives to a Handler, which
 * swaps it into mSingerList and the GeneralAdapter and refreshes the list. GenMusicShareView
 * builds each row: a background chosen by position, the singer name with a link icon, the message,
 * a relative post time, the sharing-network icons and a singer photo loaded asynchronously by
 * ResourceManager. Tapping a row sets BySingerStatus.mBrowserFlag and opens the singer's page in a
 * browser.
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
import com.weldevan.hamimusic.activity.community.BySingerStatus;
import com.weldevan.hamimusic.database.bean.SingerStatusDBean;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BySingerStatusView extends CustomizedView {

	private static final String WEB_HOST = "http://musicstore.example/";
	private static final String SNS_SINGERS = "sns_singers/view/";
	/**
	 * The only message code the handler's switch acts on.
	 */
	private static final int NOTIFICATION_LISTVIEW = 0;

	SingerStatusCallback mSingerStatusCallback = new SingerStatusCallback();

	/**
	 * Shared by the adapter, the click listener and genBody. The handler replaces it wholesale, so
	 * positions in onItemClick index the most recently delivered list.
	 */
	List<SingerStatusDBean> mSingerList = new ArrayList<SingerStatusDBean>();

	private ListView mSingerStatusList;

	/**
	 * Scratch fields for genBody's time formatting, overwritten for every row; mYear to mMinute
	 * hold the post time and the mSystem fields hold the current time.
	 */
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
	private Calendar mCalendar;
	private Calendar mSystemCalendar;
	private String mPostHour;
	private String mPostMinute;
	private String mPostTime;

	/**
	 * Field initializers run after super(context) returns, so getContext() is already set here;
	 * the adapter builds its rows with GenMusicShareView.
	 */
	GeneralAdapter singerAdapter = new GeneralAdapter(getContext(),
			new GenMusicShareView());

	public BySingerStatusView(Context context) {
		super(context);

		// init does not register mSingerStatusCallback, so the list stays empty until
		// ReregisterCallback is called.
		init();
	}

	@Override
	public void UnregisterCallback() {
		// Detaches from DataManager so no further lists are posted to handler.
		super.UnregisterCallback();
		DataManager.getInstance().unregisterSingerStatusListener(
				mSingerStatusCallback);

	}

	@Override
	public void ReregisterCallback() {
		super.ReregisterCallback();
		DataManager.getInstance().registerSingerStatusListener(
				mSingerStatusCallback);
	}

	public void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated layout becomes this view's children, so
		// findViewById below can reach the list.
		inflater.inflate(R.layout.by_singer_status, this, true);

		mSingerStatusList = (ListView) findViewById(R.id.by_singer_status_list);
		// The adapter starts on the same list object, which is empty at this point.
		singerAdapter.setData(mSingerList);

		mSingerStatusList.setAdapter(singerAdapter);

		mSingerStatusList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 is the clicked position within mSingerList.
						SingerStatusDBean selectedSinger = mSingerList
								.get(arg2);
						BySingerStatus.mBrowserFlag = true;
						Intent intent_web = new Intent();
						// The address is WEB_HOST, then SNS_SINGERS, then the singer's id, opened
						// with ACTION_VIEW.
						intent_web.setData(Uri.parse(WEB_HOST + SNS_SINGERS
								+ selectedSinger.singerId));
						intent_web.setAction(Intent.ACTION_VIEW);
						getContext().startActivity(intent_web);
					}
				});
	}

	/**
	 * Both notifications do the same thing: they wrap the list in a NOTIFICATION_LISTVIEW message,
	 * so the list swap happens on handler's thread.
	 */
	class SingerStatusCallback implements IDataCallback {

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
	 * Created when the view is constructed, so it runs on that thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTIFICATION_LISTVIEW:
				// A message whose obj is not a List leaves the data as it is but still triggers a
				// refresh.
				if (msg.obj instanceof List<?>) {
					// The cast is unchecked; genBody still tests each element with instanceof
					// before using it.
					mSingerList = (List<SingerStatusDBean>) msg.obj;
					singerAdapter.setData(mSingerList);
				}
				singerAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	public class GenMusicShareView extends GenView {
		/**
		 * Reassigned on every genBody call and meaningful only during that call.
		 */
		ViewHolder holder;
		private LayoutInflater inflater;

		@Override
		protected View genBody(Context context, View rootView,
				Object elementObject, int position) {

			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			// Reuses a recycled row whose tag holds a ViewHolder; otherwise it inflates a fresh
			// row and caches its child lookups in a new holder.
			if (rootView != null && rootView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) rootView.getTag();
			} else {

				rootView = inflater.inflate(R.layout.by_singer_status_list_body,
						null);

				holder = new ViewHolder();
				holder.singerPic = (ImageView) rootView
						.findViewById(R.id.singer_status_singer_icon);
				holder.shareContent = (TextView) rootView
						.findViewById(R.id.singer_status_post);
				holder.layout = (RelativeLayout) rootView
						.findViewById(R.id.singer_status_list_body);
				holder.fbIcon = (ImageView) rootView
						.findViewById(R.id.singer_status_fb_icon);
				holder.puIcon = (ImageView) rootView
						.findViewById(R.id.singer_status_pu_icon);
				holder.twIcon = (ImageView) rootView
						.findViewById(R.id.singer_status_tw_icon);
				holder.sinaIcon = (ImageView) rootView
						.findViewById(R.id.singer_status_sina_icon);
				holder.rssIcon = (ImageView) rootView
						.findViewById(R.id.singer_status_rss_icon);
				holder.shareTime = (TextView) rootView
						.findViewById(R.id.singer_status_post_time);
				holder.singername = (TextView) rootView
						.findViewById(R.id.singer_status_name);
				holder.timeLayout = (LinearLayout) rootView
						.findViewById(R.id.singer_status_time_layout);

				rootView.setTag(holder);
			}

			// The background depends on position: the first row uses round_up_white, the last uses
			// round_buttom_white and the others use round_white.
			if (position == 0) {
				holder.layout.setBackgroundResource(R.drawable.round_up_white);
			} else if (position == mSingerList.size() - 1) {
				holder.layout
						.setBackgroundResource(R.drawable.round_buttom_white);
			} else {
				holder.layout.setBackgroundResource(R.drawable.round_white);
			}

			// Checked after the position rules, so a one-item list, whose row is both first and
			// last, gets rounded_bg instead of round_up_white.
			if (mSingerList.size() == 1) {
				holder.layout.setBackgroundResource(R.drawable.rounded_bg);
			}

			if (elementObject instanceof SingerStatusDBean) {

				SingerStatusDBean status = (SingerStatusDBean) elementObject;

				// Every img tag in the markup gets list_icon_link whatever its source; setBounds
				// gives the drawable its intrinsic size for layout.
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {

						Drawable d = BySingerStatusView.this.getResources().getDrawable(
								R.drawable.list_icon_link);
						d.setBounds(0, 0, d.getIntrinsicWidth(),
								d.getIntrinsicHeight());

						return d;
					}
				};

				// The bare img tag after the name makes the getter above append the link icon.
				holder.singername.setText(Html.fromHtml(
						"<font color=\"black\">" + status.singerName
								+ " <img> </font>", imageGetter, null));
				holder.shareContent.setText(status.message);

				// Fresh Calendars are made per row; publicTime counts seconds, hence the
				// multiplication by 1000 before setTimeInMillis.
				mCalendar = Calendar.getInstance();
				mSystemCalendar = Calendar.getInstance();
				mSystemCalendar.setTimeInMillis(System.currentTimeMillis());
				mCalendar.setTimeInMillis(Long.decode(status.publicTime) * 1000);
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

				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so slot 0 is an
				// empty filler and the index needs no shift.
				String[] mWeek = { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
						"星期六" };

				// Hour and minute are zero-padded to two digits, the hour with a leading space:
				// 9:05 gives " 09" and ":05".
				if (mHour < 10) {

					mPostHour = " 0" + Integer.toString(mHour);

				} else {
					mPostHour = " " + Integer.toString(mHour);
				}

				if (mMinute < 10) {
					mPostMinute = ":0" + Integer.toString(mMinute);
				} else {
					mPostMinute = ":" + Integer.toString(mMinute);
				}

				// Within the same calendar day, the text gives minutes ago if the hour matches, or
				// else the hour difference: a post at 13:20 seen at 15:40 gives 2小時前. One day
				// earlier in the same month gives 昨天 plus the time, and two days earlier gives the
				// weekday name plus the time.
				if (mYear == mSystemYear && mMonth == mSystemMonth
						&& mSystemDay == mDay) {
					if (mHour == mSystemHour) {
						mPostTime = Integer.toString(mSystemMinute - mMinute)
								+ "分鐘前";
					} else {
						mPostTime = Integer.toString(mSystemHour - mHour)
								+ "小時前";
					}

				} else if (mYear == mSystemYear && mMonth == mSystemMonth
						&& mSystemDay - mDay == 1) {
					mPostTime = "昨天" + " " + mPostHour + mPostMinute;

				} else if (mYear == mSystemYear && mMonth == mSystemMonth
						&& mSystemDay - mDay == 2) {
					mPostTime = mWeek[mDayWeek] + mPostHour + mPostMinute;
				} else {
					// Anything else shows month/day and time. MONTH is zero-based, so a post on 5
					// March at 14:07 shows "3/5 14:07".
					mPostTime = Integer.toString((mMonth + 1)) + "/"
							+ Integer.toString(mDay) + mPostHour + mPostMinute;
				}

				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				// Each network icon is shown only when shareSNS contains its keyword; a null
				// shareSNS hides all five.
				if (status.shareSNS != null && status.shareSNS.contains("facebook")) {
					holder.fbIcon.setVisibility(View.VISIBLE);
				} else {
					holder.fbIcon.setVisibility(View.GONE);
				}
				if (status.shareSNS != null && status.shareSNS.contains("plurk")) {
					holder.puIcon.setVisibility(View.VISIBLE);
				} else {
					holder.puIcon.setVisibility(View.GONE);
				}
				if (status.shareSNS != null && status.shareSNS.contains("twitter")) {
					holder.twIcon.setVisibility(View.VISIBLE);
				} else {
					holder.twIcon.setVisibility(View.GONE);
				}
				if (status.shareSNS != null && status.shareSNS.contains("sina")) {
					holder.sinaIcon.setVisibility(View.VISIBLE);
				} else {
					holder.sinaIcon.setVisibility(View.GONE);
				}
				if (status.shareSNS != null && status.shareSNS.contains("rss")) {
					holder.rssIcon.setVisibility(View.VISIBLE);
				} else {
					holder.rssIcon.setVisibility(View.GONE);
				}
				// The time layout gets a left margin of 5 when shareSNS is non-null and 0 when it
				// is null.
				if (status.shareSNS == null) {
					ll.leftMargin = 0;
				} else {
					ll.leftMargin = 5;
				}
				holder.timeLayout.setLayoutParams(ll);
				holder.shareTime.setText(mPostTime);

				final String signature = status.getKey();

				final ImageView singerIconView = holder.singerPic;

				// Tagging the ImageView with this item's key lets the async callbacks tell when a
				// recycled row now shows another item, and skip the update.
				singerIconView.setTag(signature);

				ResourceManager.getInstance().asyncLoad(status,
						new IResourceCallback() {

							@Override
							public void onLoaded(Bitmap bitmap, IResourceBean bean) {
								// A null bitmap leaves the placeholder from onLoading in place.
								if (((String) singerIconView.getTag())
										.equals(signature)
										&& bitmap != null) {
									singerIconView.setImageBitmap(bitmap);
								}
							}

							@Override
							public void onLoading(IResourceBean bean) {
								if (((String) singerIconView.getTag())
										.equals(signature)) {
									// The placeholder photo is shown while the real one loads.
									singerIconView
											.setImageResource(R.drawable.singer_photo);
								}
							}

						});
			}
			return rootView;
		}

		/**
		 * Caches a row's child views so a recycled row skips the findViewById lookups.
		 */
		public class ViewHolder {
			ImageView singerPic;
			ImageView snsIcon;
			ImageView singerPicMask;
			TextView shareContent;
			RelativeLayout layout;
			ImageView fbIcon;
			ImageView puIcon;
			ImageView twIcon;
			ImageView sinaIcon;
			ImageView rssIcon;
			TextView shareTime;
			LinearLayout timeLayout;
			TextView singername;
		}
	}
}
