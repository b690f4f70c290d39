/*
 * Gives access to the chat and meet appearance objects that hold the nav colour overrides.
 */
package com.belrazo.sdk.appearance;

import com.belrazo.sdk.appearance.model.ChatAppearance;
import com.belrazo.sdk.appearance.model.MeetAppearance;

public interface AppearanceManager {

    ChatAppearance getChatAppearance();

    MeetAppearance getMeetAppearance();
}
