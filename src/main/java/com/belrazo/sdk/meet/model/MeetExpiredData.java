/*
 * Immutable value built once in the constructor and only read afterwards; MeetSession hands it to
 * the listener set by setOnMeetWillExpiredEventListener.
 */
package com.belrazo.sdk.meet.model;

/**
 * Sent shortly before a meet reaches its time limit: how long it may last in all and how much of
 * that is left, both in minutes.
 */
public class MeetExpiredData {
    private final long durationMinutes;
    private final long remainMinutes;

    /**
     * Stores both counts as given, with no range check: a 60-minute limit with 5 minutes left is
     * new MeetExpiredData(60, 5).
     */
    public MeetExpiredData(long durationMinutes, long remainMinutes) {
        this.durationMinutes = durationMinutes;
        this.remainMinutes = remainMinutes;
    }

    public long getDurationMinutes() {
        return durationMinutes;
    }

    public long getRemainMinutes() {
        return remainMinutes;
    }

    @Override
    public String toString() {
        return "MeetExpiredData{durationMinutes=" + durationMinutes + ", remainMinutes=" + remainMinutes + '}';
    }
}
