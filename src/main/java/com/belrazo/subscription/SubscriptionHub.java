/*
 * One eagerly built instance holding two managers over the same subscriptions, differing only in
 * sort order, plus the embedded-app feature. Each is created once and returned as is.
 */
package com.belrazo.subscription;

/**
 * Entry point of the subscription features of the logged-in user.
 */
public class SubscriptionHub {
    /**
     * Created at class load, so getInstance never returns null.
     */
    private static final SubscriptionHub instance = new SubscriptionHub();

    private final SubscriptionAppManager manager = new SubscriptionAppManager(false);
    private final SubscriptionAppManager sortedManager = new SubscriptionAppManager(true);
    private final EmbeddedAppFeature feature = new EmbeddedAppFeature();

    public static SubscriptionHub getInstance() {
        return instance;
    }

    public SubscriptionAppManager getManager() {
        return manager;
    }

    /**
     * The same subscriptions as getManager, newest first.
     */
    public SubscriptionAppManager getSortedSubscriptionAppManager() {
        return sortedManager;
    }

    public EmbeddedAppFeature getFeature() {
        return feature;
    }
}
