/*
 * Shows the held AlertDialog after switching its window to the system-alert type.
 */
package com.weldevan.hamimusic.manager;

import android.app.AlertDialog;
import android.view.WindowManager;

public class AlertManager {
    AlertDialog dialog;
    public void alert(){
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
}
