/*
 * Lists the display calls the participant presenter makes: showing, updating and removing rosters,
 * audio state and quality data, waiting-user changes, invite confirmation, toasts and error
 * messages.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.MeetRoster;

import java.util.List;

public interface ParticipantView extends BaseView {

    /**
     * A roster operation the presenter started has finished, whatever its result.
     */
    default void onOperationDone() {
        // The default simply ends the progress display through BaseView's hideProgress.
        // Implementations can override it to react to the end of an operation differently.
        hideProgress();
    }

	void showRoster(SessionRoster roster);

	void showRosters(List<MeetRoster> rosterList);

	void showAudioStopped();

	void showErrorMessage(int resId);

	void updateRoster(SessionRoster roster);

	void showAudioRosters(List<AudioSession.QosInfo> qosList);

    void showInviteSent();

    void showRosterLeft(SessionRoster roster);

    void showAddedMembers(List<SessionRoster> members);

    void showToast(int resId);

    void showRemovedMembers(List<SessionRoster> members);

    void showUpdatedMembers(List<SessionRoster> members);

    void showRosterList(List<SessionRoster> rosterList);
}
