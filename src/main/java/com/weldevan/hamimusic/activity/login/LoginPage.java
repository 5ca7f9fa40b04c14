/*
 * Shows the login form from the by_login_page layout and sends an AuthEvent through EventManager
 * once both fields are filled. An indeterminate progress dialog stays up until the inner
 * loginCallback posts to dismissHandler. On result code 0 the callback sets LOGING_SUCCESS as the
 * activity result, queues a GetCurrentCaseEvent and finishes. While the page is alive, its class
 * name is kept in the LAST_ACTIVITY preferences. onDestroy clears those preferences and cancels
 * the auth request by its signature. Releasing the back key sends a global EXIT_LOGIN event and
 * returns BACK to the caller.
 */
package com.weldevan.hamimusic.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GetCurrentCaseEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;

public class LoginPage extends Activity {
	
	/**
	 * PROGRESSDIALOG and LOGING_SUCCESS share the value 0 but never clash. The first is a dialog
	 * id for showDialog and onCreateDialog, and the second is an activity result code.
	 */
	public static final int PROGRESSDIALOG  = 0;
	public static final int LOGING_SUCCESS	= 0;
	public static final int BACK	 		= 1;
	
	private EditText mAccount;
	private EditText mPassword;	
	private ImageView mForgotPwd;
	private ImageView mLogin;
	private ImageView mJoin;
	private CheckBox  mHoldInfo;
	private Handler mOnLoginHandler;
	
	/**
	 * These getters read the live widget state each time they are called, so they reflect whatever
	 * is currently typed or checked.
	 */
	public String getAccount(){ return mAccount.getText().toString();}
	public String getPassword() { return mPassword.getText().toString();}
	public boolean isRemember() { return mHoldInfo.isChecked();}
		
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			// Back is consumed on ACTION_DOWN so that only the release triggers the exit path. The
			// press is not also handled by the default behaviour.
			if ( event.getAction() == KeyEvent.ACTION_DOWN )
				return true;
			else if ( event.getAction() == KeyEvent.ACTION_UP) {
				// The release broadcasts EXIT_LOGIN, sets BACK as the activity result and
				// finishes. The key-up event then still passes to super.dispatchKeyEvent.
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_LOGIN));
				setResult(BACK);
				finish();
			}
		 }
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.by_login_page);
		
		//Activity for last running
		SharedPreferences settings = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);		
		// commit() writes synchronously, so the stored name is on disk before the view is wired
		// up. It records this page as the last running activity until onDestroy clears the file.
		settings.edit().putString("activity", LoginPage.this.getClass().getCanonicalName()).commit(); 
			
		mAccount 	= (EditText)  findViewById(R.id.setting_login_account);
		mPassword 	= (EditText)  findViewById(R.id.setting_login_password);
		mForgotPwd  = (ImageView) findViewById(R.id.setting_login_forgot_btn);
		mLogin 		= (ImageView) findViewById(R.id.setting_login_btn);
		mJoin 		= (ImageView) findViewById(R.id.setting_join_btn);
		mHoldInfo	= (CheckBox)  findViewById(R.id.setting_login_hold_account);
		
		mJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Both the join and forgot-password buttons open a web page with ACTION_VIEW, in
				// whatever app the system picks for the URI.
				intent.setData(Uri.parse("http://portal.example/member/Agreement_nc.jsp"));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
			}
		});
		mForgotPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setData(Uri.parse("http://portal.example/member/ForgetPasswd.jsp"));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
			}
		});
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				// If either field is empty, the click does nothing: no dialog is shown and no
				// event is sent.
				if (	mAccount.getText().length() == 0 || 
						mPassword.getText().length() == 0)
					return;
				
				// This message goes out before the request is sent, so it marks an attempt rather
				// than a confirmed login. It is sent only when a handler is set.
				if (mOnLoginHandler != null)
					mOnLoginHandler.sendEmptyMessage(LOGING_SUCCESS);
				
				AuthEvent loginEvent = AuthEvent.getInstance(mAccount.getText().toString(), mPassword.getText().toString());
				loginEvent.addCallback(new loginCallback());
				// The dialog is shown before execute(), so it is already visible while the request
				// runs.
				showDialog(PROGRESSDIALOG);
				EventManager.getInstance().execute(loginEvent);
				
			}
		});
	}
	
	/**
	 * This handler is created with the activity on the UI thread. Posting to it therefore runs
	 * dismissDialog on that thread, whatever thread delivers the login result.
	 */
	Handler dismissHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismissDialog(PROGRESSDIALOG);
		};
	};
	
	class loginCallback implements IEventCallback {

		@Override
		public void progress(Event event, int progress, String tmpPath) {}
		@Override
		public void result(Event event, Object result) {
			// The dialog is dismissed for every result code, before the code is checked.
			dismissHandler.sendEmptyMessage(0);
			if(  ((ConnectionBean)result).getResultCode() ==  0  )
			{

				// A result code of 0 means success. The caller receives LOGING_SUCCESS, the
				// current-case data is requested, and the page closes.
				setResult(LOGING_SUCCESS);
				GetCurrentCaseEvent mGcaseEvent=GetCurrentCaseEvent.getInstance();
				EventManager.getInstance().execute(mGcaseEvent);
				finish();
			}
			else
			{
				try{
					if( ((ConnectionBean)result).getResultCode() ==  1008)
					{
						
							
					}					
				}
				catch(Exception e){}
			}
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
		case (PROGRESSDIALOG):
				// The dialog can be cancelled with back. Cancelling it does not call
				// EventManager.cancel, so the request keeps running.
				ProgressDialog dd = new ProgressDialog(this);
				dd.setMessage("登入中，請稍待");
				dd.setIndeterminate(true);
				dd.setCancelable(true);
				return dd;
		}
		
		// Any other dialog id falls through to the default Activity handling.
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onDestroy() {

		// A fresh AuthEvent is built from the current field text only to get its signature, which
		// is then passed to cancel().
		EventManager.getInstance().cancel(AuthEvent.getInstance(mAccount.getText().toString(), mPassword.getText().toString()).getSignature());
		SharedPreferences settings = getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE);		
		// clear() empties the whole LAST_ACTIVITY file, not just the "activity" key written in
		// onCreate.
		settings.edit().clear().commit();
		super.onDestroy();
	}
	
}
