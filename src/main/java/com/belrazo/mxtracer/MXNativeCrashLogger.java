/*
 * initializeLogger writes one info line naming appFolder and does nothing else.
 */
package com.belrazo.mxtracer;

import android.content.Context;

import com.belrazo.util.Log;

/**
 * Stand-in for the native crash logger of the media engines: it only notes the folder where the
 * engines' .dmp files would go (the app folder, where the crash-log upload looks for them).
 */
public class MXNativeCrashLogger {
    private static final String TAG = "MXNativeCrashLogger";

    public static void initializeLogger(Context context, String appFolder) {
        Log.i(TAG, "initializeLogger: native crash dumps go to {}", appFolder);
    }
}
