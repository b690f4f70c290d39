/*
 * Groups the value types and listener interfaces of a meet session; the interface declares no
 * methods itself. SessionFactory passes a SessionConfig to join and sets a StateListener on every
 * session it opens, releasing the session on either callback.
 */
package com.belrazo.meetsdk.session;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.meetsdk.MeetErrorSource;

import java.util.Map;

/**
 * A meet session and the types that set it up and report its state.
 */
public interface SessionCore {

    /**
     * What to start or join. An empty sessionId starts a new meet; otherwise the meet with that
     * session id is joined.
     */
    class SessionConfig {
        public String sessionId;
        public String accessKey;
        /**
         * The name shown for a participant who joins without an account.
         */
        public String userName;
        public String topic;
        /**
         * The binder the meet is held in, and the binder it was started from.
         */
        public String binderId;
        public String originalBinderId;
        public Board personalRoomBinder;
        public boolean autoRecording;
        public boolean autoJoinAudio;
        /**
         * A call rather than a meet; pbxCall and audioCall tell which kind.
         */
        public boolean callMode;
        public boolean pbxCall;
        public boolean audioCall;
        /**
         * A free-form map of extra settings, passed along with the rest of the config.
         */
        public Map<String, Object> options;

        @Override
        public String toString() {
            // Leaves out accessKey, userName, personalRoomBinder, pbxCall, audioCall and options.
            return "SessionConfig{sessionId=" + sessionId + ", topic=" + topic + ", binderId=" + binderId
                    + ", originalBinderId=" + originalBinderId + ", autoRecording=" + autoRecording
                    + ", autoJoinAudio=" + autoJoinAudio + ", callMode=" + callMode + '}';
        }
    }

    /**
     * Recording states, coded like ScreenShareProvider.ScreenShareState.
     */
    enum RecordState {
        /**
         * The values are not consecutive, so getValue and fromValue convert between states and
         * numbers instead of ordinals.
         */
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(25);

        private final int value;

        RecordState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives STOPPED.
         */
        public static RecordState fromValue(int value) {
            // A linear search over the four states: fromValue(20) gives PAUSED, and fromValue(15)
            // matches nothing and falls through to STOPPED.
            for (RecordState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return STOPPED;
        }
    }

    /**
     * How a session that was left or ended finished.
     */
    class SessionEndInfo {
        /**
         * All three fields are final, so the info cannot change after it is built.
         */
        public final boolean forced;
        public final long time;
        public final String sessionId;

        public SessionEndInfo(boolean forced, long time, String sessionId) {
            this.forced = forced;
            this.time = time;
            this.sessionId = sessionId;
        }
    }

    interface StateListener {
        void onFinished();

        /**
         * SessionFactory logs the code and message and then releases the session just as it does
         * for onFinished.
         */
        void onFinishFailed(SessionEndInfo info, int code, String message);
    }

    interface TimeListener {
        /**
         * The session's data arrived for the first time.
         */
        void onSessionUpToDate(MeetErrorSource session);

        void onSessionTimeUpdated(MeetErrorSource session, long elapsedTime);

        void onSessionExpired(MeetErrorSource session);
    }

    interface PresenterListener {
        void onPresenterChanged();

        void onHostChanged();
    }
}
