/*
 * Answers yes-or-no privilege questions for a binder member by testing single bits of an immutable
 * long mask. Each can method maps to one of twelve bit constants, and some methods share a bit.
 */
package com.belrazo.binder.model.vo;

/**
 * What a binder member may do, as a bit mask. The org group caps carry one mask per access type
 * (board_owner_privileges, board_editor_privileges, board_viewer_privileges); the defaults the
 * presenters fall back to are 16380 for owners (every bit below), 16364 for editors (all but
 * deleting what others posted) and 12288 for viewers (download and interact only).
 */
public class MemberPrivileges {

    /**
     * Bits 0 and 1 are tested by no method, so setting them changes no answer.
     */
    private static final long SEND_MESSAGE = 1L << 2;
    private static final long ADD_FILE = 1L << 3;
    private static final long DELETE_OTHERS_CONTENT = 1L << 4;
    private static final long REPLY = 1L << 5;
    private static final long ANNOTATE = 1L << 6;
    private static final long SIGN = 1L << 7;
    private static final long INVITE = 1L << 8;
    private static final long MANAGE = 1L << 9;
    private static final long COPY_TO = 1L << 10;
    private static final long SHARE_FILES = 1L << 11;
    private static final long DOWNLOAD = 1L << 12;
    private static final long INTERACT = 1L << 13;

    /**
     * Fixed at construction; a different privilege set needs a new instance.
     */
    private final long mask;

    public MemberPrivileges(long mask) {
        this.mask = mask;
    }

    /**
     * Passes when the single bit of the constant is set. For example, the editor default 16364 is
     * 16380 minus 16, so 16364 & 16 = 0 and has(DELETE_OTHERS_CONTENT) returns false.
     */
    private boolean has(long privilege) {
        return (mask & privilege) != 0;
    }

    public boolean canSendMessage() {
        return has(SEND_MESSAGE);
    }

    public boolean canAddFile() {
        return has(ADD_FILE);
    }

    /**
     * One bit answers all three delete-others checks, so for any mask they are all true or all
     * false.
     */
    public boolean canDeleteOthersMessages() {
        return has(DELETE_OTHERS_CONTENT);
    }

    public boolean canDeleteOthersComments() {
        return has(DELETE_OTHERS_CONTENT);
    }

    public boolean canDeleteOthersFiles() {
        return has(DELETE_OTHERS_CONTENT);
    }

    public boolean canReply() {
        return has(REPLY);
    }

    /**
     * Page comments follow the same privilege as replies.
     */
    public boolean canComment() {
        return has(REPLY);
    }

    public boolean canAnnotate() {
        return has(ANNOTATE);
    }

    public boolean canSign() {
        return has(SIGN);
    }

    public boolean canInvite() {
        return has(INVITE);
    }

    public boolean canManage() {
        return has(MANAGE);
    }

    public boolean canCopyTo() {
        return has(COPY_TO);
    }

    public boolean canShareFiles() {
        return has(SHARE_FILES);
    }

    public boolean canDownload() {
        return has(DOWNLOAD);
    }

    public boolean canInteract() {
        return has(INTERACT);
    }
}
