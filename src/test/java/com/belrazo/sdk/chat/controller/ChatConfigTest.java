package com.belrazo.sdk.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A chat config the host app never changed must act like no config at all: the chat screens fall
 * back to every feature on, a 30-minute edit/delete window, no file-delete limit and their own
 * colours.
 */
public class ChatConfigTest {

    @Test
    public void untouchedConfigActsLikeNoConfig() {
        ChatConfig config = new ChatConfig();
        assertTrue(config.isShareFileEnabled() && config.isDownloadEnabled() && config.isTodoEnabled()
                && config.isAddFileEnabled() && config.isTabsEnabled() && config.isAnnotationEnabled()
                && config.isChatCreationFeedEnabled() && config.isESignEnabled() && config.isEmojiEnabled()
                && config.isFavoriteEnabled() && config.isLocationEnabled() && config.isMessageFeedMenuEnabled()
                && config.isPositionCommentEnabled() && config.isReadReceiptEnabled() && config.isVoiceMessageEnabled());
        assertEquals(1800000, config.getModifyExpireTime());
        assertEquals(1800000, config.getDeleteExpireTime());
        assertEquals(-1, config.getFileDeleteExpireTime());
        assertEquals(-1, config.getAnnotationToolsConfig());
        assertEquals(0, config.getChatBackgroundColor());
        assertEquals(0, config.getIncomingChatMessageTextColor());
        assertEquals(ChatConfig.InputLayout.STYLE_DEFAULT, config.getInputLayout());

        config.setInputLayout(null);
        assertEquals(ChatConfig.InputLayout.STYLE_DEFAULT, config.getInputLayout());
    }
}
