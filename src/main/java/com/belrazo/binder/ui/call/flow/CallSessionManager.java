/*
 * A process-wide singleton holding the active CallSession. It registers itself as that session's
 * listener and reposts each state change as a CallEvent on the default EventBus, with the new
 * CallState as the event data. When the session reports it has ended, the manager detaches itself
 * and clears its fields. Reconnect notifications are received but ignored.
 */
package com.belrazo.binder.ui.call.flow;

import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;

import org.greenrobot.eventbus.EventBus;

public class CallSessionManager implements CallSession.Listener {
    private static final String TAG = CallSessionManager.class.getSimpleName();

    private CallSession callSession;

    /**
     * Set from outside through setSessionHashCode; reset returns it to 0.
     */
    private int sessionHashCode;

    private static CallSessionManager instance;

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
    }

    /**
     * Non-static inner class, so each event keeps a reference to the manager instance. For
     * CALL_STATE_CHANGED, data holds the new CallState.
     */
    public class CallEvent {
        private CallSession callSession;
        private CallEventType eventType;
        private Object data;

        public CallEvent(CallSession callSession, CallEventType eventType) {
            this.callSession = callSession;
            this.eventType = eventType;
        }

        public CallEventType getEventType() {
            return eventType;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }

    /**
     * Creates the single instance lazily on first call, with the class lock taken only while
     * instance is still null.
     */
    public static CallSessionManager getInstance() {
        if (instance == null) {
            synchronized (CallSessionManager.class) {
                if (instance == null) {
                    instance = new CallSessionManager();
                }
            }
        }
        return instance;
    }

    private CallSessionManager() {
    }

    public CallSession getCallSession() {
        return callSession;
    }

    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
        // Registering this manager as listener is what routes the session's state changes onto the
        // EventBus. Passing null only clears the field.
        if (this.callSession != null) {
            this.callSession.setListener(this);
        }
    }

    public void setSessionHashCode(int sessionHashCode) {
        this.sessionHashCode = sessionHashCode;
    }

    @Override
    public void onCallStateChanged(CallState newState) {
        // The event carries the session held in the field at posting time, and subscribers on the
        // default bus receive it.
        CallEvent event = new CallEvent(callSession, CallEventType.CALL_STATE_CHANGED);
        event.setData(newState);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallEnded(CallSession callSession) {
        // The ended session passed in is ignored; reset clears whichever session the manager
        // currently holds.
        reset();
    }

    @Override
    public void onCallReconnecting(CallSession callSession) {

    }

    @Override
    public void onCallReconnected(CallSession callSession) {

    }

    @Override
    public void onCallReconnectFailed(CallSession callSession) {

    }

    private void reset() {
        if (callSession != null) {
            // The listener is detached before the reference is dropped, so the ended session no
            // longer calls back into this manager.
            callSession.setListener(null);
            callSession = null;
        }
        sessionHashCode = 0;
    }

}
