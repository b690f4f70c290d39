/*
 * Copies text to the system clipboard and does nothing when the text is null.
 */
package com.belrazo.binder.ui.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public class ClipboardHelper {
    /**
     * The lint suppression is there because the version check chooses the ClipData API on
     * Honeycomb and later and the older text-only clipboard below that.
     */
    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        if(text != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager clipboard =
                        (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // belrazo is only the clip's label.
                ClipData clip = ClipData.newPlainText("belrazo", text);
                clipboard.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        }
    }
}
