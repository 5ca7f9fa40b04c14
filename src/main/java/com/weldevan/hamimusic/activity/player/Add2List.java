/*
 * Adds one song, passed as the "song" extra, to the user's saved songlists or to a new one.
 * onCreate asks DataManager for the lists asynchronously, then builds one checkbox row per list on
 * the UI thread. mViewList and mSonglistList are kept in the same order, so row i belongs to list
 * i. OK appends the song to every checked list and saves each one. It also creates a new list from
 * the text field unless a list with the same account and name already exists. Cancel just closes
 * the screen.
 */
package com.weldevan.hamimusic.activity.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;

import java.util.ArrayList;
import java.util.List;

public class Add2List extends ChangeViewTemplateActivity implements android.view.View.OnClickListener{
	
	/**
	 * Holds either a song id or a path. It is stored verbatim inside a songlist's LIST string.
	 */
	String mSongIdOrPath 	= null;
	ScrollView mScrollView 	= null;
	LinearLayout mContainer = null;
	EditText mNew			= null;
	Button mOk 				= null;
	Button mCancel 			= null;
	
	/**
	 * This list is replaced by the one DataManager returns. Index i here matches row i in
	 * mViewList because both are filled in the same loop.
	 */
	List<SonglistDBean> 	mSonglistList 	= new ArrayList<SonglistDBean>();
	List<EntryView>			mViewList		= new ArrayList<EntryView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setView(LayoutInflater.from(this).inflate(R.layout.add2list, null));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add2list);
		
		Bundle bundle = getIntent().getExtras();
        mSongIdOrPath = bundle.getString("song");
        
        if ( mSongIdOrPath == null || mSongIdOrPath.length() == 0)
        	finish();
		
		mScrollView = (ScrollView) findViewById(R.id.add2list_scroll);
		mContainer  = (LinearLayout) findViewById(R.id.add2list_container);
		mNew 		= (EditText) findViewById(R.id.add2list_new);
		mOk 		= (Button) findViewById(R.id.add2list_ok);
		mCancel 	= (Button) findViewById(R.id.add2list_cancel);

	    mOk.setOnClickListener(this);
	    mCancel.setOnClickListener(this);
	    
	    DataManager.getInstance().getMySonglist(new IDataGetCallback(){
			@Override
			public void getData(Object d) {
				// If the callback gets null or a non-List, no rows are built and the list stays
				// empty. The cast to List<SonglistDBean> is unchecked.
				if ( d != null && d instanceof List){
					mSonglistList = (List<SonglistDBean>) d;
					
					// runOnUiThread runs the row-building block on the UI thread, so views are
					// added there whatever thread calls getData.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This locks the same list object as the duplicate check in onClick,
							// so the loop and the check do not run on the list at the same time.
							synchronized (mSonglistList) {
								for (SonglistDBean bean : mSonglistList){
									EntryView ev = new EntryView(Add2List.this);
									ev.setName(bean.NAME);
									mViewList.add(ev);
									mContainer.addView(ev);
								}
							}
						}
					});
				}
			}
			
		
	    	
	    });
	   
	    
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add2list_ok:
			// Every checked row is handled. finish() only requests the close, so the loop
			// continues and the new-list step below still runs.
			for (int i = 0; i < mViewList.size(); i++) {
				if (mViewList.get(i).isChecked()) {
					SonglistDBean bean = mSonglistList.get(i);
					
					
					// A pipe separates entries. For example, a LIST of "a|b" plus song "x" becomes
					// "a|b|x", while an empty LIST becomes just "x" with no leading pipe.
					if ( bean.LIST.length() > 0)
						 bean.LIST += "|";
					
					bean.LIST += mSongIdOrPath;
					
					DataManager.getInstance().addMySonglist(bean);
					Toast.makeText(this, "已將歌曲加入清單"+bean.NAME, Toast.LENGTH_SHORT).show();
					
					finish();
				}
			}
			
			// If the name field is empty, no new list is created.
			if (mNew.getText().toString().length() != 0) {
				try {
					
					// The bean constructor can throw the two database exceptions caught below.
					// Each one leaves the screen open with a failure toast.
					SonglistDBean bean 		= new SonglistDBean(this);
					bean.ACCOUNT 			= HamiMusic.getAccount(Add2List.this);
					bean.NAME				= mNew.getText().toString();
					bean.LIST  				= mSongIdOrPath;
					
					boolean isRepeat = false;
					
					synchronized (mSonglistList) {
						 // The match is exact and case-sensitive on both account and name. For
						 // example, "Rock" and "rock" count as different lists.
						 for (SonglistDBean d : mSonglistList) 
							 if (d.ACCOUNT.equals(bean.ACCOUNT) && d.NAME.equals(bean.NAME) ){
								 isRepeat = true;
								 break;
							 }
					}
					 
					//Not repeat
					if (!isRepeat){
						// The field is cleared before saving, so the typed name no longer shows
						// once the list is stored.
						mNew.setText("");
						DataManager.getInstance().addMySonglist(bean);
						Toast.makeText(this, "已將歌曲加入清單"+bean.NAME, Toast.LENGTH_SHORT).show();
						finish();
						
					}
					else
						Toast.makeText(this, "清單重複", Toast.LENGTH_SHORT).show();
				} catch (UnsupportedTypeException e) {
					e.printStackTrace();
					Toast.makeText(this, "無法加入清單", Toast.LENGTH_SHORT).show();
				} catch (DatabaseUnavailableException e) {
					e.printStackTrace();
					Toast.makeText(this, "無法加入清單", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.add2list_cancel:
			finish();
			break;
		}
	}
		
	/**
	 * One row of the list, inflated from add2list_list_body and attached to itself. Its checkbox
	 * decides whether the matching songlist is updated.
	 */
	class EntryView extends RelativeLayout{

		TextView mText 		= null;
		CheckBox mCheckBox 	= null;
		
		public EntryView(Context context) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			inflater.inflate(R.layout.add2list_list_body, this, true);
			
			mText = (TextView) findViewById(R.id.add2list_list_body_name);
			mCheckBox = (CheckBox) findViewById(R.id.add2list_list_body_checkbox);
		}

		public void setChecked(boolean check) {
			mCheckBox.setChecked(check);
		}
		
		public void setName(String name) {
			mText.setText(name);
		}
		
		public boolean isChecked() {
			return mCheckBox.isChecked();
		}
		
	}
}
