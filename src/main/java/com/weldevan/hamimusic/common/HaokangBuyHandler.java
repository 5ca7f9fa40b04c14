/*
 * Finishes the bill-purchase path that Buy hands off when the free-redemption count is "0". Each
 * message shows the purchase confirmation built by Buy.genView; confirming runs a BuySongEvent
 * with the stored account and shows progress dialog 1 until the result callback dismisses it. All
 * request data comes from Buy's static fields song, price, mContext, mRadioId and mCallback, so
 * Buy.issue must have stored them before a message arrives. Success refreshes MySongEvent and
 * offers a jump to MainTab, and failure shows a toast.
 */
package com.weldevan.hamimusic.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.event.BuySongEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;

/**
 * Buy's static initialiser creates the one instance with the no-argument Handler constructor, so
 * messages run on the Looper of the thread that loaded Buy.
 */
class HaokangBuyHandler extends Handler {
    /**
     * msg is not read. Every message builds one dialog from Buy's static state at handling time,
     * so an issue call made in between changes what a queued message shows.
     */
    public void handleMessage(Message msg) {
                new AlertDialog.Builder(Buy.mContext)
                    .setTitle("使用電信帳單購買全曲")
                    .setView(
                        Buy.genView(Buy.mContext, Buy.song.SONG_NAME, Buy.price, Buy.song.RBT_ID != null && !Buy.song.RBT_ID.equals("") ? true : false))
                    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Buy.mRadioId holds the areaCode passed to Buy.issue.
                            BuySongEvent event = BuySongEvent.getInstance(Buy.song, Buy.mRadioId);
                            event.account = HamiMusic.getAccount(Buy.mContext);
                            if (Buy.mCallback != null) {
                                // The caller's callback from the latest Buy.issue call is
                                // registered alongside the internal one.
                                event.addCallback(Buy.mCallback);
                            }
                            event.addCallback(new IEventCallback() {
                                public void progress(Event event, int total, String fileId) {
                                }

                                /*
                                 * (non-Javadoc)
                                 * @see com.weldevan.hamimusic.event.iface.IEventCallback#result(com.weldevan.hamimusic.event.base.Event, java.lang.Object)
                                 */
                                public void result(Event event, Object obj) {
                                    // Closes progress dialog 1, which is opened after the event is
                                    // executed below; any exception is ignored.
                                    try {
                                        ((Activity) Buy.mContext).dismissDialog(1);
                                    } catch (Exception e) {
                                    }
                                    // Only a ConnectionBean with code 0 counts as success;
                                    // anything else, including null, posts the failure toast.
                                    if (obj != null && obj instanceof ConnectionBean && ((ConnectionBean) obj).getResultCode() == 0) {
                                        //check on mysong ui
                                        EventManager manager = EventManager.getInstance();
                                        MySongEvent mySongEvent = MySongEvent.getInstance();
                                        manager.execute(mySongEvent);
                                        // The result dialog is posted through Buy.mHandler because
                                        // this reply may arrive on another thread.
                                        Buy.mHandler.post(new Runnable() {
                                            public void run() {
                                                new AlertDialog.Builder(Buy.mContext).setTitle("成功購買全曲").setMessage("前往\"音樂庫\"進行全曲下載與聆聽")
                                                    .setPositiveButton("確認", new Dialog.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // Pauses playback, brings MainTab forward reusing
                                                                // any existing instance in the task, then executes
                                                                // the BACK event; exceptions are only logged.
                                                                MediaController.getInstance().pause();
                                                                Intent intent = new Intent(Buy.mContext, MainTab.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                                Buy.mContext.startActivity(intent);
                                                                EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.BACK));
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).setNegativeButton("繼續聆聽", new Dialog.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                                            }
                                        });

                                    } else {
                                        Buy.mHandler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Buy.mContext, "購買失敗", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                            // As in Buy, the event is executed first and progress dialog 1 is
                            // shown after; the cast requires Buy.mContext to be an Activity.
                            EventManager m = EventManager.getInstance();
                            m.execute(event);
                            ((Activity) Buy.mContext).showDialog(1);
                        }
                    }).setNegativeButton("取消", null).show();
    }
}
