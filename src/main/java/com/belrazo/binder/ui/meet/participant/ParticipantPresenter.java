/*
 * Declares the roster actions a participant screen can request during a meet: muting and unmuting,
 * host and presenter changes, leaving audio, re-inviting, approving or denying waiting users, and
 * removing participants.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * The Void type argument means initialize takes no data; callers pass null.
 */
public interface ParticipantPresenter extends BasePresenter<ParticipantView, Void> {

    void muteMyself();

    void muteRoster(SessionRoster sessionRoster);

    void unmuteMyself();

    void unmuteRoster(SessionRoster sessionRoster);

    void reclaimHost();

    void setHostTo(SessionRoster sessionRoster);

    void muteAll();

    void setPresenterTo(SessionRoster sessionRoster);

    void leaveAudio();

    void reInvite(SessionRoster roster);

    void approveRoster(SessionRoster sessionRoster);

    void denyRoster(SessionRoster sessionRoster);

    void removeParticipant(SessionRoster sessionRoster);
}
