package com.belrazo.sdk2.meet;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;

public interface CallSession {
    interface Listener {
        void onCallReconnected(CallSession callSession);
        void onCallReconnecting(CallSession callSession);
        void onCallStateChanged(CallState state);
        void onCallEnded(CallSession callSession);
        void onCallReconnectFailed(CallSession callSession);
    }

    /**
     * Passing null here ends the session in BaseCallSession; afterwards getSession returns null
     * and hangup just completes its callback with null.
     */
    void setListener(Listener listener);

    CallState getCallState();

    void hangup(ApiCallback<String> listener);

    Meet getMeet();

    MeetSession getSession();

    boolean isInCall();

    void end();

    void sendDtmf(char c);

    User getPeer();
}
