package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

/**
 * AvatarPresenter
 */

public interface AvatarPresenter extends BasePresenter<AvatarView, Void> {

    /**
     * upload avatar
     */
    void uploadAvatar(String imagePath1x, String imagePath2x, String imagePath4x);

    /**
     * delete avatar
     */
    void deleteAvatar();
}
