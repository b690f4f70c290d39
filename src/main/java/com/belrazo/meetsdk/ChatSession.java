/*
 * Chat of a meet; its listener gets batches of messages as they arrive or are deleted.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface ChatSession {

    interface ChatListener {
        void onMessagesReceived(ChatSession session, List<ChatMessage> messages);

        void onMessagesDeleted(ChatSession session, List<ChatMessage> messages);
    }
}
