/*
 * Builds a plain-text ACTION_SEND intent, wraps it in the system chooser with no title and starts
 * it from the given context. A null context makes the call do nothing.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sends text through another app, such as messages or mail.
 */
public class ShareTextUtils {

    private ShareTextUtils() {
    }

    public static void shareText(Context context, String text) {
        if (context == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the framework refuses the start.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
