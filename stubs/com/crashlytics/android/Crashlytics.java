/*
 * Stand-in for the Fabric Crashlytics SDK, which no registry serves: it holds only the member the
 * app calls and writes each reported exception to the Android log instead of a crash service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        // Nothing is stored or uploaded, unlike the SDK, which keeps the exception as a non-fatal
        // report to send later.
        Log.e(TAG, "logException", throwable);
    }
}
