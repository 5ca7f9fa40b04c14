/*
 * Activity that shows the shared RadioPlayingView as its whole content and logs the event
 * callbacks it implements. On create it detaches that singleton view from any earlier parent,
 * registers its callback and refreshes it before setting it as the content view. On stop it logs
 * whether the activity is finishing or only going to the background.
 */
package com.weldevan.hamimusic.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.hamimusic.activity.template.RadioTemplateActivity;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.view.RadioPlayingView;

public class main extends RadioTemplateActivity implements IEventCallback{
    EditText editText;

    AlbumDBean album;

    /**
     * Only onRead does anything: it logs whether the read succeeded.
     */
    class DatabaseLogCallback implements IDatabaseCallback {

        @Override
        public void onWrite(long rowId, int effectedRows) {

        }

        @Override
        public void onDelete(int effectedRows) {

        }

        @Override
        public void onRead(boolean isSuccess) {
            Log.e("@@@", "success? " + isSuccess);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RadioPlayingView view = RadioPlayingView.getInstance(this);
        // An Android view can have only one parent, and setContentView would throw if the shared
        // instance were still attached elsewhere.
        view.removeFromParent();
        view.registerCallback();
        view.refresh();
        setContentView(view);

        // Hard-coded false, so the background thread that only sleeps two seconds is not started.
        boolean testThread = false;
        if(testThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    @Override
    public void result(Event event, Object obj) {
        Log.e("@@@", "main receives result");
    }

    @Override
    public void progress(Event event, int percentage, String filename) {
        Log.e("@@@", "main receives progress " + percentage);
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the activity, and it adds nothing to the default message handling.
     */
    Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    Handler backupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing() tells a real finish, such as back or finish(), apart from the activity
        // only being hidden.
        if(isFinishing()) {
            Log.e("@@@", "main is finishing");
        } else {
            Log.e("@@@", "main is NOT finishing");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
