/*
 * Holds only the callback through which a picker hands its opening arguments back.
 */
package com.belrazo.binder.ui.invitation;

/**
 * The screen that hosts the invite pickers.
 */
public interface InvitationHost {

    /**
     * Takes the arguments the picker was opened with, so the host can finish the invitation.
     */
    interface InviteListener {
        void onInvitationArgs(android.os.Bundle args);
    }
}
