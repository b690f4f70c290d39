/*
 * Presenter contract for editing a profile: loading it, checking org membership, updating contact
 * fields and saving avatar thumbnails.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.ContactVO;

public interface ProfilePresenter extends BasePresenter<EditProfileView, Void> {
    void loadProfile();

    boolean isOrgMember();

    void updateProfile(ContactVO contact);

    void saveAvatar(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath);
}
