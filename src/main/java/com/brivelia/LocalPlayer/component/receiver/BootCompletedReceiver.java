/*
 * Android broadcast receiver that, for each broadcast delivered to it, reads the intent's action
 * and compares it with the system boot-completed action.
 */
package com.brivelia.LocalPlayer.component.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        boolean bootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(action);
    }
}
