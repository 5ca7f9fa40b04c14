/*
 * Base screen that hangs a mini player and the shared notification view on the window's decor view
 * and adds an options menu and key handling. onCreate saves the class name under LAST_ACTIVITY,
 * fills the shared display metrics, registers SD card and exit listeners, then calls setup, which
 * subclasses may override. Worker threads wait for the view given to setView to be laid out, then
 * post a shrunken height, or MATCH_PARENT on close, to changeViewHeight. onDestroy unregisters the
 * listeners and clears the saved preference.
 */
package com.weldevan.hamimusic.activity.template;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.Search;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.CustomizedView;
import com.weldevan.hamimusic.view.MiniPlayerView;
import com.weldevan.hamimusic.view.NotifyView;

import java.util.ArrayList;
import java.util.List;

public class TemplateActivity extends BaseActivity {
	/**
	 * Created by setup during onCreate, so it is null before then, which is why onRestart and the
	 * menu items check it.
	 */
	protected MiniPlayerView mMiniPlayer = null;
	protected NotifyView mNotifyView = null;
	/**
	 * When false, onOptionsItemSelected acts on no item but still returns true.
	 */
	boolean mIsMenuEnabled = true;
	private List<View> allView = new ArrayList<View>();
	/**
	 * Changed only by changeViewHeight: true after a shrink message and false after a restore. The
	 * open paths skip their work while it is true.
	 */
	boolean mMiniPlayerIsOpen = false;
	/**
	 * Read by onCreate and by setup, which runs inside onCreate, so disableMiniPlayer takes effect
	 * only if it is called before super.onCreate.
	 */
	boolean mMiniPlayerEnabled = true;
	boolean mMiniPlayerExists = false;
	int height;
	/**
	 * 在有播放器的時候，會有需要改變view高度的需求，統一由這個物件協助處理
	 */
	View mCurrentView; 
	
	ViewGroup.LayoutParams param;
	
	/**
	 * Built on the thread that creates the activity, so worker threads post heights here rather
	 * than touching the layout. what 0 shrinks and what 1 restores, with arg1 holding the height.
	 * A message that arrives before setView, or before the view has params, is dropped.
	 */
	Handler changeViewHeight = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mCurrentView != null && mCurrentView.getLayoutParams() != null){
				param = mCurrentView.getLayoutParams();
				param.height = msg.arg1;
				mCurrentView.setLayoutParams(param);
				mMiniPlayerIsOpen = msg.what == 0;
			}
		}
	};

	MountedCallback mMountedCallback = new MountedCallback();
	MiniPlayerCallback mMiniPlayerCallback= new MiniPlayerCallback();
	UnMountedCallback mUnMountedCallback = new UnMountedCallback();
	KilledCallback mKilledCallback = new KilledCallback();
	IEventCallback mMiniPlayerCloseCallback = null;
	
	/**
	 * Hook called by MountedCallback on the SD card mount event. It is empty here, so it does
	 * nothing unless a subclass overrides it.
	 */
	void onMounted() {
	
	}
	
	void onUnMounted() {
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saves the concrete class's canonical name under LAST_ACTIVITY. commit writes
		// synchronously, and onDestroy clears the file again.
		SharedPreferences preferenceSettings = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);
		preferenceSettings.edit().putString("activity", this.getClass().getCanonicalName()).commit();
		// Fills the shared DISPLAY_METRICS, whose density the height threads use to turn 80 dp
		// into pixels.
		getWindowManager().getDefaultDisplay().getMetrics(HamiMusic.DISPLAY_METRICS);
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_MOUNT)
						.getSignature(), mMountedCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_UNMOUNT)
						.getSignature(), mUnMountedCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT).getSignature(),
				mKilledCallback);
		// Must run before the check below, because it creates mMiniPlayer, which the else branch
		// hides.
		setup();
		if (MediaController.getInstance().isMiniPlayerOpen("song")
				&& !mMiniPlayerIsOpen
				&& mMiniPlayerEnabled) {
			// Retries up to 100 passes and sleeps one second while the view has no height or
			// params, so it stops after roughly 100 seconds. An exception, such as one from a view
			// not yet set, is swallowed and counted as a pass.
			new Thread() {
				int retryCount = 0;

				public void run() {
					while (retryCount < 100) {
						try{
						if (mCurrentView.getHeight() != 0
								&& mCurrentView.getLayoutParams() != null) {
							
							// At density 2.0 the offset is 160 px, so a 1200 px view becomes 1040.
							// With nonzero bottom padding a pass neither sleeps nor sends, so the
							// passes run out at once.
							if(mCurrentView.getPaddingBottom()==0){
								changeViewHeight.sendMessage(changeViewHeight.obtainMessage(0,
										mCurrentView.getHeight()
										- (int) (80 * HamiMusic.DISPLAY_METRICS.density), 0));
								break;
							}
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						}
						catch(Exception e){
						}
						++retryCount;
					}
				}
			}.start();
		}
		else {
			mMiniPlayer.setVisibility(View.GONE);
		}

	}

	/**
	 * Depth-first walk that appends each CustomizedView below v after its own descendants. v
	 * itself is never added, and a null or non-ViewGroup v adds nothing.
	 */
	void getAllView(View v) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				getAllView(((ViewGroup) v).getChildAt(i));
				if(((ViewGroup) v).getChildAt(i) instanceof CustomizedView){
					allView.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}

	
	
	/**
	 * Collects the CustomizedView descendants of v and calls UnregisterCallback on each;
	 * reregisterOfView does the same with ReregisterCallback.
	 */
	void unregisterOfView(View v){
		getAllView(v);
		for(int i=0;i<allView.size();i++){
			if(allView.get(i) instanceof CustomizedView){
				((CustomizedView)allView.get(i)).UnregisterCallback();
			}
		}
	}
	
	void reregisterOfView(View v){
		getAllView(v);
		for(int i=0;i<allView.size();i++){
			if(allView.get(i) instanceof CustomizedView){
				((CustomizedView)allView.get(i)).ReregisterCallback();
			}
		}
	}
	protected void setup(){
		mMiniPlayer = new MiniPlayerView(this, MiniPlayerView.TYPE.GENERAL);
		View decor = getWindow().getDecorView();
		((ViewGroup) decor).addView(mMiniPlayer);
		// An activity whose simple class name is Setting keeps NotifyView off its decor view,
		// though updateVisibility is still called below.
		if (!this.getClass().getSimpleName().equals("Setting")) {
			mNotifyView = NotifyView.getInstance(this);
			// A view can have only one parent, so the shared NotifyView is detached first;
			// otherwise addView would throw.
			mNotifyView.removeFromParent();
			((ViewGroup) decor).addView(mNotifyView);
		}
		NotifyView.getInstance(TemplateActivity.this).updateVisibility();
		InstanceParameters param = MediaController.getInstance()
				.getInstanceParameters("song");
		// Shows the player only for a song instance with an index of 0 or more, and only when the
		// player is enabled.
		if (param != null && param.mWhich.equals("song")
				&& param.mCurrIndex >= 0 && mMiniPlayerEnabled) {
			mMiniPlayer.setVisibility(View.VISIBLE);
			mMiniPlayer.refreshInfo();
		} else {
			mMiniPlayer.setVisibility(View.GONE);
		}
		
		// Only the open listener depends on mMiniPlayerEnabled; the close listener below is
		// registered in every case.
		if(mMiniPlayerEnabled){
			EventManager.getInstance().registerListener(
					GlobalEvent.getInstance(
							GlobalEvent.TYPE.MINIPLAYER_GENERAL_OPEN).getSignature(),
					mMiniPlayerCallback);
		}		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(
						GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE).getSignature(),
				mMiniPlayerCloseCallback = new IEventCallback() {

					@Override
					public void progress(Event src, int percent,
							String message) {
					}

					@Override
					public void result(Event source, Object result) {
						// Uses the same polling as the open path, but restores MATCH_PARENT as
						// soon as the view is laid out, whatever its padding.
						new Thread() {
							int retryCount = 0;

							public void run() {
								while (retryCount < 100) {
									try{
									if (mCurrentView.getHeight() != 0
											&& mCurrentView.getLayoutParams() != null) {
											changeViewHeight.sendMessage(changeViewHeight.obtainMessage(1,
													ViewGroup.LayoutParams.MATCH_PARENT, 0));
											break;
										} else {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									}
									catch(Exception e)
									{e.printStackTrace();}
									++retryCount;
								}
							}
						}.start();
					
					}
				});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Branches are tested in order: search key up opens Search, back key up closes an open
		// mini player and otherwise finishes, and other keys go to the default dispatch.
		boolean ret = true;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
				&& event.getAction() == KeyEvent.ACTION_UP) {
			Intent intent = new Intent(this, Search.class);
			startActivity(intent);
		} else if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
				&& mMiniPlayer.isOpen()) {
			mMiniPlayer.close();
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mMiniPlayer.isOpen()) {
			// back key down is consumed; the action happens on key up
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// back key down is consumed; the action happens on key up
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	@Override
	protected void onDestroy() {
		// Removes every listener registered by onCreate and setup; the close listener is removed
		// only if it was created.
		EventManager.getInstance().unregisterListener(mMountedCallback);
		EventManager.getInstance().unregisterListener(mUnMountedCallback);
		EventManager.getInstance().unregisterListener(mKilledCallback);
		EventManager.getInstance().unregisterListener(mMiniPlayerCallback);
		if (mMiniPlayerCloseCallback != null) {
			EventManager.getInstance().unregisterListener(mMiniPlayerCloseCallback);
		}
		SharedPreferences preferenceSettings = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);
		preferenceSettings.edit().clear().commit();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mMiniPlayer != null) {
			mMiniPlayer.refreshInfo();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.hamimusic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is ignored, and this method always returns true.
		super.onOptionsItemSelected(item);

		if (mIsMenuEnabled) {
			switch (item.getItemId()) {
			case R.id.main_tab:
				if (mMiniPlayer != null) {
					mMiniPlayer.close();
				}
				Intent mainIntent = new Intent(this, MainTab.class);
				// REORDER_TO_FRONT brings an existing MainTab instance forward instead of creating
				// another; a BACK event is then fired.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(mainIntent);
				EventManager.getInstance().execute(
						GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
				break;
			case R.id.now_playing:
				// Opens the mini player only if it is showing, then shows the current playlist
				// through SonglistDetail.
				if (mMiniPlayer != null
						&& mMiniPlayer.getVisibility() == View.VISIBLE) {
					mMiniPlayer.open();
				}
				Intent currIntent = new Intent(this, SonglistDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("list_name", "現正播放清單");
				bundle.putInt("listtype", SonglistDetail.SONGLIST_CURRPLAY);
				currIntent.putExtras(bundle);
				startActivity(currIntent);
				break;
			case R.id.download_list:
				List<Event> events = AuthEvent.getInstance().getSubEvents();
				for (Event event : events) {
					EventManager.getInstance().execute(event);
				}
				QueryMeEvent me = QueryMeEvent.getInstance();
				EventManager.getInstance().execute(me);
				break;
			case R.id.hami_store:
				Intent intent_web = new Intent();   
				intent_web.setData(Uri.parse(HamiMusic.STORE_URL));                    
				intent_web.setAction(Intent.ACTION_VIEW);
				startActivity(intent_web);
				break;
			case R.id.setting:
				Intent intent = new Intent(this, Setting.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case R.id.exit:
				// EXIT is the event KilledCallback listens for; its onKilled stops playback and
				// finishes. The caches are then cleared.
				EventManager.getInstance().execute(
						GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT));
				ResourceManager.getInstance().clearAllCache();
				break;
			}
		}
		return true;
	}

	public final void disableMenu() {
		this.mIsMenuEnabled = false;
	}

	public final void enableMenu() {
		this.mIsMenuEnabled = true;
	}
	
	

	public final void setView(View view) {
		mCurrentView = view;
	}

	/**
	 * Inflates with no parent, so the root's layout params stay null until the view is attached,
	 * and the height threads wait until then.
	 */
	public final void setView(int viewID) {
		LayoutInflater inflater = null;
		if (inflater == null) {
			inflater = LayoutInflater.from(this);
		}
		mCurrentView = inflater.inflate(viewID, null);
	}

	public final void disableMiniPlayer(){
		mMiniPlayerEnabled = false;
	}

	public final void enableMiniPlayer(){
		mMiniPlayerEnabled = true;
	}
	
	class MiniPlayerCallback implements IEventCallback{

		@Override
		public void progress(Event src, int percent, String message) {
			
		}

		@Override
		public void result(Event source, Object result) {
			new Thread() {
				int retryCount = 0;

				public void run() {
					// Ignores the open event while the view is already shrunk, so a repeated event
					// does not subtract 80 dp twice.
					if(!mMiniPlayerIsOpen){
						while (retryCount < 100) {
							try{
							if (mCurrentView.getHeight() != 0
									&& mCurrentView.getLayoutParams() != null) {
								
								if(mCurrentView.getPaddingBottom()==0){
									changeViewHeight.sendMessage(changeViewHeight.obtainMessage(0,
											mCurrentView.getHeight()
											- (int) (80 * HamiMusic.DISPLAY_METRICS.density), 0));
									break;
								}
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							}
							catch(Exception e){
								e.printStackTrace();
							}
							++retryCount;
						}
					}
				}
					
				
			}.start();
		}
		
	}
	
	class MountedCallback implements IEventCallback {
		@Override
		public void progress(Event src, int percent, String message) {
		}

		@Override
		public void result(Event source, Object result) {
			onMounted();
		}
	}
	
	class UnMountedCallback implements IEventCallback {
		@Override
		public void progress(Event source, int percent, String result) {
		}

		@Override
		public void result(Event source, Object result) {
			onUnMounted();
		}
	};
	class KilledCallback implements IEventCallback{
		

		@Override
		public void result(Event src, Object obj) {
			onKilled();
			
		}

		@Override
		public void progress(Event src, int percent, String message) {
			
		}
		
	}
	void onKilled(){
		MediaController.getInstance().stop();
		finish();
	}
}
