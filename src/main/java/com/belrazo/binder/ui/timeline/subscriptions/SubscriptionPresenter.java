/*
 * Keeps the subscription view in step with SubscriptionAppManager while it is visible. Becoming
 * visible pushes the current list and registers a change listener; becoming hidden unregisters it.
 * attachView must run before onVisibilityChanged, which dereferences the view.
 */
package com.belrazo.binder.ui.timeline.subscriptions;

import com.belrazo.subscription.SubscriptionAppManager;

public class SubscriptionPresenter implements SubscriptionContract.Presenter {
    private final SubscriptionAppManager subscriptionManager;
    private boolean visible = false;
    private SubscriptionContract.View2 view;

    private final SubscriptionAppManager.SubscriptionAppListener observer = new SubscriptionAppManager.SubscriptionAppListener() {
        @Override
        public void onChanged() {
            // Changes that arrive while hidden are ignored; the next visible transition pushes a
            // fresh list.
            if (visible) {
                view.showSubscriptions(subscriptionManager.getSubscriptionApps());
            }
        }
    };

    public SubscriptionPresenter(SubscriptionAppManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void attachView(SubscriptionContract.View2 view) {
        this.view = view;
        // Gives the view a back-reference so it can report visibility changes.
        this.view.setPresenter(this);
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        this.visible = isVisibleToUser;

        if (visible) {
            view.showSubscriptions(subscriptionManager.getSubscriptionApps());
            subscriptionManager.addListener(observer);
        } else {
            subscriptionManager.removeListener(observer);
        }
    }
}
