/*
 * Declares what the timeline list calls on its presenter: loading, clicks, favorite, read and
 * notification changes, invitation accept and reject, and the shared subscription row with whether
 * it may be shown.
 */
package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

public interface TimelinePresenter extends BasePresenter<TimelineView, Void> {
    void loadData();

    void onBinderClick(Board binder);

    void setFavorite(Board binder, boolean favorite);

    void markAsRead(Board binder);

    void setNotification(Board binder, boolean on);

    boolean canShowSubscriptions();
    SubscriptionItem getSubscriptionItem();

    void onItemClick(Board board);

    void onAcceptInvitation(Board tag);

    void onRejectInvitation(Board tag);
}
