/*
 * Repeating timer on the main thread: startTimer posts a TimerRunnable at once, and each run calls
 * the listener and then reposts itself after mDelayMillis.
 */
package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

public class MXUITimer extends Handler {
    private OnTimerListener mListener = null;
    private TimerRunnable mTimerRun;
    private int mDelayMillis = 0;

    public interface OnTimerListener {
        void onTimer();
    }

    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTimer();
            }
            // Only the current runnable reposts, so a run already in progress ends its chain after
            // stopTimer or a restart.
            if (mTimerRun == this) {
                postDelayed(this, mDelayMillis);
            }
        }
    }

    public MXUITimer() {
        super(Looper.getMainLooper());
    }

    public void startTimer(OnTimerListener listener, int milliSeconds) {
        // Stopping first means a restart never leaves two chains running.
        if (mTimerRun != null) {
            stopTimer();
        }
        this.mListener = listener;
        this.mDelayMillis = milliSeconds;
        if (mTimerRun == null) {
            mTimerRun = new TimerRunnable();
        }
        post(mTimerRun);
    }

    public void stopTimer() {
        removeCallbacks(mTimerRun);
        mTimerRun = null;
    }
}
