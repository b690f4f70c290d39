/*
 * The level and the listener are set under the instance lock and read together under it for each
 * line. The listener is then called outside the lock, so a slow listener does not block setters or
 * other lines.
 */
package com.belrazo.mxtracer;

import com.belrazo.util.Log;

/**
 * Local log of a native engine. Lines below the set level are dropped; the others go to the
 * listener, or to the app log when there is none. The native code calls i and e.
 */
public class MXNativeLogTracer {
    private OnNativeLogListener listener;
    private MXLogLevel level = MXLogLevel.Info;

    public synchronized void setOnLogListener(OnNativeLogListener listener) {
        this.listener = listener;
    }

    public synchronized void setLogLevel(MXLogLevel level) {
        if (level != null) {
            this.level = level;
        }
    }

    public void i(String tag, String msg) {
        output(MXLogLevel.Info, tag, msg);
    }

    public void e(String tag, String msg) {
        output(MXLogLevel.Error, tag, msg);
    }

    private void output(MXLogLevel lineLevel, String tag, String msg) {
        OnNativeLogListener l;
        synchronized (this) {
            // Drops lines whose level comes before the set level. With the level at Warn, i()
            // (Info, ordinal 0 < 1) is dropped, while e() (Error, 2) passes.
            if (lineLevel.ordinal() < level.ordinal()) {
                return;
            }
            l = listener;
        }
        if (l != null) {
            // The listener gets the tag joined to the message as "tag: msg". Without a listener,
            // Error lines go to Log.e and everything else goes to Log.i.
            l.onOutputLocalLog(lineLevel, tag + ": " + msg);
        } else if (lineLevel == MXLogLevel.Error) {
            Log.e(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }
}
