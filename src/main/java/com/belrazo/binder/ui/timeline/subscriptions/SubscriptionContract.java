/*
 * Pairs a presenter that receives visibility changes with a view that the presenter fills with
 * subscription apps.
 */
package com.belrazo.binder.ui.timeline.subscriptions;

import com.belrazo.subscription.SubscriptionApp;

import java.util.List;

public interface SubscriptionContract {
    interface Presenter {
        void onVisibilityChanged(boolean isVisibleToUser);
    }

    interface View2 {
        void setPresenter(SubscriptionContract.Presenter presenter);

        void showSubscriptions(List<SubscriptionApp> subscriptionApps);
    }
}
