/*
 * Shows the followed-singer status screen, where a ViewFlipper switches between the status view
 * (child 0) and the no-follows view (child 1), and shows or hides progress notices. The flipper
 * follows the local user's follow count at creation and then every list that the singer-status
 * data listener delivers, all routed through the changeFollowFlipper handler. Two preference files
 * act as signals: a key that equals its file's name raises a notice, and removing that key
 * dismisses it, both through the notice handler. When the static browser flag is set on resume,
 * the user's profile is queried again, and history and singer-status queries are then started for
 * that user.
 */
package com.weldevan.hamimusic.activity.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QuerySingerStatusEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.ByNoFollowsView;
import com.weldevan.hamimusic.view.BySingerStatusView;
import com.weldevan.hamimusic.view.NotifyView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: 追蹤對象狀態
 * <ul>
 *      負責切換 BySingerStatusView 和 ByNoFollowsView 的顯示
 * </ul>
 * 
 */
public class BySingerStatus extends ChangeViewTemplateActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/** 消除 notify 事件訊號 */
	private static final int DISMISS_NOTIFY_SINGERSTATUSEVENT = 1;
	/** 顯示 notify 事件訊號 */
	private static final int ISSUE_NOTIFY_SINGERSTATUSEVENT = 0;
	/** 消除 notify 事件訊號 */
	private static final int DISMISS_NOTIFY_SINGERSTATUSEVENTFROMDB = 3;
	/** 顯示 notify 事件訊號 */
	private static final int ISSUE_NOTIFY_SINGERSTATUSEVENTFROMDB = 2;
	/** 追蹤對象狀態 view */
	private BySingerStatusView mSingerStatusView;
	/** 無追蹤對象 view */
	private ByNoFollowsView mNoFollowView;
	/** SHOWDIALOG 事件的 listener */
	private IEventCallback mShowDialogCallback;
	/** 初始化旗標 */
	private boolean mInitialFlag = false;
	/** singerStatus callback */
	SingerStatusCallback mSingerStatusCallback = new SingerStatusCallback();
	/** layout */
	private RelativeLayout mLayout;
	/** 瀏覽器流程旗標 */
	public static boolean mBrowserFlag = false;
	/** flipper view */
	private ViewFlipper mFlipper;
	
	/**
	 * @see ChangeViewTemplateActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before onCreate registers the singer-status listener below, so that the first
		// onResume does not register it a second time.
		mInitialFlag = true;
		mSingerStatusView = new BySingerStatusView(this);
		mNoFollowView = new ByNoFollowsView(this);
		mLayout = new RelativeLayout(this);
		mFlipper = new ViewFlipper(this);
		// The views are built and handed to setView before super.onCreate runs, and that order is
		// kept here.
		setView(mLayout);
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
		// The order of addView fixes the child indexes: the status view is child 0 and the
		// no-follows view is child 1. changeFollowFlipper relies on these indexes.
		mFlipper.addView(mSingerStatusView);
		mFlipper.addView(mNoFollowView);
		mLayout.addView(mFlipper);
		
		//註冊 listener
		getSharedPreferences(QuerySingerStatusEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(
				this);
		// The key watched in this file has the same name as the file, and
		// onSharedPreferenceChanged uses that to tell the two files apart.
		getSharedPreferences("initSingerStatusFromDB",
				Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		//本機使用者的追蹤數為0時, 顯示無追蹤對象 view
		DataManager.getInstance().getUser(HamiMusic.getAccount(this), new IDataGetCallback(){
			@Override
			public void getData(Object obj) {
				// A null user falls through to message 1, so the status view stays visible.
				UserDBean tmpUser = (UserDBean)obj;
				if(tmpUser!=null){
					// The follow count is compared as the string "0". For example, "0" sends
					// message 0, which shows child 1 (no follows), while "3" sends message 1,
					// which shows child 0 (status).
					if(tmpUser.countFollow.equals("0")){
						changeFollowFlipper.sendEmptyMessage(0);
					} else {
						changeFollowFlipper.sendEmptyMessage(1);
					}
				} else{
					changeFollowFlipper.sendEmptyMessage(1);
				}
			}
		});
		// Removed in onPause and registered again in onResume once mInitialFlag is false.
		DataManager.getInstance()
				.registerSingerStatusListener(mSingerStatusCallback);
		//SHOWDIALOG 事件回傳時, 消除 notify
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG)
						.getSignature(), mShowDialogCallback = new IEventCallback() {
					@Override
					public void result(Event event, Object result) {
						// A dialog result dismisses only the update notice, and the initialization
						// notice is left alone.
						handler.sendEmptyMessage(DISMISS_NOTIFY_SINGERSTATUSEVENT);
					}
					@Override
					public void progress(Event event, int progress, String path) {

					}
				});
	}
	/**
	 * @see Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DataManager.getInstance().unregisterSingerStatusListener(mSingerStatusCallback);
		// Cleared so that every later onResume registers the listener again after onPause removed
		// it.
		mInitialFlag = false;
	}
	/**
	 * @see Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		getSharedPreferences(QuerySingerStatusEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		getSharedPreferences("initSingerStatusFromDB",
				Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		EventManager.getInstance().unregisterListener(mShowDialogCallback);
		super.onDestroy();
	}
	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 註冊 data change listener
		if (!mInitialFlag) {
			// Skipped only on the first resume after onCreate, which has already registered the
			// same callback.
			DataManager.getInstance().registerSingerStatusListener(mSingerStatusCallback);
		}
		// Only raises notices whose key is still present, and nothing is dismissed here, so an
		// absent key leaves the current notice as it is.
		if (getSharedPreferences(QuerySingerStatusEvent.class.getSimpleName(),
				Context.MODE_PRIVATE).contains(
				QuerySingerStatusEvent.class.getSimpleName()))
			handler.sendEmptyMessage(ISSUE_NOTIFY_SINGERSTATUSEVENT);
		if (getSharedPreferences("initSingerStatusFromDB",
				Context.MODE_PRIVATE).contains(
				"initSingerStatusFromDB"))
			handler .sendEmptyMessage(ISSUE_NOTIFY_SINGERSTATUSEVENTFROMDB);	
		//當使用瀏覽器流程為實時更新, 在認證完帳號後, 更新追蹤資訊
		if(mBrowserFlag) {
			String tmpAccount = HamiMusic.getAccount(BySingerStatus.this);
			// A null account or the "trial" account skips the whole refresh.
			if (tmpAccount!=null && !tmpAccount.equals("trial")) {
				QueryMeEvent tmp = QueryMeEvent.getInstance();
				tmp.addCallback(new IEventCallback(){
					@Override
					public void progress(Event event, int progress, String tmpPath) {}
					@Override
					public void result(Event event, Object result) {
						// Only result code 0 is handled, and every other code is silently ignored.
						if (((ConnectionBean)result).getResultCode() == 0) {
							//取得使用者資料後更新狀態訊息
							try {
								JSONObject mainObject = new JSONObject(((ConnectionBean)result).getBody());
								getUserFromJSONString(mainObject, new IDataGetCallback(){
									@Override
									public void getData(Object obj) {
										final UserDBean tmpUser = (UserDBean)obj;
										DataManager.getInstance().getUserStatusLastModifyAsync(new IDataGetCallback(){
											@Override
											public void getData(Object obj) {
												String tmpLastModify = (String)obj;
												// The signature is the class name followed by the
												// account, for example QueryHistoryEvent plus the
												// account string, so each account gets its own
												// signature.
												QueryHistoryEvent tmp = QueryHistoryEvent.getInstance("", "", tmpUser.ACCOUNT, "1", tmpLastModify);
												tmp.setSignature(QueryHistoryEvent.class.getSimpleName()+tmpUser.ACCOUNT);
												EventManager.getInstance().execute(tmp);
											}
										});
										//更新追蹤狀態
										DataManager.getInstance().getSingerStatusLastModifyAsync("0",new IDataGetCallback(){
											@Override
											public void getData(Object obj) {
												String tmpLastModify = (String)obj;
												// The cached singer status is emptied before the new
												// query runs, so the data the query returns does not
												// mix with the old entries.
												DataManager.getInstance().clearSingerStatus();
												QuerySingerStatusEvent tmp = QuerySingerStatusEvent.getInstance(tmpUser.followSingerID, tmpLastModify);
												// The signature is the class name followed by the
												// user's followSingerID.
												tmp.setSignature(QuerySingerStatusEvent.class.getSimpleName()+tmpUser.followSingerID);
												EventManager.getInstance().execute(tmp);
											}
										});
										// Cleared as soon as both asynchronous requests have been
										// started, not when they finish.
										mBrowserFlag = false;
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				EventManager.getInstance().execute(tmp);
			}
		}
	}
	/**
	 * 取得 json 物件內的USERS物件, 並交給 callback
	 * @param mainObject json 物件
	 * @param obj callback interface
	 */
	public void getUserFromJSONString(JSONObject mainObject, IDataGetCallback obj) {
		// The callback is never called if USERS is absent or null, or if parsing or the database
		// raises an exception, because those exceptions are only printed. Only the first element
		// of the USERS array is read.
		if (!mainObject.isNull("USERS")) {
			try {				
				JSONObject userJB = mainObject.getJSONArray("USERS").getJSONObject(0);
				UserDBean user = null;
				try {
					user = new UserDBean(this);
					// The account is filled in from the local account before the JSON fields are
					// applied with setUser.
					user.ACCOUNT = HamiMusic.getAccount(this); 
					user.setUser(userJB);
					if (obj != null)
						obj.getData(user);
				} catch (UnsupportedTypeException e) {
					e.printStackTrace();
				} catch (DatabaseUnavailableException e) {
					e.printStackTrace();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * @see OnSharedPreferenceChangeListener#onSharedPreferenceChanged(SharedPreferences, String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The result is compared with the singer-status preference file. Any other file reaching
		// this listener, which is the initSingerStatusFromDB file, takes the else branches. For
		// example, removing the key from the singer-status file sends
		// DISMISS_NOTIFY_SINGERSTATUSEVENT.
		if (sharedPreferences.equals(getSharedPreferences(
				QuerySingerStatusEvent.class.getSimpleName(),
				Context.MODE_PRIVATE))) {
			if (sharedPreferences.contains(QuerySingerStatusEvent.class
					.getSimpleName()))
				handler.sendEmptyMessage(ISSUE_NOTIFY_SINGERSTATUSEVENT);
			else
				handler.sendEmptyMessage(DISMISS_NOTIFY_SINGERSTATUSEVENT);
		} else if (sharedPreferences
				.contains("initSingerStatusFromDB"))
			handler.sendEmptyMessage(ISSUE_NOTIFY_SINGERSTATUSEVENTFROMDB);
		else
			handler.sendEmptyMessage(DISMISS_NOTIFY_SINGERSTATUSEVENTFROMDB);
	}
	/**
	 * <p> 負責切換 BySingerStatusView 和 ByNoFollowsView 的顯示 <p>
	 */
	Handler changeFollowFlipper = new Handler(){
		/**
		 * @see Handler#handleMessage(Message)
		 */
		@Override
		public void handleMessage(Message message) {
			// The mapping is inverted: what 0 shows child 1 (no follows), and what 1 shows child 0
			// (status). Any other value is ignored.
			switch (message.what) {
			case 0:
				mFlipper.setDisplayedChild(1);
				break;
			case 1:
				mFlipper.setDisplayedChild(0);
				break;
			}
		}
	};
	/**
	 * 追蹤狀態資料為空時顯示無追蹤對象 view, 否則顯示追蹤對象狀態 view
	 */
	class SingerStatusCallback implements IDataCallback {
		/**
		 * @see IDataCallback#onChanged(List)
		 */
		@Override
		public void onChanged(List<?> list) {
			// An empty list shows the no-follows view, and any other list shows the status view.
			// onComplete applies the same rule.
			if(list.size() == 0)
				changeFollowFlipper.sendEmptyMessage(0);
			else 
				changeFollowFlipper.sendEmptyMessage(1);
		}
		/**
		 * @see IDataCallback#onComplete(List)
		 */
		@Override
		public void onComplete(List<?> list) {
			if(list.size() == 0)
				changeFollowFlipper.sendEmptyMessage(0);
			else 
				changeFollowFlipper.sendEmptyMessage(1);
		}
	}
	/**
	 * handler to display descriptions;
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Any exception from NotifyView is printed and dropped, so a failed notice never stops
			// the activity.
			try {
				NotifyView notifyView = NotifyView
						.getInstance(BySingerStatus.this);
				switch (message.what) {
				case DISMISS_NOTIFY_SINGERSTATUSEVENT:
					notifyView.dismiss("資料更新中");
					
					break;
				case ISSUE_NOTIFY_SINGERSTATUSEVENT:
					notifyView.issue("資料更新中");
					break;
				case DISMISS_NOTIFY_SINGERSTATUSEVENTFROMDB:
					notifyView.dismiss("資料初始化中");
					break;
				case ISSUE_NOTIFY_SINGERSTATUSEVENTFROMDB:
					notifyView.issue("資料初始化中");
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
