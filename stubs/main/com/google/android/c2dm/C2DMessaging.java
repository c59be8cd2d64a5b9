/*
 * Stand-in for the C2DM client library, which no package registry serves. The push service is not
 * rebuilt: register and unregister answer as the service would for this device, by starting the
 * app's C2DMReceiver service with the C2DM registration intent.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
    static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * senderId is ignored here; the C2DM library sends it to the push service.
     */
    public static void register(Context context, String senderId) {
        answer(context, "registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
    }

    public static void unregister(Context context) {
        answer(context, "unregistered", context.getPackageName());
    }

    private static void answer(Context context, String extra, String value) {
        Intent intent = new Intent(REGISTRATION_ACTION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".C2DMReceiver");
        intent.putExtra(extra, value);
        context.startService(intent);
    }
}
