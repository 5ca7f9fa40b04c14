/*
 * Runs the ringback-tone settings screen, which shows one of six pages in a ViewFlipper chosen by
 * three radio tabs and by local broadcasts. onCreate builds ByRBTSettingView, whose init wires the
 * tab listeners, loads the new and my tone counts from shared preferences, registers RentReceiver
 * and adds the pages in the order the page index constants expect. The tab listener and
 * RentReceiver share mEdit and the two counts to choose between the empty page and a list page.
 * Leaving by back key or the BACK global event finishes the activity, and onDestroy unregisters
 * the receiver and callback and posts EXIT_RBTSETTING.
 */
package com.weldevan.hamimusic.activity.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.ByEditRBTView;
import com.weldevan.hamimusic.view.ByMyRBTView;
import com.weldevan.hamimusic.view.ByNewRBTView;
import com.weldevan.hamimusic.view.ByNoNewRBTView;
import com.weldevan.hamimusic.view.ByRBTInfoView;
import com.weldevan.hamimusic.view.ByRentRBTView;

public class RBTSetting extends TemplateActivity{

	/**
	 * Dialog ids handled by onCreateDialog; any other id falls through to the superclass.
	 */
	public static final int ADDDIALOG = 1;
	public static final int REMOVEDIALOG = 0;
	public static final int RENTDIALOG = 2;
	/**
	 * The preferences file is named after QueryRBTEvent's simple class name, and both counts below
	 * are read from it.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	public static final String RBTPAGE = "RBTPAGE";
	public static final String MYRBTFRAME = "MYRBT";
	public static final String EDITRBTFRAME = "EDITRBT";
	/**
	 * Page indexes are ViewFlipper child positions, so they only hold while init adds the six
	 * views in exactly this order.
	 */
	private static final int NORBTPAGE = 0;
	private static final int NEWRBTPAGE = 1;
	private static final int MYRBTPAGE = 2;
	private static final int INFOPAGE = 3;
	private static final int RENTPAGE = 4;
	private static final int EDITPAGE = 5;
	public static final String RENTRBT = "RENTRBT";
	public static final String EDITLIST = "editlist";
	
	private ByRBTSettingView mByRBTSettingView;
	private ByNewRBTView mNewRBTView;
	private ByMyRBTView mMyRBTView;
	private ByRBTInfoView mInfoView;
	private ByRentRBTView mRentRBTView;
	private ByNoNewRBTView mNoNewRBTView;
	private ByEditRBTView mEditRBTView;
	/**
	 * Set only by the EDITRBTFRAME broadcast so the My tab shows the edit page instead of the
	 * list; choosing the New or Info tab clears it, but choosing My does not.
	 */
	private boolean mEdit = false;
	private RadioButton mNewRBT;
	private RadioButton mMyRBT;
	private RadioButton mInfo;
	private ViewFlipper mFlipper;
	private RelativeLayout mLayout;
	
	MediaController mMediaController = MediaController.getInstance();
	InstanceParameters mInstanceParameters = mMediaController.getInstanceParameters("rbt");
	private int mNewRBTCount;
	private int mMyRBTCount;
	/**
	 * Fills the parent; init adds the BELOW rule so the flipper sits under the tab menu.
	 */
	RelativeLayout.LayoutParams mFlipperParam = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.FILL_PARENT,
		RelativeLayout.LayoutParams.FILL_PARENT);
	
	RentReceiver mRentReceiver = new RentReceiver();
	IEventCallback backCallback = new backCallback();
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress = new ProgressDialog(this);
		switch(id) {
		case REMOVEDIALOG:
			progress.setMessage("刪除答鈴中，請稍待");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;	
			break;
		case ADDDIALOG:
			progress.setMessage("設定答鈴中，請稍待");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;	
			break;
		case RENTDIALOG:
			progress.setMessage("申租答鈴服務中，請稍待");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;	
			break;
		default:
			dialog = super.onCreateDialog(id);
		     break;

		}
		return dialog;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP && mMiniPlayer.isOpen()) {
			mMiniPlayer.close();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			// Consume the back press; it is handled on release.
		} else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT));
			finish();
		}
		else 
		{	
			return super.dispatchKeyEvent(event);
		}
		return true;
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered in init through getContext(), which is this activity, so the
		// same context unregisters it here.
		unregisterReceiver(mRentReceiver);
		EventManager.getInstance().unregisterListener(backCallback);
		EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_RBTSETTING));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setView and disableMiniPlayer run before super.onCreate, so TemplateActivity's onCreate
		// sees this view and the disabled mini player.
		mByRBTSettingView = new ByRBTSettingView(this);
		setView(mByRBTSettingView);
		disableMiniPlayer();
		super.onCreate(savedInstanceState);
		setContentView(mByRBTSettingView);
		// Any result for the BACK event reaches backCallback.result, which finishes the activity.
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.BACK).getSignature(), backCallback);
	}

	public class ByRBTSettingView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
		public ByRBTSettingView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_rbt_setting, this, true);
			init();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch(buttonView.getId()) {
			case R.id.new_rbt_button:
				if(isChecked) {
					mEdit = false;
					if(mNewRBTCount == 0) {
						mFlipper.setDisplayedChild(NORBTPAGE);
					} else {
						mFlipper.setDisplayedChild(NEWRBTPAGE);
						mNewRBTView.refresh();
					} 
					EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT));
				}
				
				break;
			case R.id.my_rbt_button:
				if(isChecked) {
					if(mMyRBTCount == 0) {
						mFlipper.setDisplayedChild(NORBTPAGE);
					} else {
						if(mEdit) {
							mFlipper.setDisplayedChild(EDITPAGE);
						} else {
							mFlipper.setDisplayedChild(MYRBTPAGE);
							mMyRBTView.refresh();	
						}
					}
					EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT));
				}
				break;
			case R.id.info_rbt_button:
				if(isChecked) {
					mEdit = false;
					mFlipper.setDisplayedChild(INFOPAGE);
					EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT));
				}
				break;
			}
		}
		
		public void init() {
			mLayout = (RelativeLayout)findViewById(R.id.rbt_setting_layout);
			mNewRBT = (RadioButton) findViewById(R.id.new_rbt_button);
			mMyRBT = (RadioButton) findViewById(R.id.my_rbt_button);
			mInfo = (RadioButton) findViewById(R.id.info_rbt_button);
			mNewRBT.setOnCheckedChangeListener(this);
			mMyRBT.setOnCheckedChangeListener(this);
			mInfo.setOnCheckedChangeListener(this);
			// Counts default to 0 when the keys are absent, so a first visit shows the empty page
			// for the New tab.
			mNewRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE)
			.getInt(PREF_RBT_NEWRBTCOUNT, 0);
			mMyRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE)
			.getInt(PREF_RBT_MYRBTCOUNT, 0);
			mNewRBT.setChecked(true);
			IntentFilter RBTFilter = new IntentFilter();
			RBTFilter.addAction(RENTRBT);
			RBTFilter.addAction(RBTPAGE);
			RBTFilter.addAction(MYRBTFRAME);
			RBTFilter.addAction(EDITRBTFRAME);
			// Only the four actions added above reach RentReceiver.
			getContext().registerReceiver(mRentReceiver, RBTFilter);
			mFlipper = new ViewFlipper(getContext());
	    	mFlipperParam.addRule(RelativeLayout.BELOW,R.id.rbt_menu);
	    	mFlipper.setLayoutParams(mFlipperParam);
			mLayout.addView(mFlipper);
			mInfoView = new ByRBTInfoView(getContext());
			mNoNewRBTView = new ByNoNewRBTView(getContext());
			mNewRBTView = new ByNewRBTView(getContext());
			mRentRBTView = new ByRentRBTView(getContext());
			mMyRBTView = new ByMyRBTView(getContext());
			mEditRBTView = new ByEditRBTView(getContext());
			mFlipper.addView(mNoNewRBTView);
			mFlipper.addView(mNewRBTView);
			mFlipper.addView(mMyRBTView);
			mFlipper.addView(mInfoView);
			mFlipper.addView(mRentRBTView);
			mFlipper.addView(mEditRBTView);
			// Chooses the starting page for the New tab from the count just loaded.
			if (mNewRBTCount == 0){
				mFlipper.setDisplayedChild(NORBTPAGE);
			}else {
				mFlipper.setDisplayedChild(NEWRBTPAGE);
			}
		}
	}
	class RentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mNewRBTCount = getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE)
							.getInt(PREF_RBT_NEWRBTCOUNT, 0);
			mMyRBTCount = getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE)
							.getInt(PREF_RBT_MYRBTCOUNT, 0);
			if (intent.getAction().equals(RENTRBT)) {
				mFlipper.setDisplayedChild(RENTPAGE);
			} else if (intent.getAction().equals(
					RBTPAGE)) {
				// Picks the page for whichever tab is checked; with the Info tab checked the
				// displayed page is left unchanged.
				if(mNewRBT.isChecked()) {
					if(mNewRBTCount == 0) {
						mFlipper.setDisplayedChild(NORBTPAGE);
					} else {
						mFlipper.setDisplayedChild(NEWRBTPAGE);
					}
				} else if (mMyRBT.isChecked()){
					if(mMyRBTCount == 0) {
						mFlipper.setDisplayedChild(NORBTPAGE);
					} else {
						mFlipper.setDisplayedChild(MYRBTPAGE);
					}
				}
			} else if (intent.getAction().equals(
					MYRBTFRAME)) {
				// The page is switched before checking the tab; if My was not already checked, the
				// listener then runs and may instead show the empty or edit page based on
				// mMyRBTCount and mEdit.
				mFlipper.setDisplayedChild(MYRBTPAGE);
				mMyRBT.setChecked(true);
				mMyRBTView.refresh();
				mNewRBTView.refresh();
			} else if (intent.getAction().equals(EDITRBTFRAME)){
				// mEdit must be set before setChecked, because the listener it triggers reads
				// mEdit to show the edit page. If My is already checked, the listener does not
				// fire and the page stays as is.
				mEditRBTView.init();
				mEdit = true;
				mMyRBT.setChecked(true);
			}
		}
	}
	class backCallback implements IEventCallback {

		@Override
		public void progress(Event event, int progress, String tmpPath) {
		}

		@Override
		public void result(Event event, Object result) {
			finish();
			
		}
		
	}
}
