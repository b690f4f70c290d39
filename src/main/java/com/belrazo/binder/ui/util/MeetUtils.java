/*
 * Answers timeline questions about a meet, passing the timing and pending checks to BinderUtils
 * and adding ownership and status tests.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;

/**
 * What the user can do with a meet shown in the timeline.
 */
public class MeetUtils {

    private MeetUtils() {
    }

    public static boolean canJoinMeet(Board meet, boolean ignorePendingStatus) {
        return BinderUtils.canJoinMeet(meet, ignorePendingStatus);
    }

    /**
     * An invitation the user has not answered, to a meet that has not ended
     */
    public static boolean hasPendingInvitation(Board meet) {
        // Status 10 must match as well as the BinderUtils check; a null meet gives false.
        return meet != null && meet.getStatus() == 10 && BinderUtils.isMeetPendingNotEnded(meet);
    }

    /**
     * The user hosts the meet and it has not ended.
     */
    public static boolean canStartMeet(Board meet) {
        if (meet == null || meet.getBinder() == null) {
            return false;
        }
        // Hosting is judged by the binder's owner being the current user; a missing binder or
        // owner gives false.
        Member owner = meet.getBinder().getOwner();
        return owner != null && owner.isMyself() && BinderUtils.isMeetNotEnded(meet);
    }

    /**
     * A meet still to come; unanswered invitations count only with includePending.
     */
    public static boolean isMeetScheduled(Board meet, boolean includePending) {
        // With includePending false, a pending meet that has not ended returns false; with it
        // true, any meet not ended returns true.
        return BinderUtils.isMeetNotEnded(meet) && (includePending || !BinderUtils.isMeetPending(meet));
    }
}
