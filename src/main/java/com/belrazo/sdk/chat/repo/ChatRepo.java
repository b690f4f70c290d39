/*
 * Chat lifecycle calls, all answered through ApiCallback: create a group chat, open a one-to-one
 * chat, accept, decline, or delete-or-leave.
 */
package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

public interface ChatRepo extends BaseRepo<Chat> {

    void createGroupChat(String topic, ApiCallback<Chat> callback);

    /**
     * Opens the one-to-one chat with the user, creating it when there is none yet.
     */
    void startIndividualChat(String uniqueId, String orgId, ApiCallback<Chat> callback);

    void acceptChat(Chat chat, ApiCallback<Void> callback);

    void declineChat(Chat chat, ApiCallback<Void> callback);

    void deleteOrLeaveChat(Chat chat, ApiCallback<Void> callback);

    /**
     * The only synchronous call here; it returns a Chat directly instead of through a callback.
     */
    Chat getChatById(String chatId);
}
