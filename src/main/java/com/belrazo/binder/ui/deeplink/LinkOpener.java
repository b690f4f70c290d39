/*
 * Starts a VIEW intent for a link from the application context, in a new task, and reports through
 * its return value whether an app took it.
 */
package com.belrazo.binder.ui.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppDelegate;

/**
 * Opens a link (a meet link, a web page) with whatever app handles it. A link without a scheme
 * is taken as https.
 */
public final class LinkOpener {

    private LinkOpener() {
    }

    /** Returns false when the link is empty or no app can open it. */
    public static boolean open(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String link = url.trim();
        if (Uri.parse(link).getScheme() == null) {
            link = "https://" + link;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Required because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderAppDelegate.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
