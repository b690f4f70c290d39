/*
 * Runs native messages on the main thread: postMessage wraps its four values in a Runnable, a
 * lazily created singleton Handler bound to the main Looper queues it, and the Runnable later
 * passes the same values back to native code through onPostMessageAtUiThread.
 */
package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

public class MXJniUtils {
    public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam) {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }

    private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam, long lParam);

    private static class HandlerOnUIThread {
        private static HandlerOnUIThread m_instance = null;
        private Handler m_handler = null;

        private HandlerOnUIThread() {
            m_handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Synchronized so that concurrent first callers share a single Handler instance.
         */
        public static synchronized HandlerOnUIThread getInstance() {
            if (m_instance == null) {
                m_instance = new HandlerOnUIThread();
            }
            return m_instance;
        }

        public void post(Runnable r) {
            m_handler.post(r);
        }
    }
}
