package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;

/**
 * AvatarView
 */

public interface AvatarView extends BaseView {
    /**
     * Show avatar
     */
    void showAvatar(Contact contact);

    /**
     * Show initials
     */
    void showInitials(Contact user);
}
