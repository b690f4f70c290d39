/*
 * Wraps a base Context together with an AppCompatActivity in a new LocalizedContext on every call
 * and keeps no state.
 */
package com.belrazo.sdk.common;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.base.LocalizedContext;

/**
 * Context related wrapper class
 */
public class ContextWrapper {
    public static LocalizedContext wrap(Context base, AppCompatActivity appCompatActivity) {
        return new LocalizedContext(base, appCompatActivity);
    }
}
