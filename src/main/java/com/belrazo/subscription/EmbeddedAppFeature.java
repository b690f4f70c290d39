/*
 * Reports whether the logged-in user's organisation has the app-portal flag set, and false when
 * nobody is logged in.
 */
package com.belrazo.subscription;

/**
 * The embedded web app of the user's organisation (its app portal).
 */
public class EmbeddedAppFeature extends ProfileBoundBase {

    public boolean isEmbeddedAppEnabled() {
        return isOrgFlagOn("has_app_portal");
    }
}
