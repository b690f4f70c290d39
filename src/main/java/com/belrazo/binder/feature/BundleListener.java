/*
 * Callback taking a tag and a Bundle; AppSession returns the stored one.
 */
package com.belrazo.binder.feature;

import android.os.Bundle;

/**
 * Bundle listener callback.
 */
public interface BundleListener {
    void onBundle(String tag, Bundle data);
}
