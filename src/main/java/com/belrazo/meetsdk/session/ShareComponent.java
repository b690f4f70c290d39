/*
 * Receives the three connection events of the session: reconnecting, reconnected, and timed out
 * while reconnecting.
 */
package com.belrazo.meetsdk.session;

/**
 * A component of a session (chat, audio, video, screen share, file presenting) that follows the
 * session's connection.
 */
public interface ShareComponent {

    void onSessionReconnecting();

    void onSessionReconnected();

    void onSessionReconnectingTimeout();
}
