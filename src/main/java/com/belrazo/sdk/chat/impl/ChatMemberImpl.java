/*
 * Wraps a Member as a chat member on top of UserImpl. The constructor works out two values once,
 * the access type and the membership status, and keeps them in final fields. The getters return
 * those stored values, so they show the member as it was when this object was built.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.impl.UserImpl;

/**
 * This class is implementation of ChatMember interface
 */
public class ChatMemberImpl extends UserImpl implements ChatMember {
    private final Chat.MemberAccessType accessType;
    private final Chat.MemberStatus memberStatus;

    public ChatMemberImpl(Member member) {
        super(member);
        accessType = resolveAccessType(member);
        memberStatus = resolveMemberStatus(member);
    }

    @Override
    public Chat.MemberAccessType getAccessType() {
        return accessType;
    }

    @Override
    public Chat.MemberStatus getMemberStatus() {
        return memberStatus;
    }

    /**
     * Access 300 (isViewAccess) is OWNER, 200 EDITOR and 100 (isFullControl) VIEWER, as
     * ChatDetailImpl.getAccessTypeForUser reads them. No access gives NONE.
     */
    private Chat.MemberAccessType resolveAccessType(Member member) {
        Chat.MemberAccessType accessType = Chat.MemberAccessType.NONE;
        // The checks run in this order and the first true one wins. For example, a member for whom
        // both view and edit checks hold gets OWNER.
        if (member.isViewAccess()) {
            accessType = Chat.MemberAccessType.OWNER;
        } else if (member.isEditAccess()) {
            accessType = Chat.MemberAccessType.EDITOR;
        } else if (member.isFullControl()) {
            accessType = Chat.MemberAccessType.VIEWER;
        }

        return accessType;
    }

    private Chat.MemberStatus resolveMemberStatus(Member member) {
        // Status code 0 gives MEMBER; every other code, including unexpected ones, stays INVITED.
        Chat.MemberStatus status = Chat.MemberStatus.INVITED;
        if (member.getStatus() == 0) {
            status = Chat.MemberStatus.MEMBER;
        }

        return status;
    }
}
