/*
 * Routes an external ACTION_VIEW link into the app. The link URI is stored as the app delegate's
 * URI list, and BinderPickerFragment is started for result under the caller's request code. Links
 * in the app's own scheme are left alone.
 */
package com.belrazo.binder.ui.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;

import java.util.Arrays;

public class ShareLinkLauncher {
    private final static String TAG = ShareLinkLauncher.class.getSimpleName();
    public static String APP_SCHEME = "belrazo";

    private ShareLinkLauncher() {
    }

    public static void launchShareTarget(Activity activity, int requestCode, Intent intent) {
        if (isExternalViewIntent(intent)) {
            Uri uri = intent.getData();
            if (uri != null) {
                BinderAppDelegate.getInstance().setUriList(Arrays.asList(uri));
                ActivityUtils.startFragmentForResult(activity, requestCode, ActivityNavigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(), null);
            }
        }
    }

    /**
     * Only a VIEW action counts, and a URI whose scheme exactly equals APP_SCHEME is rejected
     * first. With no URI the action alone decides, though launchShareTarget still needs a URI to
     * act.
     */
    private static boolean isExternalViewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && APP_SCHEME.equals(scheme)) {
                return false;
            }
        }
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            return true;
        } else {
            return false;
        }
    }
}
