/*
 * Context wrapper whose base is the context LocaleManager.loadLocaleContext derives from the given
 * one, so every resource lookup goes through that derived context.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.common.LocaleManager;

/**
 * A context whose resources follow the language chosen in the app (LocaleManager) rather than
 * the device's, for texts built outside an activity such as notifications.
 */
public class LocalizedContext extends ContextWrapper {

    /**
     * @param activity the activity the texts are for, or null; the texts do not depend on it
     */
    public LocalizedContext(Context base, AppCompatActivity activity) {
        // Only base is used; activity is ignored.
        super(LocaleManager.loadLocaleContext(base));
    }
}
