package com.belletro.apps.nightlampmulticolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the sleep timer's alarm: asks the running app to close through "sos.finish".
 */
public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("sos.finish"));
    }
}
