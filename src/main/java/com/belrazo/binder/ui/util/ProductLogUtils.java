/*
 * Builds a send intent with the given subject and text, tries to attach a logcat dump from the
 * cache folder, and opens the system chooser so the user picks a mail app and sends it.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Sends the app's logs by mail.
 */
public class ProductLogUtils {
    private static final String TAG = ProductLogUtils.class.getSimpleName();

    private ProductLogUtils() {
    }

    /**
     * Opens a mail with the subject, the text and the device log attached, for the user to send.
     */
    public static void sendLogs(Activity activity, String subject, String content) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type asks the chooser for apps that handle mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        File log = new File(activity.getCacheDir(), "logcat.txt");
        try {
            LogcatDumper.writeLogcatToFile(log);
            // The file is exposed through a content uri from FileUriUtils, and the read grant lets
            // the chosen app open it.
            Uri uri = FileUriUtils.getUriForFile(activity, log);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException | IllegalArgumentException e) {
            // The mail goes without the log.
            Log.e(TAG, "sendLogs(), no log attached: {}", e.getMessage());
        }
        try {
            // A null activity returns early above, so this call always has a context; with no
            // matching app installed, the send is only logged.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Send)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendLogs(), no mail app");
        }
    }
}
