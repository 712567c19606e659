/*
 * Stand-in for com.google.android.c2dm.C2DMBroadcastReceiver (C2DM push service, not rebuilt).
 * The manifest declares it for the REGISTRATION and RECEIVE actions; it passes each intent to the
 * app's push service, <package>.c2dm.Receiver.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".c2dm.Receiver");
        context.startService(service);
    }
}
