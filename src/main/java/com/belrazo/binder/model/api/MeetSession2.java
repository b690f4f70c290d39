package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SessionRoster;

/**
 * Join status of one meet. attach must run before subscribe, which reads the attached board.
 */
public interface MeetSession2 extends Callbacks {
    void attach(Board meetEntity, MeetListener listener);
    void subscribe();
    void unsubscribe();

    interface MeetListener {
        void onRosterAdded(SessionRoster roster);
        void onRosterRemoved(SessionRoster roster);
        void onMeetEnded();
        void onUserNotJoined();
        void onUserDeclined();
    }
}
