/*
 * Hands out the same two appearance objects on every call, with no copy and no reset, so a colour
 * changed through one caller is seen by all.
 */
package com.belrazo.sdk.appearance.impl;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.ChatAppearance;
import com.belrazo.sdk.appearance.model.MeetAppearance;

/**
 * Holds one chat and one meet appearance; the host app changes their colours in place.
 */
public class AppearanceManagerImpl implements AppearanceManager {
    /**
     * Both fields are final and built with the manager, so they live as long as it does and are
     * never replaced.
     */
    private final ChatAppearance chatAppearance = new ChatAppearance();
    private final MeetAppearance meetAppearance = new MeetAppearance();

    @Override
    public ChatAppearance getChatAppearance() {
        return chatAppearance;
    }

    @Override
    public MeetAppearance getMeetAppearance() {
        return meetAppearance;
    }
}
