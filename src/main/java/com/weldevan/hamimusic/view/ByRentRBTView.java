/*
 * Builds, in code, a card telling the user they have no ringback-tone subscription, with two
 * buttons. Pressing the apply button registers a rentCallback with EventManager, executes the
 * singleton RentRBTEvent and shows the activity's RENTDIALOG. When the event reports back, the
 * callback stores a flag in shared preferences and broadcasts on success, then posts to the
 * dismiss Handler, which closes that dialog and shows a success or failure toast. The second
 * button executes a global BACK event. The Context passed in must be an Activity, since both
 * dialog calls cast it.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.setting.RBTSetting;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.RentRBTEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;

public class ByRentRBTView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Fixed view ids let the RelativeLayout rules place each child BELOW another and let onClick
	 * tell the two buttons apart; they must stay distinct within mBg.
	 */
	private final static int CONTENTID = 10008;
	private final static int TITLEID = 10007;
	private final static int LINEID = 10010;
	private final static int TIPSID = 10009;
	private final static int RENTID = 10011;
	private final static int PLAYERID = 10012;
	private static final String PREF_RBT_RENTPROCESS = "rentprocess";
	/**
	 * The preference file is named after QueryRBTEvent's simple class name; result writes "1"
	 * under PREF_RBT_RENTPROCESS there when a rental succeeds.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	public static final String SONGPAGE = "SONGPAGE";
	/**
	 * Kept so onClick and the dismiss handler can cast it to Activity for showDialog and
	 * dismissDialog.
	 */
	private Context mContext;
	private RelativeLayout mBg;
	private TextView mTitle;
	private TextView mContent;
	private TextView mTips;
	private ImageView mLine;
	private Button mRent;
	private Button mPlayer;

	public ByRentRBTView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Creates every child in code and gives it an id before any rule refers to it. The children
	 * are stacked inside the rounded mBg: title centered at the top, content below the title, tips
	 * below the content, divider below the tips, rent button below the divider and player button
	 * below the rent button.
	 */
	private void init() {
		RelativeLayout.LayoutParams mBgParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mTitleParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams mContentParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mTipsParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams mLineParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams mRentParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams mPlayerParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		setBackgroundResource(R.drawable.bg);
		mTitle = new TextView(getContext());
		mContent = new TextView(getContext());
		mTips = new TextView(getContext());
		mLine = new ImageView(getContext());
		mRent = new Button(getContext());
		mPlayer = new Button(getContext());
		mBg = new RelativeLayout(getContext());

		mTitle.setId(TITLEID);
		mContent.setId(CONTENTID);
		mTips.setId(TIPSID);
		mLine.setId(LINEID);
		mRent.setId(RENTID);
		mPlayer.setId(PLAYERID);

		// mBg
		mBgParam.leftMargin = 10;
		mBgParam.rightMargin = 10;
		mBgParam.topMargin = 20;
		mBg.setLayoutParams(mBgParam);
		mBg.setBackgroundResource(R.drawable.rounded_bg);
		mBg.setGravity(Gravity.CENTER_VERTICAL);

		// mTitle
		mTitleParam.topMargin = 20;
		// The value -1 is RelativeLayout.TRUE, which switches horizontal centering on.
		mTitleParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mTitle.setText("您尚未申請答鈴服務。");
		mTitle.setTextSize(16);
		mTitle.setTextColor(Color.RED);
		mTitle.setLayoutParams(mTitleParam);
		// mContent
		mContentParam.topMargin = 10;
		mContentParam.leftMargin = 10;
		mContentParam.rightMargin = 10;
		mContentParam.addRule(RelativeLayout.BELOW, TITLEID);
		mContent.setLayoutParams(mContentParam);
		mContent.setText("您的來電答鈴還是傳統的「嘟嘟嘟」音嗎？只要月租費30元，讓撥電話給您的親朋好友，聽到您精心挑選的好音樂喔！");
		mContent.setTextColor(Color.BLACK);
		mContent.setTextSize(16);
		// mTips
		mTipsParam.topMargin = 50;
		mTipsParam.addRule(RelativeLayout.BELOW, CONTENTID);
		mTipsParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mTips.setLayoutParams(mTipsParam);
		mTips.setText("相關疑問可手機直撥800免付費課務電話洽詢");
		mTips.setTextSize(12);
		mTips.setTextColor(Color.GRAY);
		// mLine
		mLineParam.leftMargin = 10;
		mLineParam.rightMargin = 10;
		mLineParam.topMargin = 10;
		mLineParam.addRule(RelativeLayout.BELOW, TIPSID);
		mLine.setImageResource(R.drawable.list_w_line3);
		mLine.setLayoutParams(mLineParam);
		// mRent
		mRentParam.leftMargin = 10;
		mRentParam.rightMargin = 10;
		mRentParam.topMargin = 10;
		mRentParam.addRule(RelativeLayout.BELOW, LINEID);
		mRent.setLayoutParams(mRentParam);
		mRent.setText("申請服務");
		// mPlayer
		mPlayerParam.leftMargin = 10;
		mPlayerParam.rightMargin = 10;
		mPlayerParam.topMargin = 10;
		mPlayerParam.bottomMargin = 10;
		mPlayerParam.addRule(RelativeLayout.BELOW, RENTID);
		mPlayer.setLayoutParams(mPlayerParam);
		mPlayer.setText("繼續聽歌去");

		mBg.addView(mTitle);
		mBg.addView(mContent);
		mBg.addView(mTips);
		mBg.addView(mLine);
		mBg.addView(mRent);
		mBg.addView(mPlayer);
		addView(mBg);

		// Both buttons share this view as their listener; onClick dispatches on the ids set above.
		mRent.setOnClickListener(this);
		mPlayer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case RENTID:
			// The listener is registered under the event's signature before execute, so the
			// callback is in place when the event reports.
			RentRBTEvent rent = RentRBTEvent.getInstance();// 申租答鈴歌Event
			EventManager.getInstance().registerListener(rent.getSignature(),
					new rentCallback());
			EventManager.getInstance().execute(rent);
			((Activity) mContext).showDialog(RBTSetting.RENTDIALOG);
			break;
		case PLAYERID:
			EventManager.getInstance().execute(
					GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
			break;
		}

	}

	/**
	 * Receives the rental outcome, acting only in result and ignoring progress. arg must be a
	 * ConnectionBean; result code 0 counts as success and any other code as failure.
	 */
	public class rentCallback implements IEventCallback {
		@Override
		public void progress(Event event, int action, String arg) {
		}

		@Override
		public void result(Event event, Object arg) {
			if (((ConnectionBean) arg).getResultCode() == 0) {
				// commit writes the flag synchronously, so it is stored before the broadcast below
				// goes out.
				getContext()
						.getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE)
						.edit().putString(PREF_RBT_RENTPROCESS, "1").commit();
				Intent intent = new Intent();
				// Receivers registered for action RBTPAGE are told the rental succeeded.
				intent.setAction("RBTPAGE");
				getContext().sendBroadcast(intent);
				// UI work is handed to the dismiss Handler instead of being done here; message 0
				// means success and 1 means failure.
				dismiss.sendEmptyMessage(0);
			} else {
				dismiss.sendEmptyMessage(1);

			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructed the view, so dialog dismissal and toasts
	 * run there whatever thread calls result.
	 */
	Handler dismiss = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			((Activity) mContext).dismissDialog(RBTSetting.RENTDIALOG);
			// The dialog is dismissed for every message; the toast text is then chosen by
			// msg.what.
			switch (msg.what) {
			case 0:
				Toast.makeText(getContext(), "申租成功，服務將在1分鐘後啟用。",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getContext(), "申租失敗，請重新申租。",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

}
