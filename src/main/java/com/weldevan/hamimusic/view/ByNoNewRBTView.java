/*
 * Builds, in code, a scrolling panel with a picture, a message, a divider and two buttons stacked
 * in a rounded box through BELOW rules that refer to fixed ids. The buy button opens a web page
 * with a VIEW intent. The rent button sends a broadcast with the RENT action and is hidden when
 * the stored flag is "1". The flag is read once in init, so a later change shows only in a new
 * instance.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.event.QueryRBTEvent;

public class ByNoNewRBTView extends ScrollView {
	/**
	 * The preferences file is named by the simple class name of QueryRBTEvent.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final String PREF_RBT_ISRENT = "isrent";
	/**
	 * Ids for the BELOW rules; the rent button needs none because nothing is placed below it.
	 */
	private static final int PICID = 10003 ;
	private static final int LINEID = 10004 ;
	private static final int BUYID = 10005 ;
	private static final int TEXTID = 10006 ;
	/**
	 * Broadcast action sent by the rent button; a receiver must filter on this same string.
	 */
	public static String RENT = "RENTRBT";
	
	private TextView mText ;
	private Button mBuyRBT ;
	private Button mRentRBT ;
	private ImageView mPic ;
	private ImageView mLine ;
	private RelativeLayout mBg ;
	private RelativeLayout mLayout ;
	private String mRent ;
	
	public ByNoNewRBTView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		
		RelativeLayout.LayoutParams mBgParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mPicParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mLineParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mBuyParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mRentParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mTextParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		mBuyRBT = new Button(getContext());
		mRentRBT = new Button(getContext());
		mPic = new ImageView(getContext());
		mLine = new ImageView(getContext());
		mBg = new RelativeLayout(getContext());
		mLayout = new RelativeLayout(getContext());
		mText = new TextView(getContext());
		
		// The panel background is set on the ScrollView itself.
		setBackgroundResource(R.drawable.bg);
		
		mPic.setId(PICID);
		mLine.setId(LINEID);
		mBuyRBT.setId(BUYID);
		mText.setId(TEXTID);
		
		mLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		mBgParam.leftMargin = 10 ;
		mBgParam.rightMargin = 10 ;
		mBgParam.topMargin = 30 ;
		mBgParam.bottomMargin = 30 ;
		mBg.setLayoutParams(mBgParam);
		mBg.setBackgroundResource(R.drawable.rounded_bg);
		mBg.setGravity(Gravity.CENTER_VERTICAL);
		
		// Centers the picture across the box's width; the message then sits below it.
		mPicParam.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		mPic.setImageResource(R.drawable.rbt);
		mPic.setLayoutParams(mPicParam);
		
		mTextParam.leftMargin = 20 ;
		mTextParam.rightMargin = 20 ;
		// Message below the picture, the divider below the message, buy below the divider and rent
		// below buy; each rule uses an id set above.
		mTextParam.addRule(RelativeLayout.BELOW, PICID);
		mText.setLayoutParams(mTextParam);
		mText.setText("好音樂就該隨時與好朋友分享，現在就加入來電答鈴會員的行列");
		mText.setTextSize(16);
		mText.setTextColor(Color.BLACK);
		
		mLineParam.topMargin = 10 ;
		mLineParam.leftMargin = 20 ;
		mLineParam.rightMargin = 20 ;
		mLineParam.addRule(RelativeLayout.BELOW, TEXTID);
		mLine.setLayoutParams(mLineParam);
		mLine.setImageResource(R.drawable.list_w_line3);
		
		mBuyParam.topMargin=10;
		mBuyParam.leftMargin=10;
		mBuyParam.rightMargin=10;
		mBuyParam.bottomMargin=10;
		mBuyParam.addRule(RelativeLayout.BELOW, LINEID);
		mBuyRBT.setLayoutParams(mBuyParam);
		mBuyRBT.setText("買全曲送答鈴專區");
		
		mRentParam.leftMargin=10;
		mRentParam.rightMargin=10;
		mRentParam.bottomMargin=10;
		mRentParam.addRule(RelativeLayout.BELOW, BUYID);
		mRentRBT.setLayoutParams(mRentParam);
		mRentRBT.setText("開始使用來電答鈴");
		
		// Defaults to "0" when the flag was never stored, so the rent button shows.
		mRent = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getString(PREF_RBT_ISRENT, "0");
		
		// Only the exact string "1" hides the rent button; any other stored value shows it.
		if (mRent.equals("1")){
			mRentRBT.setVisibility(View.GONE);
		}else{
			mRentRBT.setVisibility(View.VISIBLE);
		}
		
		mBuyRBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A VIEW intent with an http URI is handled by whatever app opens web links.
				Intent intent_web = new Intent();
				intent_web.setData(Uri.parse("http://store.example/featureds/view/2"));
				intent_web.setAction("android.intent.action.VIEW");
				getContext().startActivity(intent_web);
			}
		});
		
		mRentRBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent rentIntent = new Intent();
				rentIntent.setAction(RENT);
				// Only broadcasts the action; this view does nothing else on a tap.
				getContext().sendBroadcast(rentIntent);
			}
		});
		
		// Children go into the rounded box, the box into a layout that centers it vertically, and
		// that layout is the single direct child a ScrollView allows.
		mBg.addView(mPic);
		mBg.addView(mText);
		mBg.addView(mLine);
		mBg.addView(mBuyRBT);
		mBg.addView(mRentRBT);
		mLayout.addView(mBg);
		addView(mLayout);
	}
}
