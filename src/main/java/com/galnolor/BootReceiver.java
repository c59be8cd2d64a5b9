/*
 * Starts the GeolocationReporter service with an "action" extra of "boot" for every broadcast this
 * receiver gets, whatever the incoming intent holds.
 */
package com.galnolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent bootIntent) {
 
        Intent startServiceIntent = new Intent(context, GeolocationReporter.class);
        startServiceIntent.putExtra("action", "boot");
        context.startService(startServiceIntent);
    }
 
}
