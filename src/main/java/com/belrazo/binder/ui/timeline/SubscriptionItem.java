/*
 * Shows the subscription apps held by a SubscriptionAppManager as one pseudo Board row in the
 * timeline. Its name comes from a branded string, its status is 0, it is never a meet, and its
 * unread count is 1 or 0 depending on whether the manager has updates.
 */
package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.subscription.SubscriptionApp;
import com.belrazo.subscription.SubscriptionAppManager;

import java.util.List;

public class SubscriptionItem extends Board {

    private final SubscriptionAppManager subscriptionManager;

    SubscriptionItem(SubscriptionAppManager sortedSubscriptionAppManager) {
        this.subscriptionManager = sortedSubscriptionAppManager;
    }

    @Override
    public int getFeedUnreadCount() {
        return this.subscriptionManager.hasUpdates() ? 1 : 0;
    }

    @Override
    public String getBoardId() {
        // No id is stored; the row's id is its toString text, and findBinder compares against
        // that.
        return this.toString();
    }

    @Override
    public String getName() {
        return BinderAppDelegate.getBrandedString(R.string.Subscriptions);
    }

    @Override
    public boolean isMeet() {
        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    public long getInnerBoardId() {
        final List<SubscriptionApp> subscriptionApps = this.subscriptionManager.getSubscriptionApps();
        // Uses the first app in the manager's list order, which the timeline uses for sorting and
        // for the time label; an empty list gives 0.
        return !subscriptionApps.isEmpty() ? SubscriptionAppManager.getTimeStamp(subscriptionApps.get(0)) : 0;
    }

    String getSubscriptionNames() {
        final StringBuilder builder = new StringBuilder();
        final List<SubscriptionApp> subscriptionApps = this.subscriptionManager.getSubscriptionApps();
        // The separator is skipped before the first name, so apps A, B, C give "A, B, C" and no
        // apps give an empty string.
        boolean addSeparator = false;
        for (final SubscriptionApp subscriptionApp : subscriptionApps) {
            if (addSeparator) {
                builder.append(", ");
            } else {
                addSeparator = true;
            }
            builder.append(subscriptionApp.getName());
        }
        return builder.toString();
    }

    boolean hasUpdates() {
        return this.subscriptionManager.hasUpdates();
    }
}
