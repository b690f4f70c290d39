package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

public interface AvatarPickPresenter extends BasePresenter<AvatarPickView, Void> {

    /**
     * Saves the avatar through the profile service and shows downloadUrl in the view.
     */
    void saveAvatar(String localNamePrefix, String localFilePath2x, String downloadUrl);

}
