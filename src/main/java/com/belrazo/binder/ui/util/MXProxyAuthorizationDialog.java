/*
 * Builds an AlertDialog from a message with one button, or from a titled form with Done and
 * Cancel, and hands it to showDialog, which decides whether it can appear at all. From an Activity
 * the dialog shows normally. From any other context it must become an overlay window, which needs
 * the draw-over-apps permission on API 23 and up. When showDialog reports false, each show method
 * tells its listener itself, so a caller hears back whether or not the dialog appeared.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * The proxy dialogs the app shows on its own (from the application, not a screen): a warning
 * about the proxy connection, and the proxy's user/password request. From a non-activity context
 * the dialog is shown over other apps, which needs the overlay permission; without it the dialog
 * is not shown and the listener hears a dismissal at once, or a cancel once show has returned.
 */
public final class MXProxyAuthorizationDialog {

    public interface DismissListener {
        void onDismiss();
    }

    public interface ProxyAuthListener {
        void onDone();

        void onCancel();
    }

    private MXProxyAuthorizationDialog() {
    }

    /** A message with one button. */
    public static void show(Context context, String message, int buttonRes, final DismissListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonRes, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Fires on any dismissal, including the positive button, because a button
                        // with a null click listener still closes the dialog.
                        if (listener != null) listener.onDismiss();
                    }
                });
        if (!showDialog(context, b)) {
            if (listener != null) listener.onDismiss();
        }
    }

    /** A titled form (the content view) with Done and Cancel. */
    public static void show(Context context, String title, View content, int doneRes,
                            final ProxyAuthListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(doneRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onDone();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel();
                    }
                });
        if (!showDialog(context, b) && listener != null) {
            // Posting to the main looper delivers onCancel after this method returns, never inside
            // the caller's show call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }

    private static boolean showDialog(Context context, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // An Activity context has its own window token; any other context needs the overlay window
        // type set below.
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
                return false;
            }
            if (dialog.getWindow() == null) return false;
            // The overlay type depends on the API level: from 26 on, apps may only use
            // TYPE_APPLICATION_OVERLAY for such windows.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
        }
        // A failure inside show, such as a window the system refuses, counts as not shown, so the
        // caller can notify its listener.
        try {
            dialog.show();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
