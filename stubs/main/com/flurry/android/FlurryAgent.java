/*
 * Stand-in for Flurry analytics: the served versions lack the session calls the app makes. It
 * reports nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
