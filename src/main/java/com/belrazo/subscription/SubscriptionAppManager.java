/*
 * Builds a fresh list of SubscriptionApp views on every call from the id list stored on the user.
 * The list is empty when nobody is logged in or the organisation flag is off. In the sorted
 * variant it is ordered by each app's timestamp, newest first. hasSubscriptions and hasUpdates
 * rebuild that list each time they are called. Listeners live in a copy-on-write list that refuses
 * nulls and duplicates.
 */
package com.belrazo.subscription;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apps the user subscribed to (the "subscription_apps" list of the user), when the
 * organisation has app subscriptions. A sorted manager gives the newest app first.
 */
public class SubscriptionAppManager extends ProfileBoundBase {

    public interface SubscriptionAppListener {
        void onChanged();
    }

    private final boolean sorted;
    /**
     * Copy-on-write: an iteration sees a snapshot that adds and removes during it do not change.
     */
    private final List<SubscriptionAppListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Package-private, so instances come from SubscriptionHub, one unsorted and one sorted.
     */
    SubscriptionAppManager(boolean sorted) {
        this.sorted = sorted;
    }

    /**
     * The time an app was last active: its newest post, or its last update.
     */
    public static long getTimeStamp(SubscriptionApp app) {
        return app.getTimeStamp();
    }

    public void addListener(SubscriptionAppListener listener) {
        // contains uses equals, so the same listener added twice is kept once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SubscriptionAppListener listener) {
        listeners.remove(listener);
    }

    public boolean hasSubscriptions() {
        return !getSubscriptionApps().isEmpty();
    }

    /**
     * Stops at the first app with an unread feed; each check reads the store afresh.
     */
    public boolean hasUpdates() {
        for (SubscriptionApp app : getSubscriptionApps()) {
            if (app.hasUnreadFeed()) {
                return true;
            }
        }
        return false;
    }

    public List<SubscriptionApp> getSubscriptionApps() {
        List<SubscriptionApp> apps = new ArrayList<>();
        String userId = currentUserId();
        if (userId == null || !isOrgFlagOn("has_app_subscription")) {
            return apps;
        }
        IsdkClient client = ClientProvider.getInstance();
        // A null list gives no apps. Ids keep their stored order, duplicates included.
        List<String> ids = client.getStringListProperty(userId, "", "subscription_apps");
        if (ids != null) {
            for (String id : ids) {
                apps.add(new SubscriptionApp(id));
            }
        }
        if (sorted) {
            Collections.sort(apps, new Comparator<SubscriptionApp>() {
                @Override
                public int compare(SubscriptionApp a, SubscriptionApp b) {
                    long ta = getTimeStamp(a);
                    long tb = getTimeStamp(b);
                    // Descending by timestamp, compared rather than subtracted so large longs
                    // cannot overflow. Times 300, 100 and 200 sort to 300, 200, 100, and equal
                    // times keep list order because Collections.sort is stable.
                    return ta == tb ? 0 : (ta > tb ? -1 : 1);
                }
            });
        }
        return apps;
    }
}
