/*
 * Abstract base of a meet session. It declares the component kinds, the recording states and the
 * dial-in number type that its events use. It also declares the listener through which a joined
 * session reports reconnection, its end, recording and lock changes, newly started components and
 * participants who enter, change or leave. Concrete sessions supply the MeetingService that
 * carries their server calls, and the static init sets up activity tracking for the whole
 * application.
 */
package com.belrazo.meetsdk;

import android.app.Application;

import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.meetsdk.session.ActivityTracker;

/**
 * Base of a meet session: the source of the session's events and errors.
 */
public abstract class MeetErrorSource {

    /**
     * The media and chat parts of a meet, each started and joined on its own.
     */
    public enum ComponentType {
        Audio,
        Video,
        ScreenShare,
        FilePresenting,
        Chat
    }

    public enum RecordingStatus {
        None,
        Started,
        Paused
    }

    /**
     * A dial-in number of the meet and where it is located.
     */
    public static class PhoneNumberInfo {
        public String number;
        public String location;

        @Override
        public String toString() {
            // Fields are joined as they are, so an unset location prints as "null".
            return number + " (" + location + ")";
        }
    }

    /**
     * Events of a joined session. Each is called on the main thread.
     */
    public interface SessionEventsListener {
        void onSessionStartReconnecting(MeetErrorSource session);

        void onSessionReconnected(MeetErrorSource session);

        void onSessionReconnectFailed(MeetErrorSource session);

        void onSessionEnded(MeetErrorSource session);

        void onRecordingStatusChanged(MeetErrorSource session, RecordingStatus status);

        /**
         * A component was started by another participant and can now be joined.
         */
        void onComponentStarted(MeetErrorSource session, ComponentType type);

        /**
         * Unlike the other events, this one carries no session argument.
         */
        void onLockStatusChanged(boolean locked);

        void onRosterEnter(MeetErrorSource session, MeetRoster participant);

        void onRosterUpdate(MeetErrorSource session, MeetRoster participant);

        void onRosterLeave(MeetErrorSource session, MeetRoster participant);
    }

    /**
     * Sets up the meet layer for the application: sessions follow its activities from here on.
     */
    public static void init(Application application) {
        ActivityTracker.getInstance().init(application);
    }

    /**
     * The interactor that talks to the server for this session.
     */
    public abstract MeetingService getInteractor();
}
