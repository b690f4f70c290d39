package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;

/**
 * The view for the user profile
 */
public interface EditProfileView extends BaseView {
    /**
     * Fills the form once, with the settings read at attach time.
     */
    void showUser(Contact user);

    void onProfileSaved();

    void refreshUser(Contact user);
}
