/*
 * Lets a user write a post of at most 40 characters about an album, singer or song and send it to
 * the networks their account syncs with. onCreate stores the launching intent's extras before it
 * builds MusicShareView, because the view's constructor calls init, which reads them. init
 * requests the stored user record. The record reaches snsHandler as message 0, which sets the
 * three network icons and flags. Posting builds a comma-separated network list and runs a
 * MusicShareEvent through EventManager. On result code 0 it writes a local status row and raises
 * the user's share count, and `handler` reports the outcome and finishes on success.
 */
package com.weldevan.hamimusic.activity.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.activity.template.TemplateActivity;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.event.MusicShareEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QueryMySnsEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.view.NotifyView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class MusicShare extends TemplateActivity
{
    /**
     * Target codes compared with the "share_target" extra in init; any other value leaves
     * mShareTarget empty and the title text unchanged.
     */
    public static int SHARE_TARGET_ALBUM = 0;
    public static int SHARE_TARGET_SINGER = 1;
    public static int SHARE_TARGET_SONG = 2;
    /**
     * The preferences file is named after QueryMeEvent's simple class name; init reads the three
     * keys below from it with default "0", and only "1" enables a network.
     */
    private static final String PREF_USER = QueryMeEvent.class.getSimpleName();  
    private static final String PREF_USER_SYNCFB = "syncfb";
    private static final String PREF_USER_SYNCPK = "syncpk";
    private static final String PREF_USER_SYNCTW = "syncTW";
    /**
     * Opened in a browser by the settings button; onStart re-queries sync settings when the user
     * comes back.
     */
    private static String SNS_SETTING = "http://musicstore.example/mys/set_micro";
    
    private MusicShareView mMusicShareView;
    private EditText mPostContent;
    private ImageView mFBIcon;
    private ImageView mPUIcon;
    private ImageView mTWIcon;
    private Button mPost, mCancel, mSnsSetting;
    private TextView mContentSize;
    private TextView mTitle;
    private TextView mShareContent;
    private String mShareTitle;
    /**
     * Network names of the enabled flags, each followed by a comma, including the last one; two
     * enabled networks give two names and two commas. It is rebuilt on every post tap and also
     * stored in the status row.
     */
    private String SNS = "";
    private String mShareTarget = "";
    private String mShareId = "";
    private String mAlbumId = "";
    /**
     * Set when the settings page is launched and consumed once by onStart.
     */
    private boolean mSNSSettingFlag = false;
    /**
     * These flags always match their icon's visibility: init sets them from preferences,
     * snsHandler overwrites them from the user record, and the post button reads them.
     */
    private boolean mFBStatus = false;
    private boolean mPlurkStatus = false;
    private boolean mTWStatus = false; 
    /**
     * Extras of the launching intent; init dereferences this, so the intent must carry extras.
     */
    private Bundle bundle;
    private LinearLayout defaultContent;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Must come before the view is built, since the MusicShareView constructor runs init,
    	// which reads bundle.
    	bundle = this.getIntent().getExtras();
        mMusicShareView = new MusicShareView(this);
        setView(mMusicShareView);
        disableMiniPlayer();
        super.onCreate(savedInstanceState);
        setContentView(mMusicShareView);
        // Records this class's canonical name under "activity"; onDestroy clears the whole
        // LAST_ACTIVITY file, not just this key.
        getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE).edit().putString("activity", getClass().getCanonicalName()).commit();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs only after the settings button was used; the flag is cleared first so later
        // restarts do not repeat the query.
        if ( mSNSSettingFlag ) {
            mSNSSettingFlag = false;
            QueryMySnsEvent query = QueryMySnsEvent.getInstance();
            EventManager.getInstance().execute(query);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in init; it uses the same mDataCallback instance so the same
        // listener is removed.
        DataManager.getInstance().unregisterUserDataListener(mDataCallback);
        getSharedPreferences("LAST_ACTIVITY", MODE_PRIVATE).edit().clear().commit();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the login page, started in DataCallback.onComplete, closes this
        // screen; the request code is not checked, and other results keep the screen open.
        if (resultCode == 1) {
            this.finish();
        }
    }
    
    /**
     * Inflates the share layout into itself, binds the widgets into the outer activity's fields,
     * then calls init to fill and wire them.
     */
    class MusicShareView extends RelativeLayout
    {
        
        public MusicShareView(Context context)
        {
            super(context);
            
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.by_music_share, this, true);
            defaultContent = (LinearLayout)findViewById(R.id.default_content);
            mPostContent = (EditText) findViewById(R.id.share_content);
            mFBIcon = (ImageView) findViewById(R.id.share_icon_fb);
            mPUIcon = (ImageView) findViewById(R.id.share_icon_pu);
            mTWIcon = (ImageView) findViewById(R.id.share_icon_tw);
            mPost = (Button) findViewById(R.id.share_ok);
            mCancel = (Button) findViewById(R.id.share_cancel);
            mContentSize = (TextView) findViewById(R.id.share_size_of_content);
            mTitle = (TextView) findViewById(R.id.share_title);
            mShareContent = (TextView) findViewById(R.id.share_content_title);
            mSnsSetting = (Button) findViewById(R.id.share_sns_setting);
            // init uses every field bound above, so it has to run last.
            init();
         }
        
        public void init()
        {
            // getInt returns 0 when the key is missing, which equals SHARE_TARGET_ALBUM, so a
            // missing target is treated as an album share.
            int mTarget = bundle.getInt("share_target");
            mShareId = bundle.getString("share_id");
            mAlbumId = bundle.getString("album_id");
            mShareTitle = bundle.getString("share_content");
            if (mTarget == SHARE_TARGET_ALBUM) {
                mShareTarget = "album";
                mTitle.setText("專輯分享");
            }else if (mTarget == SHARE_TARGET_SINGER) {
                mShareTarget = "singer";
                mTitle.setText("歌手分享");
            }else if (mTarget == SHARE_TARGET_SONG) {
                mShareTarget = "song";
                mTitle.setText("歌曲分享");
            }
            mShareContent.setText(mShareTitle);
            DataManager.getInstance().registerUserDataListener(mDataCallback);
            // The user record is forwarded to snsHandler as message 0 instead of touching views
            // here, so the icons change on the thread that owns snsHandler.
            DataManager.getInstance().getUser(HamiMusic.getAccount(MusicShare.this),
                    new IDataGetCallback() {
                        @Override
                        public void getData(Object paramObject) {
                            Message msg = snsHandler.obtainMessage(0);
                            msg.obj = paramObject;
                            snsHandler.sendMessage(msg);
                        }
                    }
            );
            // Caps the post at 40 characters, matching the counter's "/40". setText goes through
            // this filter too, so text appended from the spinner is cut at 40.
            mPostContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
            mPostContent.setSelection(mPostContent.length());
            mSnsSetting.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent_web = new Intent();
                    intent_web.setData(Uri.parse(SNS_SETTING));
                    intent_web.setAction("android.intent.action.VIEW");
                    MusicShare.this.startActivity(intent_web);
                    // Set after launching the browser so that the next onStart refreshes the sync
                    // settings.
                    mSNSSettingFlag = true;
                }
            });
            mPostContent.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    // Shows the current length against the cap, e.g. 12 typed characters show
                    // "12/40".
                    mContentSize.setText(Integer.toString(s.length()) + "/" + 40);
                }
            });
            mPost.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // An empty post only shows a notice dialog, and nothing is sent.
                    if (mPostContent.length() == 0) {
                        new AlertDialog.Builder(MusicShare.this)
                        .setTitle("注意")
                        .setMessage("請輸入分享內容")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }

                                }
                                ).show();
                    } else {
                        // Reset on every tap so a second tap does not add the names twice.
                        SNS = "";
                        if (mFBStatus == true) {
                            SNS += "facebook" + ",";
                        }
                        if (mPlurkStatus == true) {
                            SNS += "plurk" + ",";
                        }
                        if (mTWStatus == true) {
                            SNS += "twitter" + ",";
                        }
                        MusicShareEvent shareEvent = MusicShareEvent.getInstance(SNS, mShareTarget, mShareId, "1" , mPostContent.getText().toString());
                        shareEvent.account = HamiMusic.getAccount(getContext());
                        shareEvent.addCallback(new IEventCallback()
                        {
                            @Override
                            public void result(Event paramEvent, Object paramObject)
                            {
                                // Assumes the event result is a ConnectionBean; code 0 is success,
                                // and any other code leads to the failure toast.
                                int resultCode = ((ConnectionBean) paramObject).getResultCode();
                                EventManager.getInstance();
                                if (resultCode == 0) {

                                    // Writes the local copy of the share once the user record is
                                    // fetched; the success message below is sent without waiting
                                    // for this callback.
                                    DataManager.getInstance().getUser(HamiMusic.getAccount(MusicShare.this), new IDataGetCallback() {

                                        @Override
                                        public void getData(Object paramObject) 
                                        {
                                            UserDBean userDbean = (UserDBean)paramObject;
                                            try {
                                                UserStatusDBean statusDBean = new UserStatusDBean(MusicShare.this);
                                                statusDBean.setMessage(mPostContent.getText().toString());
                                                statusDBean.setPrivacy("1");
                                                statusDBean.setShareId(mShareId);
                                                statusDBean.setAlbumId(mAlbumId);
                                                statusDBean.setShareNickName(userDbean.nickname);
                                                statusDBean.setShareSNS(SNS);
                                                statusDBean.setStatusType("");
                                                statusDBean.setShareTarget(mShareTarget);
                                                // Album shares get a suffix word appended to the
                                                // stored title; singer and song titles are stored as
                                                // given.
                                                if (mShareTarget.equals("album")) {
                                                    statusDBean.setShareTitle(mShareTitle + " 專輯");
                                                }else{
                                                    statusDBean.setShareTitle(mShareTitle);
                                                }
                                                // Seconds since the epoch as a string, e.g.
                                                // 1700000000123 ms becomes "1700000000".
                                                statusDBean.setShareTime(Long.toString(System.currentTimeMillis()/1000));
                                                statusDBean.setShareUserName(userDbean.ACCOUNT); 
                                                statusDBean.setPicVersion(userDbean.pic_version);
                                                // countShare must be a decimal string; a non-numeric
                                                // value throws NumberFormatException, which neither
                                                // catch below handles.
                                                int shareCount = Integer.parseInt(userDbean.countShare) + 1;
                                                userDbean.setShareCount(Integer.toString(shareCount));
                                                // The status row is inserted before the user row is
                                                // updated; either database exception is only
                                                // printed, and the remaining step is skipped.
                                                DataManager.getInstance().insertStatus(statusDBean);
                                                DataManager.getInstance().updateUser(userDbean);
                                            } catch (UnsupportedTypeException e) {
                                                e.printStackTrace();
                                            } catch (DatabaseUnavailableException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                    });
                                    // What 0 and 1 mean for `handler`: 0 is success (toast, then
                                    // finish) and 1 is failure (toast, screen stays).
                                    handler.sendEmptyMessage(0);
                                 } else {
                                     handler.sendEmptyMessage(1);
                                 }
                            }
                            
                            @Override
                            public void progress(Event paramEvent, int paramInt, String paramString)
                            {
                            }
                        });
                        EventManager.getInstance().execute(shareEvent);
                        // `handler` dismisses this notice with the same text, so the two strings
                        // must stay identical.
                        NotifyView.getInstance(MusicShare.this).issue("正在發佈音樂分享");
                    } 
                }
            });
            
            mCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Leaves without posting anything.
                    MusicShare.this.finish();
                }
            });
            
            // spinner of preset phrases that are appended to the post content
            String[] content = new String[] { "推薦", "好聽喔", "真的好棒", "用心製作的好專輯", "請支持正版音樂" }; 
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, content); 
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
            
            LinearLayout.LayoutParams lp = 
                new LinearLayout.LayoutParams(
                   LinearLayout.LayoutParams.FILL_PARENT,
                   LinearLayout.LayoutParams.WRAP_CONTENT); 
             
            // Used so that no phrase is preselected and the closed spinner shows a placeholder
            // row.
            NoDefaultSpinner mNewSpinner = new NoDefaultSpinner(getContext()); 
            mNewSpinner.setAdapter(adapter);
            mNewSpinner.setPrompt("請插入文字"); 
            mNewSpinner.setLayoutParams(lp);
            defaultContent.addView(mNewSpinner);
            
            mNewSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Appends the chosen phrase to the current text and moves the cursor to the
                    // end. A Spinner reports a selection only when the position changes, so
                    // picking the same phrase twice in a row appends it once.
                    mPostContent.setText(mPostContent.getText().toString() + parent.getAdapter().getItem(position).toString());
                    mPostContent.setSelection(mPostContent.length());
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                } 
                
            });
            
            // Starting icon state from cached preferences. The user record queued on snsHandler by
            // getUser above is handled later and overrides these values.
            if (getSharedPreferences(PREF_USER, MODE_PRIVATE).getString(PREF_USER_SYNCFB, "0").equals("1")) {
                mFBIcon.setVisibility(View.VISIBLE);
                mFBStatus = true;
            } else {
                mFBIcon.setVisibility(View.GONE);
                mFBStatus = false;
            }
            if (getSharedPreferences(PREF_USER, MODE_PRIVATE).getString(PREF_USER_SYNCPK, "0").equals("1")) {
                mPUIcon.setVisibility(View.VISIBLE);
                mPlurkStatus = true;
            } else {
                mPUIcon.setVisibility(View.GONE);
                mPlurkStatus = false;
            }
            if (getSharedPreferences(PREF_USER, MODE_PRIVATE).getString(PREF_USER_SYNCTW, "0").equals("1")) {
                mTWIcon.setVisibility(View.VISIBLE);
                mTWStatus = true;
            } else {
                mTWIcon.setVisibility(View.GONE);
                mTWStatus = false;
            }
        }         
    }
    
    /**
     * Both methods forward the first user record to snsHandler. An empty list in onComplete means
     * no stored user, so the login page is opened for a result.
     */
    class DataCallback implements IDataCallback
    {
    	@Override	
    	public void onChanged(List<?> paramList)
    	{
            Message msg = snsHandler.obtainMessage(0);
            if (paramList.size()>0) {
                msg.obj = paramList.get(0);
                snsHandler.sendMessage(msg);
            }
    	}
    	
    	@Override
    	public void onComplete(List<?> paramList)
        {
    	    Message msg = snsHandler.obtainMessage(0);
            if (paramList.size()>0) {
                msg.obj = paramList.get(0);
                snsHandler.sendMessage(msg);
            } else {
                // Request code 0; onActivityResult closes this screen if the login page returns
                // result code 1.
                Intent intent = new Intent(MusicShare.this, LoginPage.class);
                MusicShare.this.startActivityForResult(intent, 0);              
            }	
        }	
    };
    
    /**
     * The single instance registered in init and unregistered in onDestroy.
     */
    DataCallback mDataCallback = new DataCallback();
    
    private static final int NOTIFICATION_USERDATA = 0;
    /**
     * Created as the activity is constructed, so it is bound to that thread's looper and updates
     * the views there.
     */
    Handler snsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case NOTIFICATION_USERDATA:
                    // A null record, such as a getUser callback with nothing found, leaves the
                    // icons as they are.
                    if (null != msg.obj)
                    {
                        UserDBean user = (UserDBean)msg.obj;
                        // Each sync field must be non-null; only "1" shows the icon and sets the
                        // flag, and any other value hides it.
                        if (user.syncFB.equals("1")) {
                            mFBIcon.setVisibility(View.VISIBLE);
                            mFBStatus = true;
                        } else {
                            mFBIcon.setVisibility(View.GONE);
                            mFBStatus = false;
                        }
                        if (user.syncPK.equals("1")) {
                            mPUIcon.setVisibility(View.VISIBLE);
                            mPlurkStatus = true;
                        } else {
                            mPUIcon.setVisibility(View.GONE);
                            mPlurkStatus = false;
                        }
                        if (user.syncTW.equals("1")) {
                            mTWIcon.setVisibility(View.VISIBLE);
                            mTWStatus = true;
                        } else {
                            mTWIcon.setVisibility(View.GONE);
                            mTWStatus = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {
            // The progress notice is dismissed on both outcomes before the toast.
            NotifyView.getInstance(MusicShare.this).dismiss("正在發佈音樂分享");
            switch(msg.what) {
                case 0:
                    Toast.makeText(MusicShare.this, "分享完成", Toast.LENGTH_SHORT).show();
                    // Finishes only on success; after a failure the text stays so the user can tap
                    // post again.
                    MusicShare.this.finish();
                    break;
                case 1:
                    Toast.makeText(MusicShare.this, "分享失敗，請於確認網路連線後重新分享", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    // Spinner that shows a placeholder row until the user picks an item
    public class NoDefaultSpinner extends Spinner {

        public NoDefaultSpinner(Context context) {
              super(context);
        }

        /**
         * Wraps the adapter in a proxy, then sets both AdapterView's next and current selected
         * positions to -1 through its private setters. With no selection, the closed spinner asks
         * for the view at -1 and gets the placeholder.
         */
        @Override
        public void setAdapter(SpinnerAdapter orig) {
            final SpinnerAdapter adapter = newProxy(orig);
            super.setAdapter(adapter);
            try {
                // clear the initial selection through AdapterView's hidden setters
                final Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt",int.class);
                m.setAccessible(true);
                m.invoke(this, -1);

                final Method n = AdapterView.class.getDeclaredMethod("setSelectedPositionInt",int.class);
                n.setAccessible(true);
                n.invoke(this, -1);

                } catch (Exception e) {
                     // If either hidden setter is absent or refuses access, setAdapter fails with
                     // this RuntimeException instead of continuing silently.
                     throw new RuntimeException(e);
                }
        }

        protected SpinnerAdapter newProxy(SpinnerAdapter obj) {
             // The proxy implements only SpinnerAdapter and uses the wrapped adapter's class
             // loader, so code casting the spinner's adapter back to ArrayAdapter would fail.
             return (SpinnerAdapter) java.lang.reflect.Proxy.newProxyInstance(obj.getClass().getClassLoader(),
                       new Class[]{SpinnerAdapter.class},
                       new SpinnerAdapterProxy(obj));
        }

        protected class SpinnerAdapterProxy implements InvocationHandler {

              protected SpinnerAdapter obj;
              /**
               * Looked up once and compared in invoke to spot getView calls.
               */
              protected Method getView;

              protected SpinnerAdapterProxy(SpinnerAdapter obj){
                     this.obj = obj;
                      try {
                            this.getView = SpinnerAdapter.class.getMethod("getView",int.class,View.class,ViewGroup.class);
                      }catch (Exception e){
                            throw new RuntimeException(e);
                      }
              }

              public Object invoke(Object proxy,Method m,Object[] args) throws Throwable{
                    try {
                         // Only getView with a negative position is answered here; every other
                         // call, including getDropDownView and getView at 0 or above, goes to the
                         // wrapped adapter. For example, -1 gives the placeholder and 2 gives the
                         // wrapped adapter's view at 2. Exceptions thrown by the wrapped adapter
                         // are unwrapped so callers see the original exception.
                         return m.equals(getView) && (Integer)(args[0]) < 0 ? getView((Integer)args[0],(View)args[1],(ViewGroup)args[2])
                             : m.invoke(obj,args);
                    }catch (InvocationTargetException e){
                          throw e.getTargetException();
                    }catch (Exception e){
                           throw new RuntimeException(e);
                    }
              }

              /**
               * getContext here is the spinner's own context.
               */
              protected View getView(int position,View convertView,ViewGroup parent) throws IllegalAccessException{
                  if(position<0){
                       // A fresh placeholder row is inflated on every call; convertView is ignored
                       // for negative positions.
                       final TextView v = (TextView)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item,parent,false);
                       v.setText("+請插入文字");
                       return v;
                  } else {
                       return obj.getView(position,convertView,parent);
                  }
              }
        }
    }
}
