/*
 * Builds a fixed information panel: a rounded box inside this layout holding a black title, a
 * black description and a red tip line, all with hard-coded text and margins. The three texts
 * stack through RelativeLayout rules, with the description placed below the title's id and the tip
 * below the description's id.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.hamimusic.R;

public class ByRBTInfoView extends RelativeLayout{

	private RelativeLayout mInfoBg;
	private TextView mInfoTitle;
	private TextView mContent;
	private TextView mTips;
	
	public ByRBTInfoView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Ids given to the title and the description so that the BELOW rules of the views under them
	 * can refer to them; the tip needs no id because nothing is placed under it.
	 */
	private static final int TITLEID = 10001; 
	private static final int CONTENTID = 10002; 
	private void init() {
		//=====建立mInfoBg裡項目的LayoutParams=====
		LayoutParams mBgParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mTitleParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mContentParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams mTipsParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		mInfoTitle = new TextView(getContext());
		mContent = new TextView(getContext());
		mTips = new TextView(getContext());
		mInfoBg = new RelativeLayout(getContext());
		
		mInfoTitle.setId(TITLEID);
		mContent.setId(CONTENTID);
		
		setBackgroundResource(R.drawable.bg);
		
		//=======排版======
		//排整個爛
		mBgParam.leftMargin = 10;
		mBgParam.rightMargin = 10;
		mBgParam.topMargin = 10;
		mInfoBg.setLayoutParams(mBgParam);
		mInfoBg.setBackgroundResource(R.drawable.rounded_bg);
		mInfoBg.setGravity(Gravity.CENTER_VERTICAL);
		
		//排標題
		mTitleParam.topMargin = 20;
		// -1 is RelativeLayout.TRUE, centring the title horizontally in the box.
		mTitleParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mInfoTitle.setText("來電答鈴服務說明");
		mInfoTitle.setTextSize(20);
		mInfoTitle.setTextColor(Color.BLACK);
		mInfoTitle.setLayoutParams(mTitleParam);
		
		//排內容
		mContentParam.topMargin = 20;
		mContentParam.leftMargin = 20;
		mContentParam.rightMargin = 20;
		mContentParam.addRule(RelativeLayout.BELOW, TITLEID);
		mContent.setText("提供範例公司客戶可以利用各種流行音樂取代傳統「嘟嘟嘟」的答鈴聲，增加發話端再等候通話期間的樂趣及驚喜。");
		mContent.setTextSize(16);
		mContent.setTextColor(Color.BLACK);
		mContent.setLayoutParams(mContentParam);
		
		//排徑告
		mTipsParam.topMargin = 30;
		mTipsParam.bottomMargin = 20;
		// The tip is centred and placed under the description, with a margin of 30 above it and 20
		// below it.
		mTipsParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mTipsParam.addRule(RelativeLayout.BELOW, CONTENTID);
		mTips.setText("可設定5首來電答鈴基本音喔！");
		mTips.setGravity(20);
		mTips.setTextSize(16);
		mTips.setTextColor(Color.RED);
		mTips.setLayoutParams(mTipsParam);
		
		// The box is attached to this view and then filled; the rules are resolved when the layout
		// is measured, so this order does not change placement.
		addView(mInfoBg);
		mInfoBg.addView(mInfoTitle);
		mInfoBg.addView(mContent);
		mInfoBg.addView(mTips);
		
	}
}
