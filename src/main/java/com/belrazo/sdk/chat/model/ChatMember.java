/*
 * A User together with the access type and member status it has in a chat.
 */
package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

public interface ChatMember extends User {

    Chat.MemberAccessType getAccessType();

    Chat.MemberStatus getMemberStatus();
}
