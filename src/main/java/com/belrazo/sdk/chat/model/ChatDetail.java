/*
 * Every call here is asynchronous and reports through its ApiCallback. The calls read the
 * description, e-mail address and members, edit the topic, cover, description, access type and
 * tags, invite or remove members, decline a sign file, and duplicate the chat, which yields the
 * new Chat.
 */
package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Map;

/**
 * The details of one chat that are loaded on demand: description, e-mail address, members and
 * tags. cleanup() releases the loaded chat.
 */
public interface ChatDetail {

    void getChatDescription(ApiCallback<String> callback);

    void getChatEmailAddress(ApiCallback<String> callback);

    void updateChatDescription(String description, ApiCallback<Void> callback);

    void updateChatTopic(String topic, ApiCallback<Void> callback);

    void updateChatCover(String filePath, ApiCallback<Void> callback);

    void declineSignFile(SignFile signFile, String reason, ApiCallback<Void> callback);

    void updateUserAccessType(User user, Chat.MemberAccessType accessType, ApiCallback<Void> callback);

    void duplicateChat(String newName, ApiCallback<Chat> callback);

    void inviteMembers(String orgId, List<String> uniqueIds, ApiCallback<Void> callback);

    /**
     * Does the same as the id-based form, but takes User objects.
     */
    void inviteMembers(List<User> users, ApiCallback<Void> callback);

    /**
     * The argument order is uniqueId then orgId, the reverse of inviteMembers(orgId, uniqueIds).
     */
    void removeMember(String uniqueId, String orgId, ApiCallback<Void> callback);

    void getMembers(ApiCallback<List<ChatMember>> callback);

    void setTags(Map<String, String> tags, ApiCallback<Void> callback);

    void cleanup();
}
