package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BaseView;

public interface AvatarPickView extends BaseView{
    /**
     * Receives the thumbnail4xPath passed to saveAvatar.
     */
    void setAvatar(String avatar);
}
