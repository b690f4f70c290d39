/*
 * Answers two static questions for content screens, one from org tags and one from feature flags.
 */
package com.belrazo.binder.app;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.OrgSettings;
import com.belrazo.binder.model.api.OrgSettingsImpl;
import com.belrazo.binder.ui.config.FeatureFlags;

/**
 * App-wide switches of the content screens that are not tied to a meet.
 */
public class AppConfig {

    /**
     * Created on the first isDownloadAllowed call and reused by every later call.
     */
    private static OrgSettings settings;

    private AppConfig() {
    }

    /**
     * Downloading files is on unless the org turns it off with its Allow_Download tag; like the
     * other org tags, a missing tag means allowed.
     */
    public static boolean isDownloadAllowed() {
        if (settings == null) {
            settings = new OrgSettingsImpl();
        }
        // Any nonzero value allows, so a tag of 1 or 2 gives true and only 0 gives false.
        return settings.getIntTag("Allow_Download", 1) != 0;
    }

    /**
     * Duplicating a binder creates a new binder, so it follows the create-binder switch.
     */
    public static boolean isDuplicateBinderEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder);
    }
}
