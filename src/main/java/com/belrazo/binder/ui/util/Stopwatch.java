/*
 * Derives whole elapsed seconds from SystemClock.elapsedRealtime against a base time and pushes
 * them, split into hours, minutes and seconds, to one listener. start and stop toggle a Handler,
 * bound to the creating thread's Looper, that re-posts itself every second while running. Each
 * tick recomputes from the clock, so late ticks do not add up to an error. The listener also gets
 * the current values as soon as it is set.
 */
package com.belrazo.binder.ui.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts the elapsed seconds since a base time and reports them to a listener
 * as hours, minutes and seconds.
 */
public class Stopwatch {
    private static final String TAG = Stopwatch.class.getSimpleName();

    private String format;
    private StringBuilder timeBuilder;
    private Object[] formatArgs = new Object[1];
    private StringBuilder formatBuilder;
    private boolean running;
    /**
     * Running state last applied to the handler; comparing it with running keeps repeated start or
     * stop calls from posting extra ticks.
     */
    private boolean lastRunning;
    /**
     * elapsedRealtime milliseconds the count is measured from; this clock keeps counting during
     * deep sleep.
     */
    private long baseTime;

    private long hours;
    private long minutes;
    private long seconds;

    private Stopwatch() {
        timeBuilder = new StringBuilder(8);
        setFormat(null);
        markStart();
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    private void markStart() {
        baseTime = SystemClock.elapsedRealtime();
        updateElapsed(baseTime);
    }

    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onTick(hours, minutes, seconds);
        }
    }

    public void setFormat(String format) {
        this.format = format;
        if (this.format != null && formatBuilder == null) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * base is in elapsedRealtime milliseconds; e.g. a base 90000 ms before now reports 0h 1m 30s
     * at once.
     */
    public void setBaseTime(long base) {
        baseTime = base;
        updateElapsed(SystemClock.elapsedRealtime());
    }

    public long getBaseTime() {
        return baseTime;
    }

    public void start() {
        running = true;
        applyRunningState();
    }

    public void stop() {
        running = false;
        applyRunningState();
    }

    /**
     * Sets the count back to zero by moving the base to now, then stops ticking.
     */
    public void reset() {
        setBaseTime(SystemClock.elapsedRealtime());
        stop();
    }

    private synchronized void updateElapsed(long now) {
        // Integer division truncates, so 1999 ms counts as 1 second.
        final long elapsedSeconds = ((now - baseTime) / 1000L);
        splitElapsed(elapsedSeconds);
    }

    /**
     * e.g. 3725 seconds gives 1 hour, leaving 125, then 2 minutes, leaving 5 seconds.
     */
    private void splitElapsed(long elapsedSeconds) {
        hours = minutes = seconds = 0;
        if (elapsedSeconds >= 3600L) {
            hours = elapsedSeconds / 3600L;
            elapsedSeconds -= (hours * 3600L);
        }
        if (elapsedSeconds >= 60L) {
            minutes = elapsedSeconds / 60L;
            elapsedSeconds -= (minutes * 60L);
        }
        seconds = elapsedSeconds;
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    private void applyRunningState() {
        // Only send a message if the state actually changed
        if (running != lastRunning) {
            if (running) {
                // Do the initial tick
                updateElapsed(SystemClock.elapsedRealtime());

                // Kick off handler.
                tickHandler.sendMessageDelayed(
                        android.os.Message.obtain(tickHandler, 2),
                        1000L);
            } else {
                tickHandler.removeMessages(2);
            }
            lastRunning = running;
        }
    }

    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message m) {
            // A tick already queued when stop ran sees lastRunning false and neither updates nor
            // re-posts.
            if (lastRunning) {
                updateElapsed(SystemClock.elapsedRealtime());
                sendMessageDelayed(android.os.Message.obtain(this, 2), 1000L);
            }
        }
    };

    public interface ProgressListener {
        void onTick(long hour, long minute, long second);
    }
}
