/*
 * Receives data share conference start, stop and error events plus the attendee view size.
 */
package com.belrazo.mxds;

public interface OnDSEventListener {
    public void OnDSStarted();
    public void OnDSStarting();
    public void OnDSStopped();
    public void OnDSError(int code, int codeType);
    public void OnDSAttendeeSize(int size_x, int size_y);
}
