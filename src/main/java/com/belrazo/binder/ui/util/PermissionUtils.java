/*
 * Wraps one permission query so callers in the UI package can ask whether a runtime permission is
 * still missing.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Whether the permission still has to be asked for
     */
    public static boolean shouldRequestPermission(Context context, String permission) {
        // The whole answer comes from KeyboardUtils; nothing here caches or changes it.
        return KeyboardUtils.shouldRequestPermission(context, permission);
    }

    /**
     * As shouldRequestPermission: true while the permission is missing
     */
    public static boolean checkPermission(Context context, String permission) {
        return shouldRequestPermission(context, permission);
    }
}
