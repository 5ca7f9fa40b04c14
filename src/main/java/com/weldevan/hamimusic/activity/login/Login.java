/*
 * Builds a vertical form in code with account and password fields and a column of buttons, then
 * uses it to log in. Submit wraps the typed credentials in an AuthEvent, registers this activity
 * as its callback and hands it to the EventManager. When the event reports back, result() reads
 * the ConnectionBean's result code and opens MainTab only for code 0. Setting opens the Setting
 * activity, and the remaining buttons have no visible effect.
 */
package com.weldevan.hamimusic.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;

public class Login extends Activity implements IEventCallback {
	
	/*Layout Field*/
	LinearLayout layout;
	EditText account;
	EditText password;
	Button submit;
	Button download;
	Button action;
	Button setting;
	Button play;
	Button share;
	Handler prepared = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		};
	};
	Handler idleHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		};
	};
	Handler resultHandler = new Handler(){
		public void handleMessage (android.os.Message msg) {
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		account = new EditText(this);
		account.setHint("account");
		account.setText("0900000000");
		password = new EditText(this);
		password.setHint("password");
		password.setText("YOUR_PASSWORD");
		submit = new Button(this);
		download = new Button(this);
		action = new Button(this);
		play = new Button(this);
		setting = new Button(this);
		share = new Button(this);
		
		submit.setText("Submit");
		download.setText("Download");
		action.setText("action");
		setting.setText("Setting");
		share.setText("share");
		play.setText("play");
		// The credentials are read when the button is clicked, not when the form is built. The
		// activity is registered before execute() so that result() receives the outcome of this
		// request.
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AuthEvent event = AuthEvent.getInstance(account.getText().toString() , password.getText().toString());
				event.addCallback(Login.this);
				EventManager.getInstance().execute(event);
			}
		});
		// Opens the settings screen on top of this one. This activity stays on the back stack
		// beneath it.
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this,Setting.class));
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// The order of the addView calls fixes the top-to-bottom order of the widgets on screen.
		// Download, action and play have no listeners, so tapping them has no effect.
		layout.addView(account);
		layout.addView(password);
		layout.addView(submit);
		layout.addView(download);
		layout.addView(action);
		layout.addView(play);
		layout.addView(setting);
		layout.addView(share);
		setContentView(layout);
	}

	/**
	 * Progress updates are ignored, so the form gives no feedback while authentication runs.
	 */
	@Override
	public void progress(Event event, int progress, String tmpPath) {
		
	}

	@Override
	public void result(Event event, Object result) {
		// The result must be a ConnectionBean; any other type throws ClassCastException here. Code
		// 0 opens the main tabs, and any other code leaves the user on this form with no message.
		int resultCode =  ((ConnectionBean)result).getResultCode();
		if (resultCode == 0){
			startActivity(new Intent(this, MainTab.class));
		}
		
	}
	
	
}
