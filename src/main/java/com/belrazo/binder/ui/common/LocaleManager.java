/*
 * Applies a language and optional country to a Context and saves them in preferences under
 * key_mx_language and key_mx_country. loadLocaleContext replays the saved pair through setLocale.
 * setLocale saves the pair and notifies BrandingManager only when it differs from the saved one,
 * yet always returns a freshly localized context whenever a language is given.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager {
    public static Context loadLocaleContext(Context context) {
        String lang = PrefUtils.getString(context, "key_mx_language", null);
        String country = PrefUtils.getString(context, "key_mx_country", null);
        return setLocale(context, lang, country);
    }

    /**
     * An empty or null lang returns the given context unchanged and saves nothing. Example: saved
     * "en" with no country, new "fr"/"CA" differs, so both are saved and branding is updated;
     * replaying "en"/null only rebuilds the context.
     */
    public static Context setLocale(Context context, String lang, String country) {
        // compare with current locale
        String curLang = PrefUtils.getString(context, "key_mx_language", null);
        String curCountry = PrefUtils.getString(context, "key_mx_country", null);
        Context newContext = context;
        if (!TextUtils.isEmpty(lang)) {
            // Country counts as changed when exactly one side is null or both are set but differ.
            if (!lang.equals(curLang) || (country == null && curCountry != null) || (country != null && !country.equals(curCountry))) {
                Log.i("LocaleManager", "old language = {}, country = {}, new language = {}, country = {}", curLang, curCountry, lang, country);
                PrefUtils.putString(context, "key_mx_language", lang);
                PrefUtils.putString(context, "key_mx_country", country);
                newContext = createLocalizedContext(context, lang, country);
                BrandingManager.getInstance().updateLanguage(lang, newContext);
            } else {
                newContext = createLocalizedContext(context, lang, country);
            }
        }
        return newContext;
    }

    private static Context createLocalizedContext(Context context, String lang, String country) {
        Locale locale;
        // An empty or null country gives a language-only locale.
        if (TextUtils.isEmpty(country)) {
            locale = new Locale(lang);
        } else {
            locale = new Locale(lang, country);
        }
        // This also changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale);
        final Resources res = context.getResources();
        final Configuration config = new Configuration(res.getConfiguration());
        // From API 17 a separate configured context is returned; below it the shared Resources are
        // updated in place and the original context comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return context;
    }
}
