/*
 * Thin typed wrappers over SharedPrefsUtils get, put and removeValue; the overloads without a
 * context take the application context from BinderAppDelegate.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.SharedPrefsUtils;

/**
 * The app's settings, kept in the same preferences file as SharedPrefsUtils. Without a context
 * the application context is used.
 */
public class PrefUtils {

    private PrefUtils() {
    }

    private static Context appContext() {
        return BinderAppDelegate.getContext();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // The value stored under the key must be of the requested type, or the cast fails; the
        // same holds for getInt.
        return (Boolean) SharedPrefsUtils.get(appContext(), key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return (Integer) SharedPrefsUtils.get(appContext(), key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getString(appContext(), key, defValue);
    }

    /**
     * The stored text, or defValue (which may be null) when nothing or "" is stored
     */
    public static String getString(Context context, String key, String defValue) {
        // Read with "" as the default, so a missing key and a stored "" both give defValue.
        String value = (String) SharedPrefsUtils.get(context, key, "");
        return value.isEmpty() ? defValue : value;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPrefsUtils.put(appContext(), key, value);
    }

    public static void putInt(String key, int value) {
        SharedPrefsUtils.put(appContext(), key, value);
    }

    public static void putString(String key, String value) {
        putString(appContext(), key, value);
    }

    public static void putString(Context context, String key, String value) {
        // Null removes the key instead of storing it, so a later getString returns its defValue.
        if (value == null) {
            SharedPrefsUtils.removeValue(context, key);
        } else {
            SharedPrefsUtils.put(context, key, value);
        }
    }

    public static void remove(String key) {
        SharedPrefsUtils.removeValue(appContext(), key);
    }
}
