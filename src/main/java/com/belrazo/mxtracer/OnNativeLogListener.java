/*
 * Callback for local log lines, each tagged with an MXLogLevel.
 */
package com.belrazo.mxtracer;

public interface OnNativeLogListener {
    void onOutputLocalLog(MXLogLevel level, String log);
}
