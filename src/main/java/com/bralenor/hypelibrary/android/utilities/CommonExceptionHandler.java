package com.bralenor.hypelibrary.android.utilities;

import android.util.Log;

/**
 * The one place where the app's caught exceptions end up: each is logged with its stack trace.
 */
public class CommonExceptionHandler {
    private static final String TAG = "Hype";

    public static void handleException(Exception ex) {
        // String.valueOf turns a null exception into "null" instead of throwing here.
        Log.e(TAG, String.valueOf(ex), ex);
    }
}
