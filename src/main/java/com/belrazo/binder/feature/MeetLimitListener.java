/*
 * Callbacks for plan limits, grouped by kind; the meet ones carry the meet id, and each limit
 * event carries the maximum or duration that was reached.
 */
package com.belrazo.binder.feature;

/**
 * Told when the limits of the user's plan are reached: participants, meet duration, file size,
 * history and schedule length. Registered through AppSession.
 */
public interface MeetLimitListener {

    void onMeetParticipantLimit(String meetId, long maxNumber);

    void onParticipantLimitReached(long maxNumber);

    void onLimitCleared();

    void onMeetRemainingTime(String meetId, long remainTime, long maxDuration);

    void onMeetDurationEnded(String meetId, long maxDuration);

    void onLimitWarningCleared();

    void onFileSizeExceeded(String fileName, long maxSize);

    void onHistoryLimit(long historyDuration);

    void onScheduleDurationExceeded(long sessionDuration);
}
