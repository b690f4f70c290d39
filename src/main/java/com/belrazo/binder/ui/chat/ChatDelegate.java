package com.belrazo.binder.ui.chat;

/**
 * The screen hosting a chat, as FeedAdapter2 keeps it.
 */
public interface ChatDelegate {
}
