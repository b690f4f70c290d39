/*
 * Thin pass-throughs that forward each call unchanged to KeyboardUtils: whether the network is
 * connected, whether a permission still has to be requested, and building a menu adapter from a
 * SparseIntArray of items. The class adds no logic of its own.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

/**
 * Network, permission and menu helpers of the files screen.
 */
public class UIUtils {

    private UIUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        return KeyboardUtils.isNetworkConnected(context);
    }

    public static boolean needRequestPermission(Context context, String permission) {
        return KeyboardUtils.needRequestPermission(context, permission);
    }

    public static ArrayAdapter<String> createMenuAdapter(Context context, SparseIntArray items) {
        return KeyboardUtils.createAdapter(context, items);
    }
}
