/*
 * Immutable post title and time. The time is readable only inside the package, where
 * SubscriptionApp orders apps by it.
 */
package com.belrazo.subscription;

/**
 * A post of a subscription app.
 */
public class Article {
    private final String title;
    private final long timestamp;

    public Article(String title, long timestamp) {
        this.title = title;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    long getTimestamp() {
        return timestamp;
    }
}
