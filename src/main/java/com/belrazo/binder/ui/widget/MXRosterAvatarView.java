/*
 * Thin MXAvatarImageView subclass. Its only added method, setAvatar, passes the path and the name
 * straight on to setAvatarFromPath, so all loading and fallback drawing happen there.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Avatar of a meet participant: the picture at the given path, or the initials of the name
 * while there is none.
 */
public class MXRosterAvatarView extends MXAvatarImageView {

    public MXRosterAvatarView(Context context) {
        super(context);
    }

    public MXRosterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatar(String avatarPath, String name) {
        setAvatarFromPath(avatarPath, name);
    }
}
