/*
 * Runs the app's main screen: it builds a five-tab host, shows a splash overlay or a playback
 * notification at launch, and then signs the user in through a chain of events run by
 * EventManager. onCreate starts a background cleanup of the temp folder, picks the splash or
 * notification path, builds the tabs and registers the callbacks for global events. The splash
 * thread waits, sets the account and hands off through Handlers to the first-run guide or straight
 * to login, and the guide then calls login too. login first reads any pending browser redirect
 * into mBrowserReturnCallback, then runs the auth sub-events and a user query whose result starts
 * the history and singer-status queries. Event callbacks pass their work to Handlers made on the
 * activity's thread, and share state with it through haokangList, isEventShow, isActivityShow and
 * mNotificationManager.
 */
package com.weldevan.hamimusic.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.widget.tab.Tab;
import com.weldevan.component.widget.tab.TabHost;
import com.weldevan.component.widget.tab.TabHostProvider;
import com.weldevan.component.widget.tab.TabViewConfig;
import com.weldevan.component.widget.tab.iface.OnTabChangedListener;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.NotificationReturn;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.radio.Radio;
import com.weldevan.hamimusic.activity.radio.RadioTmp;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.activity.template.TemplateActivityGroup;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.HaokangEventBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GetCurrentCaseEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.QuerySingerStatusEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTab extends TemplateActivityGroup {

	/**
	 * Action string put on the Intent that opens Radio when the user confirms the event-list
	 * dialog.
	 */
	public static String HAOKANG = "HAOKANG";
	/**
	 * Filled by checkBrowserReturn each time login runs, from what BrowserReturn has saved.
	 */
	String browserReturnParam;
	String browserReturnTarget;
	/**
	 * The splash overlay and the WindowManager it is added to; showSplash adds the layout and its
	 * timer thread removes it through the same manager.
	 */
	ImageView mSplash;
	RelativeLayout mSplashLayout;
	WindowManager mWindowManager;
	/**
	 * Set when an event list arrives while the activity is paused; onResume then shows the dialog
	 * and eventHandler clears the flag.
	 */
	private boolean isEventShow = false;
	/**
	 * True between onResume and onPause; CurrentCaseCallback reads it to either show the event
	 * dialog at once or defer it.
	 */
	private boolean isActivityShow = false;
	String eventTitle = "";
	String eventContent = "";
	/**
	 * Refilled by CurrentCaseCallback and handed to the adapter by eventHandler, so a refill while
	 * the dialog is open changes what the adapter holds.
	 */
	List<HaokangEventBean> haokangList = new ArrayList<HaokangEventBean>();
	/**
	 * Dialog id shared by onCreateDialog, dialogHandler and dismissDialog; it must match in all
	 * three places.
	 */
	private static final int PROGRESSDIALOG = 0;
	/**
	 * Chosen by checkBrowserReturn and attached in login to the one auth sub-event whose type
	 * matches it; null when there is no redirect.
	 */
	IEventCallback mBrowserReturnCallback = null; 
	
	/**
	 * The restart flag is written to the Radio preferences on every restart. An account left by
	 * BrowserReturn is applied, then cleared so it is used only once, before login runs again with
	 * it.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		getSharedPreferences(Radio.RADIO_MISC_PREF, MODE_PRIVATE).edit().putBoolean(Radio.RADIO_MISC_PREF_RESTART, true).commit();
		if(BrowserReturn.getReturnAccount(this).length() > 0){
			HamiMusic.setAccount(this, BrowserReturn.getReturnAccount(this),true,null);
        	BrowserReturn.clearAccount(this);
        	login();
		}
		
	}

	/**
	 * Only PROGRESSDIALOG gets the indeterminate, cancelable progress dialog; any other id is
	 * passed to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {  
        Dialog result;  
        ProgressDialog dialog = new ProgressDialog(this);  
   
        switch (id) {  
            case PROGRESSDIALOG:  
                dialog.setMessage("資料載入中，請稍待");  
                dialog.setIndeterminate(true);  
                dialog.setCancelable(true);  
                result = dialog;  
                break;  
   
            default:  
                result = super.onCreateDialog(id);  
            break;  
        }  
        return result;  
    } 
	
	/**
	 * Notifications are cancelled only if showNotification has run at least once, since only it
	 * sets mNotificationManager; the LAST_ACTIVITY preferences are wiped on every destroy.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mNotificationManager != null){
			mNotificationManager.cancelAll();
		}
		getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE).edit().clear().commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActivityShow = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityShow = true;
		// An event list that came in while paused is shown now, through the same Handler that
		// shows it directly.
		if(isEventShow){
			eventHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Returns the stored flag, which is true until something has written it. With isConsumed true
	 * it writes false after reading, so the caller still gets the old value: on a fresh install
	 * login's isFirstTime(true) returns true and every later call returns false. showSplash passes
	 * false to check without using it up.
	 */
	private boolean isFirstTime(boolean isConsumed){
		boolean isFirstTime = getSharedPreferences(PREF_MISC, MODE_PRIVATE).getBoolean(PREF_MISC_FIRSTTIME, true);
		if(isConsumed){
			getSharedPreferences(PREF_MISC, MODE_PRIVATE).edit().putBoolean(PREF_MISC_FIRSTTIME, false).commit();
		}
		return isFirstTime;
	}

	private TabHost tabHost;
	private static final String PREF_MISC_FIRSTTIME = "first_time";
	private static final String PREF_MISC = "misc";
	private final String PREF_MISC_LASTPAGE = "lastpage";

	private void setLastPage(int last){
		getSharedPreferences(PREF_MISC, MODE_PRIVATE).edit().putInt(PREF_MISC_LASTPAGE, last).commit();
	}
	
	/**
	 * Defaults to 2, the library tab in MyTabHostProvider's order (store 0, radio 1, library 2,
	 * playlist 3, sns 4).
	 */
	private int getLastPage(){
		return getSharedPreferences(PREF_MISC, MODE_PRIVATE).getInt(PREF_MISC_LASTPAGE, 2);
	}
	
	/**
	 * Static, so it keeps its value across new MainTab instances for as long as the process lives.
	 */
	private static boolean isTmpCleaned = false;
	
	/**
	 * Depth first: a subdirectory's contents are removed before the subdirectory itself. listFiles
	 * returns null for a path that is not a readable directory, and that ends the recursion there.
	 */
	private static void deleteContents(File dir){
		File[] files = dir.listFiles();
		if(files == null) return;
		for(File f : files){
			if(f.isDirectory()) deleteContents(f);
			f.delete();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// File.delete removes a directory only when it is empty, so the files left by earlier
		// processes are deleted first, once per process: a later MainTab of the same process
		// leaves the files of running downloads alone. The boolean results are not checked.
		final boolean isFirstStart = !isTmpCleaned;
		isTmpCleaned = true;
		new Thread(new Runnable(){
			public void run() {
				try {
					File tmpDir = new File(HamiMusic.getTmpPath());
					if(isFirstStart){
						deleteContents(tmpDir);
					}
					tmpDir.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// A launch that carries ExternalReturn song extras skips the splash. It shows the playback
		// notification for that song, and the message is handled after onCreate returns on the
		// main looper. If the SongDBean cannot be built, no notification is posted.
		if(getIntent().getStringExtra(ExternalReturn.SONG_NAME) != null){
			try {
				SongDBean song = new SongDBean(this);
				song.ALBUM_NAME = getIntent().getStringExtra(ExternalReturn.SONG_ALBUM);
				song.SONG_NAME = getIntent().getStringExtra(ExternalReturn.SONG_NAME);
				song.SINGER_NAME = getIntent().getStringExtra(ExternalReturn.SONG_SINGER);
				Message msg = new Message();
				msg.obj = song;
				showNotification.sendMessage(msg);
			} catch (UnsupportedTypeException e) {
				e.printStackTrace();
			} catch (DatabaseUnavailableException e) {
				e.printStackTrace();
			}
			// After a one-second pause the current account is set again with the flag false,
			// unlike the splash path, which passes true.
			new Thread(){
				@Override
				public void run() {
					super.run();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					HamiMusic.setAccount(MainTab.this,HamiMusic.getAccount(MainTab.this),false,null);
				}
			}.start();
		}else{
			showSplash();
		}
		// The category argument is ignored by MyTabHostProvider.getTabHost; the host also restores
		// the last saved tab as it is built.
		tabHost = new MyTabHostProvider(this).getTabHost("");
		setContentView(tabHost.getView());

        // Routing of global events: BACK goes to the library tab, SHOWDIALOG and DISMISSDIALOG
        // drive the progress dialog, both PLAYING types post the notification, the STOPPED types
        // and EXIT cancel it, and the current-case event feeds the event list.
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK).getSignature(), backCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG).getSignature(), showDialogCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.DISMISSDIALOG).getSignature(), dismissDialogCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PLAYING).getSignature(), mShowNotificationCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIO_PLAYING).getSignature(), mShowNotificationCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED).getSignature(), mDismissNotificationCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIO_STOPPED).getSignature(), mDismissNotificationCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.TRIAL_STOPPED).getSignature(), mDismissNotificationCallback);
        EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT).getSignature(), mExitCallback);
        EventManager.getInstance().registerListener(GetCurrentCaseEvent.getInstance().getSignature(),mCurrentCaseCallback);
	}
	
	/**
	 * The cookie decides the path. With a cookie, the auth sub-events and the user query run and
	 * the first-run flag is used up. Without one, the cookie is reset and an AuthEvent runs only
	 * on the first run, warning if there is no network.
	 */
	void login(){
		// Must come before the sub-events run, so the redirect callback is known when they are
		// executed.
		checkBrowserReturn();
		String cookie = EventManager.getInstance().getCookie();
		if(cookie != null && !cookie.equals("")){
			List<Event> events = AuthEvent.getInstance().getSubEvents();
			if(mBrowserReturnCallback != null){
				
			}
			// A redirect callback is attached only to its matching sub-event, for example a
			// "song/12,34" redirect to MySongEvent. Every sub-event is executed whether or not it
			// received a callback.
			for(int i = 0 ; i < events.size() ; i ++ ){
				if(mBrowserReturnCallback != null){
					if(events.get(i) instanceof MySongEvent && mBrowserReturnCallback instanceof BrowserReturnDownloadSongCallback){
						events.get(i).addCallback(mBrowserReturnCallback);
					}else if(events.get(i) instanceof MyAlbumEvent && mBrowserReturnCallback instanceof BrowserReturnDownloadAlbumCallback){
						events.get(i).addCallback(mBrowserReturnCallback);
					}else if(events.get(i) instanceof QueryRBTEvent && mBrowserReturnCallback instanceof BrowserReturnSetRBTCallback){
						events.get(i).addCallback(mBrowserReturnCallback);
					}
				}
				EventManager.getInstance().execute(events.get(i));
			}
			
			// On result code 0 the body is parsed into a user, and two async last-modify lookups
			// each start a query tagged with that value. A JSON error or any other code ends the
			// chain silently.
			QueryMeEvent query = QueryMeEvent.getInstance();
			query.addCallback(new IEventCallback(){
				
				@Override
				public void progress(Event event, int progress, String tmpPath) {}

				@Override
				public void result(Event event, Object result) {
					if(((ConnectionBean)result).getResultCode() == 0){
						try {
							JSONObject jsonObject = new JSONObject(((ConnectionBean)result).getBody());
							DataManager.getInstance().getUserFromJSONString(jsonObject, new IDataGetCallback(){
								@Override
								public void getData(Object obj) {
									final UserDBean user = (UserDBean)obj;
									DataManager.getInstance().getUserStatusLastModifyAsync(new IDataGetCallback(){

										@Override
										public void getData(Object obj) {
											String lastModify = (String)obj;
											// The user's own history query gets the "my" suffix,
											// so its signature differs from the general query
											// started just below.
											QueryHistoryEvent myStatus = QueryHistoryEvent.getInstance("", "", user.ACCOUNT, "1", lastModify);
											myStatus.setSignature(QueryHistoryEvent.class.getSimpleName() + "my");
											EventManager.getInstance().execute(myStatus);
											
											QueryHistoryEvent userStatus = QueryHistoryEvent.getInstance("album,song,singer", "", "", "1", lastModify);
											userStatus.setSignature(QueryHistoryEvent.class.getSimpleName());
											EventManager.getInstance().execute(userStatus);
										}
										
									});
									
									DataManager.getInstance().getSingerStatusLastModifyAsync(null,new IDataGetCallback(){

										@Override
										public void getData(Object obj) {
											String lastModify = (String)obj;
											
											// The signature includes followSingerID, so the query
											// differs per followed-singer value.
											QuerySingerStatusEvent singerStatus = QuerySingerStatusEvent.getInstance(user.followSingerID, lastModify);
											singerStatus.setSignature(QuerySingerStatusEvent.class.getSimpleName() + user.followSingerID);
											EventManager.getInstance().execute(singerStatus);
										}
										
									});
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			EventManager.getInstance().execute(query);
			// Uses up the first-run flag even on the logged-in path, so the guide is never offered
			// after a login.
			isFirstTime(true);
		}else{
			// Besides the -2 code, any result that is not a ConnectionBean is also treated as
			// having no network.
			EventManager.getInstance().setCookie(null);
			if(isFirstTime(true)){
				AuthEvent event = AuthEvent.getInstance();
				event.addCallback(new IEventCallback() {
					
					@Override
					public void result(Event event, Object result) {
						boolean hasNoNetwork = true;
						if(result instanceof ConnectionBean){
							ConnectionBean connectionBean = (ConnectionBean)result;
							// -2 means no network connection
							if(connectionBean.getResultCode() != -2){
								hasNoNetwork = false;
							}
						}
						if(hasNoNetwork){
							// Posted to mHandler, which was made on the activity's thread, so the
							// alert is built there; the positive button opens the wireless
							// settings.
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									new AlertDialog.Builder(MainTab.this).setTitle("注意")
									.setMessage("無法連線上網，請確認網路設定")
									.setPositiveButton("設定",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
										    }
										    })
											.setNegativeButton("取消",
											    new DialogInterface.OnClickListener() {
											        public void onClick(DialogInterface dialog,int whichButton) {
											        	
											        }
											    })
									.show();
								}
							});
						}
					}
					
					@Override
					public void progress(Event event, int progress, String tmpPath) {}
				});
				EventManager.getInstance().execute(event);
			}
			
		}
	}

	Handler dismissDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissDialog(PROGRESSDIALOG);
		}
	};
	
	Handler mHandler = new Handler();
	
	/**
	 * Back acts only on release. With the mini player open, release closes it. With it closed, a
	 * dialog offers to hide the app instead of finishing. Back presses are always consumed, so the
	 * tab host never sees them. Other keys go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)
				&& !mMiniPlayer.isOpen()) {
			new AlertDialog.Builder(this).setTitle("注意").setMessage("是否隱藏HamiMusic，並在背景播放歌曲?").setPositiveButton("確定", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                	// Starting the home screen as a new task puts this task in the background
                	// without finishing the activity.
                	Intent intent = new Intent(Intent.ACTION_MAIN);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			intent.addCategory(Intent.CATEGORY_HOME);
        			startActivity(intent);
                } 
}).setNegativeButton("取消", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                } 
}).show();
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)
				&& mMiniPlayer.isOpen()) {
			mMiniPlayer.close();
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& mMiniPlayer.isOpen()) {
			return true;
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return true;
		}else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			finish();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	/**
	 * The splash is added as its own window over the activity, so the tab host built right after
	 * it in onCreate stays hidden until the timer thread removes the overlay three seconds later.
	 */
	private void showSplash(){
		mSplashLayout = new RelativeLayout(this);
		mSplashLayout.setBackgroundColor(Color.BLACK);
		mSplash = new ImageView(this);
		mSplash.setImageResource(R.drawable.splash);
		mSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mSplashLayout.addView(mSplash, param);
		mSplash.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		// full-screen overlay window at the top of the screen
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = 48;
		mWindowParams.x = 0;
		mWindowParams.y = 0;
		mWindowParams.height = WindowManager.LayoutParams.FILL_PARENT;
		mWindowParams.width = WindowManager.LayoutParams.FILL_PARENT;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		mWindowParams.format = -3;
		mWindowParams.windowAnimations = 0;
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mSplashLayout, mWindowParams);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Any exception from removing the overlay or setting the account is ignored, and
				// the flow still goes on to the guide or login.
				try {
					mWindowManager.removeView(mSplashLayout);
					if(BrowserReturn.getReturnAccount(MainTab.this).length() > 0){
						HamiMusic.setAccount(MainTab.this, BrowserReturn.getReturnAccount(MainTab.this), true, null);
						BrowserReturn.clearAccount(MainTab.this);
					}else{
						HamiMusic.setAccount(MainTab.this, HamiMusic.getAccount(MainTab.this), true, null);
					}
				} catch (Exception e) {
				}
				// Peeks at the first-run flag without using it up, so login can still consume it;
				// the handlers move the next UI step onto the activity's thread.
				if(isFirstTime(false)){
					mShowGuideHandler.sendEmptyMessage(0);
				}else{
					mLoginHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Reads the redirect saved by BrowserReturn. The param has the form "kind/id,id,...". For
	 * example, "song/12,34" gives song ids ["12","34"], and "album/7,8" uses only "7". The album
	 * and Setting branches return early and leave the redirect target for the screen they open,
	 * which clears it. Every other path, including the song branch, clears it.
	 * mBrowserReturnCallback is reset here first, so it stays null when nothing matches.
	 */
	void checkBrowserReturn(){
		mBrowserReturnCallback = null;
		browserReturnTarget = BrowserReturn.getRedirectTarget(this);
		browserReturnParam = BrowserReturn.getRedirectParam(this);
		if(browserReturnTarget != null && browserReturnTarget.length() > 0){
			if(browserReturnTarget.equals(MainTab.class.getName())){
				String param = BrowserReturn.getRedirectParam(this);
				if(param != null && param.length() > 0){
					String[] params = param.split("/");
					if(params[0].equals("song") && params.length == 2){
						String[] songs = params[1].split(",");
						mBrowserReturnCallback = new BrowserReturnDownloadSongCallback(songs);
					}
				}
			}else if(browserReturnTarget.equals(AlbumDetail.class.getName())){
				String param = BrowserReturn.getRedirectParam(this);
				if(param != null && param.length() > 0){
					String[] params = param.split("/");
					// Only a well-formed album param returns early; an empty or malformed one,
					// such as "album" with no slash, falls through and clears the target with no
					// callback set.
					if(params[0].equals("album") && params.length == 2){
						String[] ids = params[1].split(",");
						mBrowserReturnCallback = new BrowserReturnDownloadAlbumCallback(ids[0]);
						return;
					}
				}
			}else if(browserReturnTarget.equals(Setting.class.getName())){
				mBrowserReturnCallback = new BrowserReturnSetRBTCallback();
				return;
			}
		}
		BrowserReturn.clearRedirectTarget(this);
	}
	
	/**
	 * Runs when MyAlbumEvent reports its result, whatever the result holds, and opens AlbumDetail
	 * with the saved id under "album_id"; a failing start is only logged.
	 */
	class BrowserReturnDownloadAlbumCallback implements IEventCallback{
		String mAlbumId;
		
		public BrowserReturnDownloadAlbumCallback(String albumId){
			mAlbumId = albumId;
		}

		@Override
		public void result(Event event, Object result) {
			if(mAlbumId != null){
				try {
					Intent intent = new Intent(MainTab.this, AlbumDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("album_id", mAlbumId);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {}
	}
	
	/**
	 * On the MySongEvent result, each saved id is looked up and downloaded; ids whose lookup gives
	 * null or something other than a SongDBean are skipped one by one.
	 */
	class BrowserReturnDownloadSongCallback implements IEventCallback{
		String[] mSongIds;
		
		public BrowserReturnDownloadSongCallback(String[] songIds){
			mSongIds = songIds;
		}

		@Override
		public void result(Event event, Object result) {
			if(mSongIds != null && mSongIds.length > 0){
				for(String songId : mSongIds){
					DataManager.getInstance().getSong(songId, new IDataGetCallback(){
						@Override
						public void getData(Object obj) {
							if(obj != null && obj instanceof SongDBean){
								((SongDBean)obj).download();
							}
						}
					});
				}
			}
		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {}
	}
	
	/**
	 * Opens Setting when QueryRBTEvent reports its result, whatever that result holds.
	 */
	class BrowserReturnSetRBTCallback implements IEventCallback{

		@Override
		public void result(Event event, Object result) {
			Intent intent = new Intent(MainTab.this, Setting.class);
			startActivity(intent);
		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {}
	}
	
	/**
	 * Builds a custom dialog that lists haokangList through GenHaokangListView. OK opens Radio
	 * with the HAOKANG action and closes the dialog; cancel only closes it.
	 */
	Handler eventHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GeneralAdapter mAdapter = new GeneralAdapter(MainTab.this,new GenHaokangListView());
			
			
			RelativeLayout alert = new RelativeLayout(MainTab.this);
			RelativeLayout alertbg = new RelativeLayout(MainTab.this);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.by_haokang_alert_view, alert, true);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(5, 5, 5, 5);
			
			alertbg.setBackgroundResource(R.drawable.rounded_bg);
			
			mAdapter.setData(haokangList);
			
			ListView haokangListView = (ListView)alert.findViewById(R.id.haokang_event_list);
			Button alert_ok = (Button)alert.findViewById(R.id.haokang_ok);
			Button alert_cancel = (Button)alert.findViewById(R.id.haokang_cancle);
			
			haokangListView.setAdapter(mAdapter);
			alertbg.addView(alert,param);
			
			final Dialog dialog = new Dialog(MainTab.this,R.style.CustomDialogTheme);//创建Dialog并设置样式主题
			dialog.setContentView(alertbg);
			dialog.show();
			alert_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainTab.this,Radio.class); 
					intent.setAction(HAOKANG); 
					MainTab.this.startActivity(intent); 
					dialog.dismiss();
				}
			});

			alert_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Cleared so onResume does not show the same list again.
			isEventShow = false;
	}
		
	};
	
	/**
	 * Shows the full-screen guide. Both ways of leaving it start login: the close button dismisses
	 * and sends the message itself, because dismiss does not fire the cancel listener, while the
	 * back key cancels and fires it. Each path therefore starts login once.
	 */
	Handler mShowGuideHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RelativeLayout rl = new RelativeLayout(MainTab.this);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.guide, rl, true);
			final ImageView close = (ImageView)rl.findViewById(R.id.guide_close);
			final Dialog dialog = new Dialog(MainTab.this,R.style.CustomDialogTheme);
			dialog.setContentView(rl,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface arg0) {
					mLoginHandler.sendEmptyMessage(0);
				}});
			dialog.show();
			close.setOnClickListener(new View.OnClickListener(){
                @Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mLoginHandler.sendEmptyMessage(0);
				}});
		}
	};
	
	/**
	 * Makes login run on the activity's thread when triggered from the splash thread or the guide.
	 */
	Handler mLoginHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			login();
		}
	};
	
	IEventCallback backCallback = new backCallback();
	IEventCallback showDialogCallback = new showDialogCallback();
	IEventCallback dismissDialogCallback = new dismissDialogCallback();
	
	/**
	 * what 0 shows the progress dialog and what 1 dismisses it; any other value is ignored.
	 */
	Handler dialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showDialog(PROGRESSDIALOG);
				break;
			case 1:
				dismissDialog(PROGRESSDIALOG);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A BACK event moves the tabs to index 2, the library tab.
	 */
	Handler backHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			tabHost.setTabIndex(2);
		}
	};
	
	class dismissDialogCallback implements IEventCallback{
		@Override
		public void progress(Event event, int progress, String tmpPath) {}
		
		@Override
		public void result(Event event, Object result) {
			dialogHandler.sendEmptyMessage(1);
		}
	}
	
	class showDialogCallback implements IEventCallback{
		@Override
		public void progress(Event event, int progress, String tmpPath) {}
		
		@Override
		public void result(Event event, Object result) {
			dialogHandler.sendEmptyMessage(0);
		}
	}
	
	class backCallback implements IEventCallback{
		@Override
		public void progress(Event event, int progress, String tmpPath) {}
		
		@Override
		public void result(Event event, Object result) {
			backHandler.sendEmptyMessage(0);
		}
	}
	
	ShowNotificationCallback mShowNotificationCallback = new ShowNotificationCallback();
	DismissNotificationCallback mDismissNotificationCallback = new DismissNotificationCallback();
	ExitCallback mExitCallback = new ExitCallback();
	CurrentCaseCallback mCurrentCaseCallback = new CurrentCaseCallback();
	/**
	 * A single notification id, so each new song replaces the previous notification instead of
	 * adding one.
	 */
	final int NOTIFICATION_RETURN = 0;
	NotificationManager mNotificationManager = null;
	/**
	 * One Notification object is reused and overwritten for every song.
	 */
	Notification mReturnNotification = new Notification();
	/**
	 * Keeps the NotificationManager in a field so dismissNotification and onDestroy can cancel
	 * later. The notification is ongoing, with when set to 0, and tapping it starts
	 * NotificationReturn.
	 */
	Handler showNotification = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MediaBaseDBean song = (MediaBaseDBean)msg.obj;
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);        
			Intent returnNotifyIntent = new Intent(MainTab.this, NotificationReturn.class);
	        PendingIntent returnNotifyPendingIntent = PendingIntent.getActivity(MainTab.this, 0, returnNotifyIntent, 0);
	        
	        // Besides backing the PendingIntent, the same intent is also sent once as a broadcast.
	        sendBroadcast(returnNotifyIntent);
	        
	        mReturnNotification.icon = R.drawable.icon_20x20a;
	        mReturnNotification.when = 0;
	        // The text reads singer, " - ", album: singer "A" and album "B" give "A - B" under the
	        // song name.
	        mReturnNotification.setLatestEventInfo(MainTab.this, song.getSongName(), song.getSingerName() + " - " + song.getAlbumName() , returnNotifyPendingIntent);
	        mReturnNotification.flags = Notification.FLAG_ONGOING_EVENT;
	        mNotificationManager.notify(NOTIFICATION_RETURN, mReturnNotification);
			
		}
	};
	
	/**
	 * Forwards only objects of the event that are MediaBaseDBean; the instanceof test already
	 * rejects null, and other results post nothing.
	 */
	class ShowNotificationCallback implements IEventCallback{

		@Override
		public void progress(Event event, int progress, String tmpPath) {}

		@Override
		public void result(Event event, Object result) {
			Message msg = new Message();
			if(event.getObject() instanceof MediaBaseDBean && event.getObject() != null){
				msg.obj = event.getObject();
				showNotification.sendMessage(msg);
			}
		}
	}
	
	class DismissNotificationCallback implements IEventCallback{

		@Override
		public void progress(Event event, int progress, String tmpPath) {}

		@Override
		public void result(Event event, Object result) {
			dismissNotification.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Reads the HAOKANGS array from a result with code 0 into haokangList, then shows the dialog
	 * or defers it with isEventShow. A missing or null HAOKANGS key leaves the old list as it was.
	 */
	class CurrentCaseCallback implements IEventCallback{

		@Override
		public void progress(Event event, int progress, String tmpPath) {}

		@Override
		public void result(Event event, Object result) {
			int resultCode = ((ConnectionBean) result).getResultCode();
			EventManager.getInstance();
			
			try {

				if (resultCode == 0) {
					JSONObject jsonObject = new JSONObject(
							((ConnectionBean) result).getBody());// 取得Body

					if (!jsonObject.isNull("HAOKANGS")) {
						JSONArray jsonArray;
						if (!haokangList.isEmpty()) {
							haokangList.clear();
						}
						jsonArray = jsonObject.getJSONArray("HAOKANGS");
						try {
							// If one element fails to parse, the loop stops with only the earlier
							// elements added, and the dialog is neither shown nor deferred.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								HaokangEventBean haokang = new HaokangEventBean();
								haokang.setEvent(obj.getJSONObject("HAOKANG"));
								haokangList.add(haokang);
							}
							if (isActivityShow) {
								eventHandler.sendEmptyMessage(0);
							} else {
								isEventShow = true;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	class ExitCallback implements IEventCallback{

		@Override
		public void progress(Event event, int progress, String tmpPath) {}

		@Override
		public void result(Event event, Object result) {
			dismissNotification.sendEmptyMessage(0);
		}
		
	}
	
	Handler dismissNotification = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mNotificationManager != null){
				mNotificationManager.cancelAll();
			}
		}
		
	};
	
	/**
	 * Row builder for the event list. The inflater is created on the first call and reused. A
	 * recycled row is reused only when its tag holds a ViewHolder.
	 */
	class GenHaokangListView extends GenView{
		private LayoutInflater inflater;

		@Override
		protected View genBody(Context context, View convertView, Object element, int position) {
			if(inflater == null){
				inflater = LayoutInflater.from(context);
			}
			ViewHolder holder;
			if(convertView != null && convertView.getTag() instanceof ViewHolder){
				holder = (ViewHolder)convertView.getTag();
			}else{
				convertView = inflater.inflate(R.layout.by_haokang_event_list_body, null);
				holder = new ViewHolder();
				holder.eventLayout = (RelativeLayout)convertView.findViewById(R.id.haokang_title_layout);
				holder.eventContent = (TextView)convertView.findViewById(R.id.haokang_event_content);
				holder.eventTitle = (TextView)convertView.findViewById(R.id.haokang_event_title);
				convertView.setTag(holder);
			}
			// the first row gets rounded top corners
			if(position == 0){
				holder.eventLayout.setBackgroundResource(R.drawable.round_up_gray);
			}else{
				holder.eventLayout.setBackgroundResource(R.drawable.round_gray);
			}
			if(element instanceof HaokangEventBean){
				HaokangEventBean haokang = (HaokangEventBean)element;
				holder.eventTitle.setText(haokang.title);
				// The content is rendered as HTML without image or tag handlers; the title is set
				// as plain text.
				holder.eventContent.setText(Html.fromHtml(haokang.content, null, null));
			}
			return convertView;
		}
		
		public class ViewHolder{
			TextView eventContent;
			RelativeLayout eventLayout;
			TextView eventTitle;
		}
	}
	
	/**
	 * Tabs are added in a fixed order, and their indexes are what getLastPage, backHandler and the
	 * change listener rely on.
	 */
	class MyTabHostProvider extends TabHostProvider {
		public MyTabHostProvider(ActivityGroup context) {
			super(context);
		}

		@Override
		public TabHost getTabHost(String category) {

			final TabHost tabHost = new TabHost(context,
					new TabViewConfig()
							.setBackgroundResourceId(R.drawable.full_bg)
							.setFitTabHost(true)
							.setOrientation(TabHost.Orientation.TOP));
			Tab tabStore = new Tab("store");
			tabStore.setIcon(R.drawable.menu1_01);
			tabStore.setIntent(new Intent(MainTab.this,Store.class));
			tabHost.addTab(tabStore);

			Tab tabRadio = new Tab("radio");
			tabRadio.setIcon(R.drawable.menu1_02);
			tabRadio.setIntent(new Intent(MainTab.this,RadioTmp.class));
			tabHost.addTab(tabRadio);

			Tab tabLibrary = new Tab("library");
			tabLibrary.setIcon(R.drawable.menu1_03);
			tabLibrary.setIntent(new Intent(MainTab.this,Library.class));
			tabHost.addTab(tabLibrary);

			Tab tabPlaylist = new Tab("playlist");
			tabPlaylist.setIcon(R.drawable.menu1_04);
			tabPlaylist.setIntent(new Intent(MainTab.this,Playlist.class));
			tabHost.addTab(tabPlaylist);

			Tab tabSns = new Tab("sns");
			tabSns.setIcon(R.drawable.menu1_05);
			tabSns.setIntent(new Intent(MainTab.this,Community.class));
			tabHost.addTab(tabSns);
			
			tabHost.setTabIndex(getLastPage());
			
			// Store (0) and radio (1) are refused: the host is set back to the old tab and that
			// tab is saved. For example, tapping store from library sets index 2 again and saves
			// 2. Every other change saves the new index, and a tap on the current tab does
			// nothing.
			tabHost.setOnTabChangedListener(new OnTabChangedListener() {			
				@Override
				public void onTabChanged(int oldTabIndex, int newTabIndex) {
					if(oldTabIndex == newTabIndex){
					}else{
						switch(newTabIndex){
						case 0:
							tabHost.setTabIndex(oldTabIndex);
							setLastPage(oldTabIndex);
							break;
						case 1:
							tabHost.setTabIndex(oldTabIndex);
							setLastPage(oldTabIndex);
							break;
						case 2:
							setLastPage(newTabIndex);
							break;
						case 3:
							setLastPage(newTabIndex);
							break;
						case 4:
							setLastPage(newTabIndex);
							break;
						default:
							setLastPage(newTabIndex);
							break;
						}
					}
				}
			});

			return tabHost;
		}
	}
	
	/**
	 * Shared progress texts for other screens: every FROMDB name carries one and the same text,
	 * and its refresh partner carries a second shared text.
	 */
	public static final String NOTIFY_QUERYMEEVENTFROMDB = "資料初始化中";
	public static final String NOTIFY_QUERYMEEVENT = "資料更新中";
	public static final String NOTIFY_MYSONGEVENTFROMDB = "資料初始化中";
	public static final String NOTIFY_MYSONGEVENT = "資料更新中";
	public static final String NOTIFY_MYALBUMEVENTFROMDB = "資料初始化中";
	public static final String NOTIFY_MYALBUMEVENT = "資料更新中";
	public static final String NOTIFY_SINGEREVENTFROMDB = "資料初始化中";
	public static final String NOTIFY_SINGER = "資料更新中";
	public static final String NOTIFY_DIGITALALBUMFROMDB = "資料初始化中";
	public static final String NOTIFY_DIGITALALBUM = "資料更新中";
	public static final String NOTIFY_SINGERSTATUSFROMDB = "資料初始化中";
	public static final String NOTIFY_SINGERSTATUS = "資料更新中";
	public static final String NOTIFY_USERSHAREFROMDB = "資料初始化中";
	public static final String NOTIFY_USERSHARE = "資料更新中";
	public static final String NOTIFY_MYSTATUSFROMDB = "資料初始化中";
	public static final String NOTIFY_MYSTATUS = "資料更新中";
	
	public static final String NOTIFY_INITIALFROMDB = "資料初始化中";
	public static final String NOTIFY_DATAREFRESH = "資料更新中";
	public static final String NOTIFY_SINGERDETAIL = "歌手資訊載入中，請稍候";
	public static final String NOTIFY_ALBUMDETAIL = "專輯資訊載入中，請稍候";
	
	public static final String NOTIFY_FOLLOWSINGER = "正在追隨歌手";
	public static final String NOTIFY_UNFOLLOWSINGER = "正在取消追隨歌手";
	public static final String NOTIFY_RENTRBT = "正在申租來電答鈴服務";
	public static final String NOTIFY_SETTINGRBT = "正在設定來電答鈴";
	public static final String NOTIFY_REMOVERBT = "正在刪除來電答鈴";
	public static final String NOTIFY_DOWNLOADSONG = "歌曲載入中，請稍候";
	public static final String NOTIFY_MUSICSHARE = "正在發佈音樂分享";
	public static final String NOTIFY_CHANGEPIC = "正在變更大頭貼";
	public static final String NOTIFY_CHANGENAME = "正在變更暱稱";
}
