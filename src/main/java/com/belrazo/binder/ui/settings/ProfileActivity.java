/*
 * Always installs MyProfileFragment, with no arguments, as the primary fragment on a fresh start,
 * replacing MXStackActivity's own primary-fragment setup.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The user's own profile, opened from the avatar on the main screen; the screen is
 * MyProfileFragment.
 */
public class ProfileActivity extends MXStackActivity {

    @Override
    protected void initPrimaryFragment(Bundle savedInstanceState) {
        // After a restore the fragment manager has already re-created the profile.
        if (savedInstanceState == null) {
            // The fragment is added under the tag "fragment_tag_primary", by which it can be found
            // again.
            super.addFragment(Fragment.instantiate(this, MyProfileFragment.class.getName()), "fragment_tag_primary");
        }
    }
}
