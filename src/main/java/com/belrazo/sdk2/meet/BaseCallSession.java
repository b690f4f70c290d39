/*
 * Tracks one meet session while it is still a call, marking it as started when it grows, deferring
 * that while reconnecting, and timing out an unanswered call. Numeric bus events pass through
 * onSubscribeMeetEvent into onEvent, which updates the reconnecting flag and, on RECONNECTED, runs
 * any deferred action. beginCallTimer schedules onCallTimeout on a background Timer thread after
 * 90 seconds. endSession stops the timer and cleans up and drops the session, after which the
 * session-based queries return defaults. Subclasses supply onSessionEnded and onCallTimeout.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseCallSession implements EventListener<MeetSession.ReconnectState>,
        CallSession {
    private static final String logTag = BaseCallSession.class.getSimpleName();

    protected MeetSession session;

    protected Listener listener;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * True from construction until notifyMeetStarted goes through or end is called; while false,
     * notifyMeetStarted returns early and endIfAlone does nothing.
     */
    private boolean inCall;
    protected boolean terminated;
    protected boolean reconnecting;
    /**
     * Set only by deferIfReconnecting; run and cleared on RECONNECTED, and cleared when
     * notifyMeetStarted goes through.
     */
    protected Runnable pendingAction;
    /**
     * Set by hangup so endIfAlone does not issue a second endOrLeaveMeet for a call already being
     * left.
     */
    protected boolean hungUp;

    public BaseCallSession(MeetSession meetSession) {
        session = meetSession;
        inCall = true;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
        if (null == this.listener) {
            // to clean up the session.
            endSession();
        } else {
            // check current join here
            int count = countJoined();
            // Two joined (self and peer) leave it a call; only a count of three or more reports
            // the meet as started.
            if (count > 2) {
                // more than two participants joined, report the meet as started
                notifyMeetStarted();
            }
        }
    }

    @Override
    public User getPeer() {
        if (session == null) {
            return null;
        }
        List<MeetParticipant> list = session.getParticipants();
        if (list != null) {
            for (MeetParticipant item : list) {
                // Every entry is cast to MeetParticipantImpl, so another participant type would
                // throw ClassCastException; the first roster that is not the local user wins,
                // wrapped in a new UserImpl on each call.
                SessionRoster roster = ((MeetParticipantImpl) item).getSessionRoster();
                if (roster != null && !roster.isMyself()) {
                    return new UserImpl(roster);
                }
            }
        }
        return null;
    }

    /**
     * Always stores notifyMeetStarted as the pending action, whatever the caller, so a second
     * deferral just replaces the first.
     */
    protected boolean deferIfReconnecting() {
        if (reconnecting) {
            Log.w(logTag, "checkReconnecting: reconnecting...");
            // reconnecting, wait for pending event
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    // By the time this runs, onEvent has already cleared reconnecting, so
                    // notifyMeetStarted does not defer again.
                    notifyMeetStarted();
                }
            };
            // return with pending
            return true;
        } else {
            // not with pending
            return false;
        }
    }

    /**
     * Marks the call as started, deferring while the session is reconnecting.
     */
    protected void notifyMeetStarted() {
        Log.i(logTag, "notifyMeetStarted: mIsCall={}", isInCall());
        if (!isInCall()) {
            Log.w(logTag, "notifyMeetStarted: not in call");
            return;
        }
        if (deferIfReconnecting()) {
            return;
        }
        pendingAction = null;
        // Once false, later notifyMeetStarted calls return at the isInCall check.
        inCall = false;
    }

    @Override
    public void onEvent(MeetSession.ReconnectState data) {
        switch (data) {
            case RECONNECTING:
                reconnecting = true;
                break;
            case RECONNECTED:
                // Cleared before the pending action runs, otherwise deferIfReconnecting would
                // store it again instead of completing.
                reconnecting = false;
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                // Failure or timeout clears the flag but keeps pendingAction, which then runs only
                // on a later RECONNECTED.
                reconnecting = false;
                break;
            default:
                break;
        }
    }

    public void hangup(final ApiCallback<String> listener) {
        Log.i(logTag, "hangup() called with listener = {}", listener);
        // After endSession the session is null, so the callback completes with null and no leave
        // request is sent.
        if (session == null) {
            Log.w(logTag, "hangup: invalid meet session");
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }
        hungUp = true;
        session.endOrLeaveMeet(listener);
    }

    @Override
    public MeetSession getSession() {
        return session;
    }

    /**
     * This function check the session to see if it only had 1 joined user.
     *
     * @return true if it has only 1 user and force to end the session,
     * else false.
     */
    protected boolean endIfAlone() {
        // will check current participants here!!!
        if (session == null || !inCall) {
            return false;
        }
        int count = countJoined();
        // With one joined and no hangup yet, the meet is ended and true returned; with two joined,
        // false.
        if (count < 2 && !hungUp) {
            // Only one left, end the session...
            session.endOrLeaveMeet(null);
            return true;
        }
        return false;
    }

    /**
     * Counts only JOINED participants, unlike countParticipants, which counts every entry in the
     * list.
     */
    protected int countJoined() {
        if (session == null) {
            return 0;
        }
        int count = 0;
        List<MeetParticipant> plist = session.getParticipants();
        if (plist != null) {
            for (MeetParticipant item : plist) {
                if (item.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    ++count;
                }
            }
        }
        return count;
    }

    protected int countParticipants() {
        if (session == null) {
            return 0;
        }
        List<MeetParticipant> plist = session.getParticipants();
        return (plist != null) ? plist.size() : 0;
    }

    /**
     * Only the five ids listed are acted on; every other event id is ignored.
     */
    public void onSubscribeMeetEvent(MeetEventBus.SingleEvent evt) {
        switch (evt.getEventId()) {
            case 265: // reconnecting
                this.onEvent(MeetSession.ReconnectState.RECONNECTING);
                break;
            case 264: // reconnected
                this.onEvent(MeetSession.ReconnectState.RECONNECTED);
                break;
            case 263: // reconnect failed
                this.onEvent(MeetSession.ReconnectState.RECONNECT_FAILED);
                break;
            case 266: // reconnect timeout
                this.onEvent(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
            case 257: // session ended
                this.onSessionEnded();
                break;
            default:
                break;
        }
    }
    public abstract void onSessionEnded();

    protected void beginCallTimer() {
        startTimer();
    }

    /**
     * remove session.
     */
    protected void endSession() {
        // Stopped first so no further timeout is scheduled for a session being removed.
        stopTimer();

        if (session != null) {
            session.cleanup();
            // With session null, getPeer returns null, both counts return 0 and endIfAlone returns
            // false.
            session = null;
        }
        // no longer reconnecting once ended
        reconnecting = false;
    }

    /**
     * Not to be called again before stopTimer, because java.util.Timer rejects a task that is
     * already scheduled. onCallTimeout runs on the Timer's own background thread.
     */
    private void startTimer() {
        Log.i(logTag, "startTimer()");
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task stops its own timer before the callback, so despite the period
                    // given to schedule, the timeout fires once per startTimer.
                    stopTimer();
                    onCallTimeout();
                }
            };
        }

        // First run after 90000 ms; the 90000 ms period never comes into play because the run
        // stops the timer.
        timer.schedule(timerTask, 90000L, 90000L);
    }

    private void stopTimer() {
        Log.i(logTag, "stopTimer()");
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, so both are nulled and startTimer builds
            // fresh ones.
            timer = null;
        }
        if (timerTask != null) {
            // Both are nulled, so the next startTimer builds a new Timer and task.
            timerTask.cancel();
            timerTask = null;
        }
    }

    protected abstract void onCallTimeout();

    public boolean isInCall() {
        return inCall;
    }

    /**
     * Only flips the flags; the session, timer and listener are left as they are.
     */
    public void end() {
        terminated = true;
        inCall = false;
    }
}
