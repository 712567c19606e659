/*
 * Stand-in for com.google.android.c2dm.C2DMessaging (C2DM push service, not rebuilt). There is no
 * push server: register and unregister answer at once with the REGISTRATION broadcast the
 * service would send to the app, addressed to the app's package and category.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class C2DMessaging {

    /** The registration id is derived from the package and the sender, so it is stable. */
    public static void register(Context context, String senderId) {
        String seed = context.getPackageName() + "|" + senderId;
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID,
                UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        Intent intent = registrationIntent(context);
        intent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static Intent registrationIntent(Context context) {
        Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
