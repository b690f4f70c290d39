package com.belrazo.binder.ui.pager2;

import android.content.Intent;

/**
 * The store the app is installed from.
 */
public interface AppStoreService {
    /**
     * Opens the app's page in the store for a review, or null when there is none.
     */
    Intent getReviewIntent();
}
