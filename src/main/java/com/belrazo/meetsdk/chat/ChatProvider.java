/*
 * Chat component of a meet session; it ignores session reconnects because it holds no connection
 * of its own. join stores the listener and completes at once. quit clears the listener, completes,
 * then fires the cleanup listener once. cleanup drops every reference.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.session.ShareComponent;

/**
 * The chat of a meet. Its messages are comments of the meet's binder, which the session already
 * follows, so joining needs no server call: it only takes the listener that gets the messages.
 */
public class ChatProvider implements ChatSession, ShareComponent {

    public interface CleanupListener {
        void onCleanup();
    }

    private IsdkClient sdk;
    private MeetingService sessionInteractor;
    private ChatListener chatListener;
    private CleanupListener cleanupListener;

    public ChatProvider(IsdkClient sdk, MeetingService sessionInteractor) {
        this.sdk = sdk;
        this.sessionInteractor = sessionInteractor;
    }

    public void setCleanupListener(CleanupListener listener) {
        this.cleanupListener = listener;
    }

    /**
     * A second join replaces the listener without any check, and a null callback is allowed.
     */
    public void join(ChatListener listener, ActionCallback<Void> callback) {
        chatListener = listener;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Leaves the chat; the cleanup listener then releases this provider.
     */
    public void quit(ActionCallback<Void> callback) {
        chatListener = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
        // The listener is taken and cleared before it is called, so a second quit, even one made
        // from inside onCleanup, does not fire it again.
        if (cleanupListener != null) {
            CleanupListener listener = cleanupListener;
            cleanupListener = null;
            listener.onCleanup();
        }
    }

    /**
     * Unlike quit, this fires no listener; afterwards sdk and sessionInteractor are null.
     */
    public void cleanup() {
        chatListener = null;
        cleanupListener = null;
        sessionInteractor = null;
        sdk = null;
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }
}
