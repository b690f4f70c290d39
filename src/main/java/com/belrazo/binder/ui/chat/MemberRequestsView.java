package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import com.belrazo.binder.model.entity.Feed;

/**
 * MVP view interface for the member requests screen
 */
public interface MemberRequestsView extends BaseView {
    /**
     * Replaces the whole list, keeping only pending requests.
     */
    void showPendingRequests(List<Feed> binderFeeds);

    /**
     * Appends feeds without filtering.
     */
    void addFeeds(List<Feed> binderFeeds);

    void refreshFeeds(List<Feed> binderFeeds);

    void close();
}
