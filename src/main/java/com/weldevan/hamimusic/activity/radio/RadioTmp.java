/*
 * Gate in front of Radio: each time it resumes it starts Radio when EventManager reports the
 * network available, passing on the HAOKANG action so Radio shows its banner; otherwise it shows
 * an alert offering the system settings screen.
 */
package com.weldevan.hamimusic.activity.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;

/**
 * 確認網路可用後開啟 Radio，否則提示網路設定
 */
public class RadioTmp extends Activity {

  @Override
  protected void onResume() {
    super.onResume();
    // Checked in onResume rather than onCreate, so returning from settings or from Radio runs the
    // check again.
    if (EventManager.getInstance().isNetworkAvailable()) {
      final Intent intent = new Intent(this, Radio.class);
      if(getIntent().getAction() != null && getIntent().getAction().equals(MainTab.HAOKANG)){
        intent.setAction(MainTab.HAOKANG);
      }
      startActivity(intent);
      MediaController.getInstance().pause();
    }else{
      /** connect failed dialog */
      new AlertDialog.Builder(this)
      .setTitle("注意")
      .setMessage("無法連線上網，請確認網路設定")
      .setPositiveButton("設定", new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
       }
       })
       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
        })
      .show();
    }
  }
}
