/*
 * Shrinks the view given to setView while the song mini player is open, restores it when the
 * player closes, and toggles the callbacks of CustomizedView descendants across pause and resume.
 * Worker threads poll the view until it is laid out, then post the new height to changeViewHeight,
 * which applies it and records whether the player is open. onCreate registers the open and close
 * listeners, and onDestroy removes them.
 */
package com.weldevan.hamimusic.activity.template;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.CustomizedView;

import java.util.ArrayList;
import java.util.List;

public class ChangeViewTemplateActivity extends BaseActivity {
	boolean mIsMenuEnabled = true;
	/**
	 * Set only by changeViewHeight: true after a shrink message and false after a restore. The
	 * open paths skip their work while it is true.
	 */
	boolean mMiniPlayerIsOpen = false;
	/**
	 * Filled by getAllView, which only appends, so onResume and onPause clear it before each walk.
	 */
	private List<View> allView = new ArrayList<View>();
	int height;
	/**
	 * 在有播放器的時候，會有需要改變view高度的需求，統一由這個物件協助處理
	 */
	View mCurrentView; 
	
	ViewGroup.LayoutParams param;

	/**
	 * Built with the activity on the main thread, so heights computed by the worker threads are
	 * applied to the layout params there.
	 */
	Handler changeViewHeight = new Handler() {

		// what 0 means shrink and what 1 means restore, and arg1 carries the height, for example
		// 1040 px or MATCH_PARENT.
		@Override
		public void handleMessage(Message msg) {
			param = mCurrentView.getLayoutParams();
			param.height = msg.arg1;
			mCurrentView.setLayoutParams(param);
			mMiniPlayerIsOpen = msg.what == 0;
		}
	};
	MiniPlayerCallback mMiniPlayerCallback= new MiniPlayerCallback();
	private IEventCallback mMiniPlayerCloseCallback;
	
	/**
	 * Depth-first walk that appends the CustomizedView instances found under v; a null or
	 * non-ViewGroup v adds nothing.
	 */
	void getAllView(View v) {
		if (v instanceof ViewGroup) {
			if(v instanceof CustomizedView){
				allView.add(v);
			}
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				getAllView(((ViewGroup) v).getChildAt(i));
				if(((ViewGroup) v).getChildAt(i) instanceof CustomizedView){
					allView.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without this clear, views collected on the last pass would get their callbacks called
		// again, because getAllView appends.
		if(!allView.isEmpty()){
			allView.clear();
		}
		reregisterOfView(mCurrentView);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!allView.isEmpty()){
			allView.clear();
		}
		unregisterOfView(mCurrentView);
	}
	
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(
						GlobalEvent.TYPE.MINIPLAYER_GENERAL_OPEN).getSignature(),
				mMiniPlayerCallback);
		// Runs only when the song mini player is already open at creation. The thread retries up
		// to 100 times and sleeps a second while the view is unset or not laid out, so it gives up
		// after about 100 seconds.
		if (MediaController.getInstance().isMiniPlayerOpen("song")
				&& !mMiniPlayerIsOpen) {
			
			new Thread() {
				int retryCount = 0;

				public void run() {
					while (retryCount < 100) {
						try{
						if (mCurrentView != null && mCurrentView.getHeight() != 0
								&& mCurrentView.getLayoutParams() != null) {
							
							// With nonzero bottom padding a pass neither sleeps nor sends, so the
							// remaining retries run straight through with no height change.
							if(mCurrentView.getPaddingBottom()==0){
								// Subtracts 80 dp in pixels, truncated: at density 1.5 that is
								// 120, so a 1000 px view becomes 880.
								int newHeight = mCurrentView.getHeight()
										- (int) (80 * HamiMusic.DISPLAY_METRICS.density);
								changeViewHeight.obtainMessage(0, newHeight, 0).sendToTarget();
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
			}.start();
		
		} 
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(
						GlobalEvent.TYPE.MINIPLAYER_GENERAL_CLOSE).getSignature(),
				mMiniPlayerCloseCallback = new IEventCallback() {

					@Override
					public void progress(Event src, int percent,
							String message) {
					}

					@Override
					public void result(Event source, Object result) {
						new Thread() {
							int retryCount = 0;

							public void run() {
								while (retryCount < 100) {
									try{
									if (mCurrentView.getHeight() != 0
											&& mCurrentView.getLayoutParams() != null) {
											changeViewHeight.obtainMessage(1, ViewGroup.LayoutParams.MATCH_PARENT, 0).sendToTarget();
											break;
										}else {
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
	protected void onDestroy() {
		EventManager.getInstance().unregisterListener(mMiniPlayerCallback);
		EventManager.getInstance().unregisterListener(mMiniPlayerCloseCallback);
		super.onDestroy();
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
									int newHeight = mCurrentView.getHeight()
											- (int) (80 * HamiMusic.DISPLAY_METRICS.density);
									changeViewHeight.obtainMessage(0, newHeight, 0).sendToTarget();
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

	/**
	 * Until this is called, onResume and onPause walk nothing and the height threads have no
	 * target.
	 */
	public final void setView(View view) {
		mCurrentView = view;
	}

}
