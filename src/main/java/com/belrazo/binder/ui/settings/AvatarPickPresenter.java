package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

public interface AvatarPickPresenter extends BasePresenter<AvatarPickView, Void> {

    /**
     * Saves the avatar through the profile service and shows thumbnail4xPath in the view.
     */
    void saveAvatar(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath);

}
