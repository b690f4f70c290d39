package com.belrazo.audio;

import android.os.Handler;
import android.os.Looper;

/*
 * Moves async messages from the native audio interface onto the UI (main) thread.
 */
public class UIThreadSwitcher {
    /*
     * static class to encapsulate handler for UI(main) thread.
     */
    private static class HandlerOnUIThread {
        /**
         * Created lazily on first getInstance; the synchronized accessor keeps it to one instance
         * across threads.
         */
        private static HandlerOnUIThread m_instance = null;

        private Handler m_handler = null;

        private HandlerOnUIThread() {
            // Bound to the main looper, so posted runnables run on the main thread whatever thread
            // called post.
            m_handler = new Handler(Looper.getMainLooper());
        }

        public synchronized static HandlerOnUIThread getInstance() {
            if (m_instance == null) {
                m_instance = new HandlerOnUIThread();
            }

            return m_instance;
        }

        public void post(Runnable r) {
            m_handler.post(r);
        }
    }

    /*
     * post message to the UI(main) thread and hand it back to native code there.
     */
    public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam) {
        // Returns at once; the native callback runs later on the main thread with the same four
        // values, in post order.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }

    private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam, long lParam);
}
