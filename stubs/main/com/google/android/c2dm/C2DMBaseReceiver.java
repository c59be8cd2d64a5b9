/*
 * Stand-in for the C2DM client library's receiver service: it hands a registration intent to
 * onRegistrered, onUnregistered or onError, and a message intent to onMessage.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
    static final String MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver(String name) {
        super(name);
    }

    protected abstract void onRegistrered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the C2DM library's receiver, this stub only dispatches: it stores no registration
        // ID and schedules no retry after errors.
        if (C2DMessaging.REGISTRATION_ACTION.equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(this);
            } else {
                onRegistrered(this, intent.getStringExtra("registration_id"));
            }
        } else if (MESSAGE_ACTION.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
