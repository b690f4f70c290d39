/*
 * Static helper that builds a view intent for a web address.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that screens hand to other apps.
 */
public class FragmentStateHelper {

    private FragmentStateHelper() {
    }

    /**
     * Opens the address in the browser; an address without a scheme is taken as http.
     */
    public static Intent createBrowserIntent(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
