/*
 * A lazily created singleton that hands Runnables to a Handler on the main Looper, so any thread
 * can run work on the main thread; each post jumps ahead of messages already queued.
 */
package com.belrazo.binder.model;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static MainThreadPoster instance = null;

    private Handler handler = null;

    private MainThreadPoster() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MainThreadPoster getInstance() {
        if (null == instance) {
            instance = new MainThreadPoster();
        }
        return instance;
    }

    public void post(Runnable r) {
        handler.postAtFrontOfQueue(r);
    }
}
