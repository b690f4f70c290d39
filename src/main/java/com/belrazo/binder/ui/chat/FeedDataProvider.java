/*
 * Lets a feed adapter draw rows without holding the chat itself: each method answers one question
 * about the chat or about one feed in it.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Feed;

/**
 * What the feed adapters ask of the chat they show (ChatPresenter).
 */
public interface FeedDataProvider {

    String getBinderId();

    boolean isBinderActive();

    /**
     * Whether the chat has members from outside the organisation.
     */
    boolean isExternal();

    /**
     * The text a feed of a system type is shown with.
     */
    String getFeedText(Feed feed);

    /**
     * The line telling who started the chat and when.
     */
    String getInitiatedByText(Feed feed);
}
