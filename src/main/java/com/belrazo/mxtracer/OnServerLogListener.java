/*
 * Callback for server log lines; MXServerLogTracer.d sends them at level 500.
 */
package com.belrazo.mxtracer;

public interface OnServerLogListener {
    void onOutputServerLog(int level, String log);
}
