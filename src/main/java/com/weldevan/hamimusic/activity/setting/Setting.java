/*
 * Runs the account settings screen: it shows the signed-in account, nickname, avatar and
 * ringback-tone offer, and drives login, logout, account switching, avatar changes and nickname
 * changes. Callbacks from DataManager and EventManager post Messages to the Handler fields, and
 * only those handlers touch the views. An avatar change goes from the camera or gallery to
 * onActivityResult, which shrinks the image into CATCHPATH and uploads it with UploadMeEvent;
 * UploadCallback then hands the result to changeData. Login waits until the song, album and
 * user-status listeners have all fired before closing its dialog. Logout clears stored preferences
 * on a worker thread before mLogoutHandler resets the screen.
 */
package com.weldevan.hamimusic.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevan.component.util.Base64Coder;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.BrowserReturn;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.UploadMeEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IInitialCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.ByNicknameDialogView;
import com.weldevan.hamimusic.view.NotifyView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Setting extends TemplateActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private BySettingView mSettingView;
	private	RelativeLayout 	mChangeIconLayout, mChangeNickNameLayout,
						mRBTSettingLayout, mCopyrightLayout,
						mGestureLayout, mMailUsLayout;
	
	private TextView mDisplayAccount,mDisplayNickName, mDisplayRBT;
	private ImageView mIcon, mLoginButton, mRBTButton;

	/**
	 * Mirror the current user; QueryMeHandler refills them on every user update, and
	 * mIsPhotoPublic is compared with the strings "1" and "0" and sent with each UploadMeEvent.
	 */
	private String mAccount;
	private String mNickname;
	private String mIconPath;
	private String mIsPhotoPublic;
	private UserDBean mUser;
	/**
	 * Chooses the branch taken by the login button and by the icon and nickname rows; the logout
	 * thread clears it, and QueryMeHandler sets it from whether a user record arrived.
	 */
	private boolean mLoginStatus = false;
	/**
	 * mStartLogout lets the IInitialCallback in logout post to mLogoutHandler only once;
	 * mStartLogin marks a login in progress so the three data callbacks track completion.
	 */
	private boolean mStartLogout = false;
	public  boolean mStartLogin = false;

	/**
	 * Set by SongCallback, AlbumCallback and UserStatusCallback while a login is in progress; the
	 * login dialog closes only when all three are true, and then all three go back to false.
	 */
	private boolean querySong = false;
	private boolean queryStatus = false;
	private boolean queryAlbum = false;

	/**
	 * Shared scratch file: the camera writes here, onActivityResult overwrites it with the shrunk
	 * PNG and uploads it, and UploadCallback copies it to the per-account icon path.
	 */
	private static final String CATCHPATH = Environment.getExternalStorageDirectory().getPath() + "/micon.png";
	/**
	 * Values of mChangeType, which tell UploadCallback what kind of change an upload result
	 * belongs to; they are separate from the dialog ids below even though the numbers overlap.
	 */
	private static final int CHANGEICON = 0;
	private static final int CHANGENAME = 1;
	/**
	 * Ids passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public static final int PROGRESSDIALOG = 0;
	public static final int CHANGEICONDIALOG = 1;
	public static final int CHANGENAMEDIALOG = 2;
	public static final int LOGINDIALOG = 3; 

	/**
	 * bitmaptmp holds the sampled decode and bitmap the resized copy; both are recycled once the
	 * PNG has been written.
	 */
	private Bitmap bitmap = null;
	private Bitmap bitmaptmp = null;

	/**
	 * Broadcast action that RentReceiver listens for to refresh the free-tone count.
	 */
	public static final String RBTPAGE = "RBTPAGE";
	
	/**
	 * Preference file names come from the event classes' simple names; logout removes only the
	 * keys listed below from these three files.
	 */
	private static final String PREF_USER = QueryMeEvent.class.getSimpleName();
	private static final String PREF_AUTH = AuthEvent.class.getSimpleName();
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final String PREF_AUTH_ACCOUNT = "account";
	private static final String PREF_AUTH_PASSWORD = "password";
	private static final String PREF_AUTH_REMEMBER = "remember";
	private static final String PREF_USER_NICKNAME = "nickname";
	private static final String PREF_USER_PHOTOPUBLIC = "public";
	private static final String PREF_USER_SYNCFB = "syncfb";
	private static final String PREF_USER_SYNCPK = "syncpk";
	private static final String PREF_USER_SYNCTW = "syncTW";
	private static final String PREF_USER_COUNTSHARE = "countshare";
	private static final String PREF_USER_COUNTBUY = "countbuy";
	private static final String PREF_USER_COUNTTRIAL = "counttrial";
	private static final String PREF_USER_COUNTLIKE = "countlike";
	private static final String PREF_USER_COUNTFOLLOW = "countfollow";
	private static final String PREF_USER_FOLLOWID = "followid";
	private static final String PREF_USER_PICVERSION = "picversion";
	private static final String PREF_RBT_ISRENT = "isrent";
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult treats any code other than
	 * CHOOSE_IMAGE as a camera result.
	 */
	private static final int CAMERA_PIC_REQUEST = 0;
	private static final int CHOOSE_IMAGE = 1;
	private int mChangeType;
	/**
	 * Values of logoutType: CHANGEACCOUNT opens LoginPage once logout finishes, and LOGOUT only
	 * resets the screen.
	 */
	private static final int CHANGEACCOUNT = 1;
	private static final int LOGOUT = 0;
	/**
	 * Nickname waiting for server confirmation; UploadCallback copies it into mNickname and into
	 * preferences only on result code 0.
	 */
	private String tmpNickname; 
	
	/**
	 * The back, user and RBT listeners are active only while the screen is resumed, and onPause
	 * removes them again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// If EventManager reports any of the three per-user queries and a login was started, the
		// login dialog is shown again; otherwise the logout flag is cleared.
		if (EventManager.getInstance().queryEvent(MySongEvent.class.getSimpleName()) || EventManager.getInstance().queryEvent(MyAlbumEvent.class.getSimpleName()) || EventManager.getInstance().queryEvent(QueryHistoryEvent.class.getSimpleName()+"my")) {
			if (mStartLogin)
				showDialog(LOGINDIALOG);
		} else {
			mStartLogout = false;
		}

		EventManager.getInstance().registerListener(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK).getSignature(), backCallback);
		DataManager.getInstance().registerUserDataListener(mUserCallback);
		DataManager.getInstance().registerNewRBTListener(mRBTCallback);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterListener(backCallback);
		DataManager.getInstance().unregisterUserDataListener(mUserCallback);
		DataManager.getInstance().unregisterNewRBTListener(mRBTCallback);
	}

	/**
	 * Builds one indeterminate, cancelable ProgressDialog per id that differs only in its message;
	 * unknown ids go to the base class. Activity caches each managed dialog, so this runs only on
	 * the first showDialog for an id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		switch (id) {
		case PROGRESSDIALOG: // Logout
			dialog.setMessage( "登出中，請稍待" );
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
			break;
		case CHANGEICONDIALOG: // Change Icon
			dialog.setMessage( "大頭貼變更中，請稍待" );
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
			break;
		case CHANGENAMEDIALOG: // Change NickName
			dialog.setMessage( "暱稱變更中，請稍待" );
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
			break;
		case LOGINDIALOG: // Login
			dialog.setMessage("登入中，請稍待");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Undoes the registrations made in onCreate and BySettingView.init, including the receiver
	 * registered while the view was built.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRentReceiver);
		EventManager.getInstance().unregisterListener(backCallback);
		EventManager.getInstance().unregisterListener(mAuthCallback);

		DataManager.getInstance().unregisterUserDataListener(mUserCallback);
		DataManager.getInstance().unregisterNewRBTListener(mRBTCallback);
		DataManager.getInstance().unregisterSongListener(mSongCallback);
		DataManager.getInstance().unregisterAlbumListener(mAlbumCallback);
		DataManager.getInstance().unregisterUserStatusListener(mUserStatusCallback);

	}
	
	/**
	 * The view, whose constructor reads the account and registers RentReceiver, is created before
	 * super.onCreate and handed to setView; the song, album and status listeners registered here
	 * stay until onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSettingView=new BySettingView(this);
		disableMiniPlayer();
		setView(mSettingView);
		super.onCreate(savedInstanceState);
		setContentView(mSettingView);

		if (HamiMusic.getAccount(this)==null && HamiMusic.getAccount(this).equals("trail"))
			mLoginStatus = false;
		else
			mLoginStatus = true;

		// A pending browser redirect aimed at this class has now been reached, so it is cleared.
		String  roRedirectTarget = BrowserReturn.getRedirectTarget(this);
		if (roRedirectTarget != null && roRedirectTarget.equals(getClass().getName())) {
			BrowserReturn.clearRedirectTarget(this);
		}

		DataManager.getInstance().registerSongListener(mSongCallback);
		DataManager.getInstance().registerAlbumListener(mAlbumCallback);
		DataManager.getInstance().registerUserStatusListener(mUserStatusCallback);

		// Listens to the four preference files that the per-user and ringback queries use; see
		// onSharedPreferenceChanged.
		getSharedPreferences(MySongEvent.class.getSimpleName(), MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		getSharedPreferences(MyAlbumEvent.class.getSimpleName(), MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		getSharedPreferences(QueryHistoryEvent.class.getSimpleName()+"my", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		getSharedPreferences(QueryRBTEvent.class.getSimpleName(), MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Inflates by_setting into itself and wires the rows; row clicks go to onClick, while the
	 * login button has its own listener.
	 */
	public class BySettingView extends RelativeLayout implements View.OnClickListener{

		public BySettingView(Context context) {
			super(context);
			((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.by_setting, this, true);
			init();
		}
	
		/**
		 * Shows the progress dialog on the caller's thread, then on a worker thread clears
		 * credentials, profile counters and ringback keys and resets the shared managers;
		 * mLogoutHandler resets the screen once account initialisation reports back.
		 */
		void logout() {
			mStartLogout = true;
			showDialog(PROGRESSDIALOG);
			(new Thread(new Runnable() {

				@Override
				public void run() {
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					getSharedPreferences(PREF_AUTH, MODE_PRIVATE).edit().remove(PREF_AUTH_ACCOUNT).remove(PREF_AUTH_PASSWORD).remove(PREF_AUTH_REMEMBER).commit();
					getSharedPreferences(PREF_USER, 0).edit().remove(PREF_USER_NICKNAME).remove(PREF_USER_PHOTOPUBLIC).remove(PREF_USER_SYNCFB).remove(PREF_USER_SYNCPK).remove(PREF_USER_SYNCTW).remove(PREF_USER_COUNTSHARE).remove(PREF_USER_COUNTBUY).remove(PREF_USER_COUNTTRIAL).remove(PREF_USER_COUNTLIKE).remove(PREF_USER_COUNTFOLLOW).remove(PREF_USER_FOLLOWID).remove(PREF_USER_PICVERSION).commit();
				    getSharedPreferences(PREF_RBT, 0).edit().remove(PREF_RBT_ISRENT).remove(PREF_RBT_MYRBTCOUNT).remove(PREF_RBT_NEWRBTCOUNT).commit();
					
					// Cleared right away, so a click during the rest of logout takes the login
					// branch.
					mLoginStatus = false;
					EventManager.getInstance().setCookie(null);
					ResourceManager.getInstance().clearCache(mAccount);
					// Re-initialises with no account. The callback can fire several times, and
					// mStartLogout lets only the first call with initCount of at least 13 post;
					// for example, counts 12, 13 and 14 post once, on 13.
					HamiMusic.setAccount(Setting.this, null, true, new IInitialCallback() {
		
						@Override
						public void initialFinish(int initCount) {
							if (mStartLogout && initCount >= 13) {
								
								mStartLogout = false;
								mLogoutHandler.sendEmptyMessage(   0   );
							}
						}
					});

					// Resets data, caches and playback, then tells other screens that playback and
					// the mini player have stopped.
					DataManager.getInstance().reset();
					ResourceManager.getInstance().clearAllCache();
					MediaController.getInstance().stop();
					EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED));
					EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE));
				}

			})).start();
		}

		/**
		 * Resolves the views, sets logged-out defaults, derives the icon path from the current
		 * account and registers RentReceiver; QueryMeHandler overwrites these defaults when a user
		 * record arrives.
		 */
		public void init(){
			mIcon = (ImageView) findViewById(R.id.setting_user_icon);

			mLoginButton=(ImageView) findViewById(R.id.setting_login_logout);  
			mRBTButton = (ImageView) findViewById(R.id.setting_rbt_btn);
			
			mDisplayAccount = (TextView) findViewById(R.id.setting_userid);
			mDisplayNickName = (TextView) findViewById(R.id.setting_username);
			mDisplayRBT = (TextView) findViewById(R.id.setting_rbt_text);
 
			mChangeIconLayout = (RelativeLayout) findViewById(R.id.change_icon_layout);
			mChangeNickNameLayout = (RelativeLayout) findViewById(R.id.change_nickname_layout);
			mRBTSettingLayout = (RelativeLayout) findViewById(R.id.setting_rbt_layout);
			mCopyrightLayout = (RelativeLayout) findViewById(R.id.copyright_layout);
			mGestureLayout = (RelativeLayout) findViewById(R.id.change_gesture_layout);
			mMailUsLayout = (RelativeLayout) findViewById(R.id.setting_contact);
			
			mChangeIconLayout.setOnClickListener(this);
			mChangeNickNameLayout.setOnClickListener(this);
			mRBTSettingLayout.setOnClickListener(this);
			mCopyrightLayout.setOnClickListener(this);
			mGestureLayout.setOnClickListener(this);
			mMailUsLayout.setOnClickListener(this);
			
	        mDisplayAccount.setText("未登入");
	        mDisplayNickName.setText("");
	        
	        mLoginButton.setBackgroundResource(R.drawable.my_b_login);
	        
	        mRBTButton.setVisibility(View.GONE);
	        mDisplayRBT.setText("來電答鈴限中華電信客戶使用");
			mAccount = HamiMusic.getAccount(Setting.this);
	        // Example: an account "abc" gives iconPath/abc.png, the same file that UploadCallback
	        // writes.
	        mIconPath = HamiMusic.getIconPath()+"/"+mAccount+".png";

			IntentFilter RBTFilter = new IntentFilter();
			RBTFilter.addAction(RBTPAGE);
			// Registered through the view's context, which is this activity; onDestroy unregisters
			// it.
			this.getContext().registerReceiver(mRentReceiver, RBTFilter);
			
	        mLoginButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					// When logged in, a two-button dialog sets logoutType before calling logout,
					// because mLogoutHandler reads it after the worker thread finishes.
					if(mLoginStatus){
			        	new AlertDialog.Builder(Setting.this)
			        	.setTitle("請選擇")
			        	.setPositiveButton("直接登出",  
			                 new DialogInterface.OnClickListener() 
			                     {
			                         public void onClick(DialogInterface dialog, int whichButton) {
			                          
			                          dialog.dismiss();
									  logoutType = LOGOUT;
			                          logout();
			                     }
			                 }
				         )
			        	.setNegativeButton("切換帳號",  
				                     new DialogInterface.OnClickListener() 
				                     {
				                         public void onClick(DialogInterface dialog, int whichButton) {
				                          
				                        	dialog.dismiss();
											logoutType = CHANGEACCOUNT;
				                          	logout();
				                         }
				                      }
				         ).show();
						
			        }
			        else { 
			        	// When logged out, authentication starts directly; a non-zero result code
			        	// closes the dialog at once, while success leaves it up until all three
			        	// data callbacks report.
			        	AuthEvent login = AuthEvent.getInstance();
			        	login.addCallback(new IEventCallback() {

			        		@Override
			        		public void result(Event ev, Object result) {
			        			ConnectionBean bean = (ConnectionBean) result;
			        			int code = bean.getResultCode();
			        			if (code != 0) {
			        				dismissLoginDialog.sendEmptyMessage(  0  );
			        			}
			        		}

			        		@Override
			        		public void progress(Event ev, int progress, String tmpPath) {
			        			// Do nothing
			        		}

			        	});

			        	EventManager.getInstance().execute(login);

			        	showDialog(LOGINDIALOG);

			        	// Set after execute, so a data callback that ran before this line would
			        	// not count toward the three flags.
			        	mStartLogin = true;
			        }
				        
					}
				});
		}

		@Override
		public void onClick(View arg0) {
			
			// Each row checks mLoginStatus first; logged-out users get a notice with a shortcut to
			// LoginPage.
			switch(arg0.getId()){
			
			case R.id.change_icon_layout:
				if(mLoginStatus){
				mChangeType = CHANGEICON;
				new AlertDialog.Builder(Setting.this)
				.setItems(new String[] {"立即拍照", "選擇手機裡的圖片", "不顯示照片"}, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
					    switch(which){
					    case 0:
					    {
					    	useCamera();
					    }break;
					    case 1:
					    {
					    	ChoosePic();
					    }break;
					    case 2:
					    {
					    	// Hiding sends the public flag "0" with empty image data and the
					    	// current nickname; UploadCallback then resets the local icon.
					    	mIsPhotoPublic = "0";
					    	UploadMeEvent upload = UploadMeEvent.getInstance(mIsPhotoPublic, mNickname, "");
								upload.addCallback(mUploadCallback);

								EventManager.getInstance().execute(upload);

								showDialog(CHANGEICONDIALOG);
					    }break;
					
						}
					}
					}) .setTitle("變更大頭貼").show();
			}else{
				new AlertDialog.Builder(Setting.this)
				.setTitle("注意")
				.setMessage("請登入HamiMusic")
				.setPositiveButton("確定",
		    	        new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int whichButton) {
		    	        	 dialog.dismiss();
		    	        	 }
		    	        }).setNegativeButton("登入", new DialogInterface.OnClickListener() {
		    	        
		    	        	public void onClick(DialogInterface dialog, int whichButton) {
		    	        	Intent intent = new Intent(Setting.this , LoginPage.class);
			    			startActivity(intent);
			    			 }
		    	        }).
		    	        show();
				}
				break;
				
			case R.id.change_nickname_layout:
				if(mLoginStatus){
					mChangeType = CHANGENAME;
					final ByNicknameDialogView mChangeNicknameView = new ByNicknameDialogView(Setting.this);
					new AlertDialog.Builder(Setting.this)
					.setTitle("變更名稱")
					.setView(mChangeNicknameView)
					.setPositiveButton("確定",
			    	        new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int whichButton) {
			    	        	
			    	        	   // An empty entry only shows a toast and uploads nothing;
			    	        	   // otherwise the new name waits in tmpNickname, and the photo
			    	        	   // flag is sent unchanged.
			    	        	   if (mChangeNicknameView.getNickname().length()>0){
			    	        		   
			    	        		   tmpNickname = mChangeNicknameView.getNickname();
			    	        		   
			    	        		   UploadMeEvent upload = UploadMeEvent.getInstance(mIsPhotoPublic, tmpNickname, "");
			    								upload.addCallback(mUploadCallback);

			    								EventManager.getInstance().execute(upload);
			    								showDialog(CHANGENAMEDIALOG);
			    								dialog.dismiss();
			    			
			    	        	   }else{
			    	        		   Toast.makeText(Setting.this, "請輸入暱稱", Toast.LENGTH_LONG).show();
			    	        	   }
			    	        	 }
			    	        }).setNegativeButton("取消",
					    	        new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int whichButton) {
					    	        	 dialog.dismiss();
					    	        	 }
					    	        }).
					   show();
				}else{
					new AlertDialog.Builder(Setting.this)
					.setTitle("注意")
					.setMessage("請登入HamiMusic")
					.setPositiveButton("確定",
			    	        new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int whichButton) {
			    	        	 dialog.dismiss();
			    	        	 }
			    	        }).setNegativeButton("登入", new DialogInterface.OnClickListener() {
			    	        
			    	        	public void onClick(DialogInterface dialog, int whichButton) {
			    	        	Intent intent = new Intent(Setting.this , LoginPage.class);
				    			startActivity(intent); }
			    	        }).
				    	     show();
					}
					break;
				
			case R.id.setting_rbt_layout:
				// Accounts containing "@" do nothing here; other accounts go to RBTSetting when
				// logged in and to LoginPage otherwise.
				if(!mAccount.contains("@"))
					if(mLoginStatus){
						Intent intentRBT = new Intent(Setting.this, RBTSetting.class);
						startActivity(intentRBT);
					}else{
						Intent intentService = new Intent(Setting.this, LoginPage.class);
						startActivity(intentService);
					}
				
				break;
				
			case R.id.copyright_layout:
				mCopyrightHandler.sendEmptyMessage(0);
				
				break;
				
			case R.id.change_gesture_layout:
                mShowGestureHandler.sendEmptyMessage(0);
				
				break;
			
			case R.id.setting_contact:
			    
				// Opens the mail app on the contact address through a mailto URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@mailbox.example"));
				startActivity(intent);
				break;
			}
			
		}

	}

	/**
	 * The three data callbacks share one rule: during a login, each sets its own flag, and
	 * whichever arrives last dismisses the login dialog and resets all four login fields. Example:
	 * album, then status, then song; only the song callback finds all three true.
	 */
	class SongCallback implements IDataCallback {

		@Override
		public void onChanged(List<?> list) {
			if (mStartLogin) {
				querySong = true;
				if (querySong && queryAlbum && queryStatus) {
					dismissLoginDialog.sendEmptyMessage(  0  );

					mStartLogin = false;
					querySong = false;
					queryAlbum = false;
					queryStatus = false;
				}
			}
		}

		@Override
		public void onComplete(List<?> data) {

		}

	}

	class AlbumCallback implements IDataCallback {

		@Override
		public void onChanged(List<?> list) {
			if (mStartLogin) {
				queryAlbum = true;
				if (querySong && queryAlbum && queryStatus) {
					dismissLoginDialog.sendEmptyMessage(  0  );

					mStartLogin = false;
					querySong = false;
					queryAlbum = false;
					queryStatus = false;
				}
			}
		}

		@Override
		public void onComplete(List<?> data) {

		}

	}
	
	class UserStatusCallback implements IDataCallback {

		@Override
		public void onChanged(List<?> list) {
			if (mStartLogin) {
				queryStatus = true;
				if (querySong && queryAlbum && queryStatus) {
					dismissLoginDialog.sendEmptyMessage(  0  );

					mStartLogin = false;
					querySong = false;
					queryAlbum = false;
					queryStatus = false;
				}
			}
		}

		@Override
		public void onComplete(List<?> data) {

		}

	}
	/**
	 * Marks a login as started when authentication returns result code 0.
	 */
	class AuthCallback implements IEventCallback {

        public void result(Event ev, Object result) {
            ConnectionBean bean = (ConnectionBean) result;
            int code = bean.getResultCode();
            if (code == 0) {
            	mStartLogin = true;
            }
        }

        public void progress(Event ev, int progress, String tmpPath) {
            // Do nothing
        }

    }
	
	/**
	 * Lets any app that can return an image answer; the result comes back under CHOOSE_IMAGE.
	 */
	public void ChoosePic() {// 選擇相簿
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, CHOOSE_IMAGE);
	}

	/**
	 * Asks the camera to write the full photo straight to CATCHPATH, so onActivityResult reads the
	 * file rather than the returned data.
	 */
	public void useCamera() {
		File file = new File(CATCHPATH);
		Uri imageUri = Uri.fromFile(file);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
			// Gallery results carry their URI in data, and camera results are read from CATCHPATH;
			// a gallery result with null data leaves mImage null.
			Uri mImage = null;
			if (requestCode == CHOOSE_IMAGE) {
				if (data != null) {
					mImage = data.getData(); // this mImage is your image URI
				}
			} else {
				File file = new File(CATCHPATH);
				mImage = Uri.fromFile(file);
			}
			// Cancelled or failed picks upload nothing.
			if (resultCode == RESULT_OK) {
				ContentResolver resolver = getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of each side, a sixteenth of the pixels, before resizing;
				// for example, a 1600×1200 photo decodes to 400×300.
				options.inSampleSize = 4;

				try {
					bitmaptmp = BitmapFactory.decodeStream( resolver.openInputStream(mImage), null, options );
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				if (null == bitmaptmp) {
					try {
						throw new Exception("Magic!");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					int width = bitmaptmp.getWidth(), height = bitmaptmp.getHeight();

					// Scales the shorter side to 60 and keeps the aspect ratio; images with either
					// side at 60 or less are kept as they are. Example: 400×300 gives ratio 0.75,
					// and since width is greater, the result is 80×60; 300×400 gives ratio 1.333,
					// so 60×80.
					if (width > 60 && height > 60) {
						float ratio = (float) height / width;
						
						float scaledWidth;
						scaledWidth = width > height ? (float)60/ratio : 60;
						
						float scaledHeight;
						scaledHeight = width > height ? 60 : (float)60*ratio;
						
						bitmap = Bitmap.createScaledBitmap( bitmaptmp, (int) scaledWidth, (int) scaledHeight, true  );
					} else {
						bitmap = bitmaptmp;
					}

					// Overwrites CATCHPATH with the resized PNG, which is what gets uploaded below
					// and later copied by UploadCallback.
					FileOutputStream fos = new FileOutputStream(new File(CATCHPATH));
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);	
					fos.close();
					// When no resize happened, bitmap and bitmaptmp are the same object, and the
					// isRecycled check keeps it from being recycled twice.
					if (bitmaptmp != null && !bitmaptmp.isRecycled()) {
			            bitmaptmp.recycle();
						}
					if (bitmap != null && !bitmap.isRecycled()) {
			            bitmap.recycle();
						}
					System.gc();												
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					
					// Choosing a photo marks it public; the whole PNG is sent Base64-encoded with
					// the current nickname, and mChangeType still holds CHANGEICON from the
					// chooser.
					mIsPhotoPublic = "1";
					UploadMeEvent upload = UploadMeEvent.getInstance(mIsPhotoPublic, mNickname, Base64Coder.encodeFile2String(CATCHPATH));
						upload.addCallback(mUploadCallback);

						EventManager.getInstance().execute(upload);
						showDialog(CHANGEICONDIALOG);	
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	/**
	 * Applies a confirmed upload: only result code 0 changes anything, and the UI part runs in
	 * changeData, chosen by message what.
	 */
	public class UploadCallback implements IEventCallback {
		
	    	    
		public void result(Event ev, Object result) {
			ConnectionBean bean = (ConnectionBean)result;
			int code = bean.getResultCode();
			if (code == 0) {
				
				switch(mChangeType){
				
				case CHANGEICON:
					if(CATCHPATH!=null)
					if (mIsPhotoPublic.equals("1")){

			    		// Replaces the per-account icon with a byte copy of CATCHPATH in 1024-byte
			    		// chunks; message 1 then clears the image cache and reloads the icon.
			    		File file = new File(mIconPath);
			    		if (file.exists()) {
			    			file.delete();
			    		}
			    		File f1 = new File(CATCHPATH);
			    	    InputStream in;
			    		try {
			    			in = new FileInputStream(f1);
							OutputStream out = new FileOutputStream(file);
				    	    byte[] buf = new byte[1024];
				    	    int len;
				    	    try {
								while ((len = in.read(buf)) > 0) {
								    out.write(buf, 0, len);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
				    	    try {
								in.close();
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    	} catch (FileNotFoundException e1) {
				    		e1.printStackTrace();
				    	}
			    		
			    		changeData.sendEmptyMessage(  1  );
			    		
					}else if(mIsPhotoPublic.equals("0")){
						
						// Hidden photo: records "0" locally, then message 0 resets the icon.
						getSharedPreferences(PREF_USER, MODE_PRIVATE).
						edit().putString(PREF_USER_PHOTOPUBLIC, "0")
						.commit();
						changeData.sendEmptyMessage(  0  );
					}
					break;
				case CHANGENAME:
					// Name change: stores and adopts tmpNickname, then message 2 updates the label
					// and the stored user.
					getSharedPreferences(PREF_USER, MODE_PRIVATE).edit().putString(PREF_USER_NICKNAME, tmpNickname).commit();
					mNickname = tmpNickname;
					changeData.sendEmptyMessage(  2  );
					break;
				}
			}
		}

		@Override
		public void progress(Event ev, int progress, String tmpPath) {
			
		}
		
	}

	
	/**
	 * msg.what carries the new-tone count from RBTCallback; accounts containing "@" or equal to
	 * "trial" get the restriction notice instead.
	 */
	Handler RBTHandler = new Handler(){
		public void handleMessage(Message msg){
			if(mAccount.contains("@")||mAccount.equals("trial")){
				mRBTButton.setVisibility(View.GONE);
				mDisplayRBT.setText("來電答鈴限中華電信客戶使用");
			}else{
				mRBTButton.setVisibility(View.VISIBLE);
				mDisplayRBT.setText("馬上設定"+msg.what+"首免費來電答鈴");
			}
		}
	};

	/**
	 * Rebuilds the header from the UserDBean in msg.obj: a record means logged in, and null means
	 * logged out. The icon loads asynchronously unless the photo flag is "0", with the default
	 * image shown while it loads.
	 */
	Handler QueryMeHandler = new Handler(){
		public void handleMessage(Message msg){
	        mAccount = HamiMusic.getAccount(Setting.this);
	        
			mUser = (UserDBean) msg.obj;
			
			if(mUser!=null){
				mNickname = mUser.nickname;
				mIsPhotoPublic = mUser.isPublicPhoto;
				mIconPath = HamiMusic.getIconPath()+"/"+mAccount+".png";

				mDisplayAccount.setText(mAccount);
				// An empty nickname shows a fixed placeholder name.
				if(!mNickname.equals(""))
					mDisplayNickName.setText(mNickname);
				else
					mDisplayNickName.setText("Hami粉絲");
		        mLoginButton.setBackgroundResource(R.drawable.my_b_logout);
		        mLoginStatus=true;

		        if(mAccount.contains("@")){
		        	mRBTButton.setVisibility(View.GONE);
		        	mDisplayRBT.setText("來電答鈴限中華電信客戶使用");
		        }else
		        	mRBTButton.setVisibility(View.VISIBLE);
		        if (!mIsPhotoPublic.equals("0")) {
		        	ResourceManager.getInstance().asyncLoad(mUser, new IResourceCallback() {

		        		@Override
		        		public void onLoaded(Bitmap bm, IResourceBean irb) {
		        			if (bm != null) {
		        				mIcon.setImageBitmap(bm);
		        			}
		        		}

		        		@Override
		        		public void onLoading(IResourceBean irb) {
		        			mIcon.setImageResource(R.drawable.user_icon);
		        		}
		        	});
		        }

			}else{
		        mDisplayAccount.setText("未登入");
		        mDisplayNickName.setText("");
		        mLoginStatus=false;
		        mLoginButton.setBackgroundResource(R.drawable.my_b_login);
		        mRBTButton.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Runs on the activity's main thread whatever thread posted it, and also refreshes NotifyView
	 * after closing the login dialog.
	 */
	Handler dismissLoginDialog = new Handler() {
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			try {
				dismissDialog(LOGINDIALOG);
				NotifyView.getInstance(Setting.this).updateVisibility();
			} catch (Exception e) {
			}
		}
	};

	Handler mLogoutHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
				// Same as in dismissLoginDialog: the exception is ignored if the progress dialog was
				// never shown.
				dismissDialog(PROGRESSDIALOG);
			} catch (Exception e) {
				
			}

			mDisplayAccount.setText("未登入");
			mDisplayNickName.setText("");
			mDisplayRBT.setText("來電答鈴限中華電信客戶使用");
			mIcon.setImageResource(R.drawable.user_icon);
	        mLoginButton.setBackgroundResource(R.drawable.my_b_login);
	        
	        // logoutType was set by the logout dialog button before logout began; the flags reuse
	        // a LoginPage already on top instead of stacking another.
	        if (logoutType == CHANGEACCOUNT) {
				Intent intent = new Intent(Setting.this, LoginPage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			
		}
	};
	/**
	 * Shows the gesture guide as a full-screen dialog closed by its close image. mCopyrightHandler
	 * does the same with the copyright layout.
	 */
	Handler mShowGestureHandler = new  Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
	    	final  RelativeLayout  rl  =  new  RelativeLayout  (   Setting.this  );
	    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	inflater.inflate(R.layout.by_setting_gesture, rl, true);

	    	ImageView close = (ImageView)rl.findViewById(R.id.by_setting_gesture_close);//cancel

	    	final  Dialog dialog  =  new Dialog(Setting.this, R.style.CustomDialogTheme  ); 
	    	dialog.setContentView(rl,new ViewGroup.LayoutParams(   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    	dialog.show();
	    	close.setOnClickListener(new View.OnClickListener() {
	    	    @Override 
	    	    public void  onClick(View arg0) { 
	    	    	dialog.dismiss();
	    	    }
	    	});

		}
	};
	Handler mCopyrightHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
	    	final  RelativeLayout  rl  =  new  RelativeLayout  (   Setting.this  );
	    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	inflater.inflate(R.layout.by_setting_copyright, rl, true);
	    	
	    	ImageView close = (ImageView)rl.findViewById(R.id.by_setting_copyright_close);//cancel

	    	final  Dialog dialog  =  new Dialog(Setting.this, R.style.CustomDialogTheme  ); 
	    	dialog.setContentView(rl,new ViewGroup.LayoutParams(   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    	dialog.show();
	    	close.setOnClickListener(new View.OnClickListener() {
	    	    @Override 
	    	    public void  onClick(View arg0) { 
	    	    	dialog.dismiss();
	    	    }
	    	}); 
			
		}
	};
	/**
	 * Finishes a confirmed profile change. Message 0 resets to the default icon and blanks the
	 * stored photo, 1 clears the cache and reloads the new icon, and 2 shows and stores the new
	 * nickname. Each case first closes its progress dialog.
	 */
	Handler changeData = new Handler(){
		
		public void handleMessage(Message msg){
			
			switch(msg.what){
			case 0:
				dismissDialog(CHANGEICONDIALOG);
				mIcon.setImageResource(R.drawable.user_icon);
				// Deletes the cached icon file and writes the user back with an empty photo.
				mUser.getIconFile().delete();
				ResourceManager.getInstance().clearCache(mAccount);
				mUser.photo = "";
				mUser.write(null);
				break;
			case 1:
				dismissDialog(CHANGEICONDIALOG);
				// The cache is cleared first so that asyncLoad reads the file UploadCallback just
				// copied rather than a cached bitmap.
				ResourceManager.getInstance().clearCache(mAccount);
				ResourceManager.getInstance().asyncLoad(mUser, new IResourceCallback() {

	        		@Override
	        		public void onLoaded(Bitmap bm, IResourceBean irb) {
	        			if (bm != null) {
	        				mIcon.setImageBitmap(bm);
	        			}
	        		}

	        		@Override
	        		public void onLoading(IResourceBean irb) {
	        			mIcon.setImageResource(R.drawable.user_icon);
	        		}
	        	});
				break;
			case 2:
				dismissDialog(CHANGENAMEDIALOG);
				mDisplayNickName.setText(mNickname);
				mUser.nickname = mNickname;
				DataManager.getInstance().updateUser(mUser);
				break;
			}
			
		}
		
	};
	
	/**
	 * Callback instances are held in fields so that the same objects reach both register and
	 * unregister calls.
	 */
	IEventCallback mAuthCallback = new AuthCallback();
    IEventCallback backCallback = new backCallback();
    IDataCallback mSongCallback = new SongCallback();
    IDataCallback mAlbumCallback = new AlbumCallback();
    IDataCallback mUserStatusCallback = new UserStatusCallback();
    IDataCallback mRBTCallback = new RBTCallback();
    UploadCallback mUploadCallback = new UploadCallback();
    RentReceiver mRentReceiver = new RentReceiver();
    IDataCallback mUserCallback = new UserCallback();
    /**
     * Starts as LOGOUT; each logout button overwrites it before calling logout.
     */
    int logoutType = LOGOUT;
	
    /**
     * On an RBTPAGE broadcast, reads the stored new-tone count, 0 if absent, into the ringback
     * label.
     */
    class RentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mDisplayRBT.setText("馬上設定"+Integer.toString(getSharedPreferences(PREF_RBT, MODE_PRIVATE).getInt(PREF_RBT_NEWRBTCOUNT, 0))+"首免費來電答鈴");
		}
    }
    
    /**
     * Closes this screen when the global BACK event fires while the screen is resumed.
     */
    class backCallback implements IEventCallback {
		
        public void result(Event ev, Object result) {
        	Setting.this.finish();
        }

        public void progress(Event ev, int progress, String tmpPath) {
            // Do nothing
        }

    }
    
    /**
     * Both methods pass the first user in the list, or null for an empty list, to QueryMeHandler,
     * so an empty result shows the logged-out header.
     */
    class UserCallback implements IDataCallback {

        public void onChanged(List<?> data) {
        	Message msg = new Message();
            if (data.size()==0) {
            	msg.obj=null;
            } else {
            msg.obj=(UserDBean)data.get(0);
            }
            QueryMeHandler.sendMessage(msg);
        }

        public void onComplete(List<?> data) {
        	Message msg = new Message();
            if (data.size()==0) {
            	msg.obj=null;
            } else {
            msg.obj=(UserDBean)data.get(0);
            }
            QueryMeHandler.sendMessage(msg);
        }

    }

	/**
	 * Counts the entries whose Box_ID is empty and posts the count as msg.what; for example, three
	 * entries with two empty Box_IDs post 2.
	 */
	class RBTCallback implements IDataCallback {

        public void onChanged(List<?> data) {
        	List<RBTDBean> rbt = (List<RBTDBean>) data;
        	int newRBTCount = 0;
        	for (int i=0; i<rbt.size(); i++){
        		if(rbt.get(i).Box_ID.equals("")) newRBTCount++;
        	}
        	RBTHandler.sendEmptyMessage(newRBTCount);
        }
        
        public void onComplete(List<?> data) {
        	List<RBTDBean> rbt = (List<RBTDBean>) data;
        	int newRBTCount = 0;
        	for (int i=0; i<rbt.size(); i++){
        		if(rbt.get(i).Box_ID.equals("")) newRBTCount++;
        	}
        	RBTHandler.sendEmptyMessage(newRBTCount);
        }

    }

	/**
	 * Registered on four preference files in onCreate; every change is received and ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}


}
