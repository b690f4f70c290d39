/*
 * Pairs a chat member with whether it joined, was updated or left; both values are set once by the
 * constructor and only read back afterwards.
 */
package com.belrazo.sdk.chat.model;

public class ChangedChatMemberInfo {

    public enum ChangedStatus {
        JOINED,
        UPDATED,
        LEFT,
    }

    private final ChangedStatus changedStatus;
    private final ChatMember    chatMember;


    public ChangedChatMemberInfo(ChangedStatus changedStatus, ChatMember chatMember) {
        this.changedStatus = changedStatus;
        this.chatMember = chatMember;
    }


    public ChangedStatus getChangedStatusStatus() {
        return changedStatus;
    }

    public ChatMember getChatMember() {
        return chatMember;
    }
}
