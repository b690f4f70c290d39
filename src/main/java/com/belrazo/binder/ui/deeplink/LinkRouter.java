/*
 * Turns a share intent into a list of content URIs, hands the list to BinderAppDelegate and starts
 * BinderPickerFragment for a result with the caller's request code. A null intent, an action other
 * than the two SEND kinds, or a share with no stream changes nothing and starts nothing.
 */
package com.belrazo.binder.ui.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Sends content shared from another app (SEND with one stream, SEND_MULTIPLE with several) to the
 * binder picker, as ShareLinkLauncher does for VIEW intents. Any other intent is ignored.
 */
public class LinkRouter {

    private LinkRouter() {
    }

    public static void route(Activity activity, int requestCode, Intent intent) {
        if (intent == null) {
            return;
        }
        List<Uri> uris = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A SEND without EXTRA_STREAM, such as shared plain text, gives null and is ignored.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                // Wrapped so single and multiple shares reach the picker the same way, as a List.
                uris = Arrays.asList(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // Null when the extra is missing; the check below covers it.
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        if (uris != null && !uris.isEmpty()) {
            // The URIs travel through BinderAppDelegate, not the fragment arguments, which are
            // null here; they are set before the picker starts.
            BinderAppDelegate.getInstance().setUriList(uris);
            ActivityUtils.startFragmentForResult(activity, requestCode, ActivityNavigator.getActivityClass(8),
                    BinderPickerFragment.class.getName(), null);
        }
    }
}
