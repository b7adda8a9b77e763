// Stand-in for the Crashlytics crash reporter: no reports are sent anywhere; everything the app
// records goes to the device log through android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static boolean started;

    public static void start(Context context) {
        started = true;
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        if (!started) Log.w(TAG, "log before start");
        Log.println(priority, tag, msg);
    }
}
