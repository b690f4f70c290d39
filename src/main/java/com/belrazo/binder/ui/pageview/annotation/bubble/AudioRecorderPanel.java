/*
 * Shows a voice-note control and tracks a four-step cycle. A tap on record asks the host first,
 * and the host answers by calling startRecording. A tap while recording stops it. After that only
 * play and delete are offered, and delete returns to idle. The host reports the end of playback
 * through setPlayDone. Every change goes through setState, which also shows and hides the buttons,
 * while the tick runnable refreshes the elapsed time on the main thread during recording.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The voice-note panel of a bubble: record, stop, play and delete, with the length shown. The
 * host does the recording and playing ({@link OnRecordEventListener}); the panel keeps the
 * state: idle, recording (timer running), recorded, playing.
 */
public class AudioRecorderPanel extends LinearLayout implements View.OnClickListener {

    /**
     * IDLE shows only the record button. REC_DONE shows play and delete. PLAYING hides everything
     * but the time.
     */
    public enum RecordState {
        IDLE, RECORDING, REC_DONE, PLAYING
    }

    /**
     * Every callback gets the tapped button, or the view passed to startRecording.
     */
    public interface OnRecordEventListener {
        /** Tapped record: the host checks permission, then calls {@link #startRecording}. */
        void onRecordRequest(View v);

        /** Returns false when recording could not start. */
        boolean onStartRecord(View v);

        /**
         * Called before the panel switches to REC_DONE and keeps the last ticked length.
         */
        void onStopRecord(View v);

        /**
         * The panel is already PLAYING when this runs, so a setPlayDone call made from inside it
         * takes effect.
         */
        void onPlayRecord(View v);

        /**
         * Called before the panel clears back to IDLE with a zero length.
         */
        void onDeleteRecord(View v);
    }

    /**
     * Bound to the main looper, so tick touches the views on the UI thread whichever thread posts
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageButton recordButton;
    private final ImageButton playButton;
    private final ImageButton deleteButton;
    private final TextView timeView;
    private OnRecordEventListener listener;
    private RecordState state = RecordState.IDLE;
    /**
     * This is an elapsedRealtime reading, so a change of wall clock during recording does not
     * affect the timer.
     */
    private long recordStartedAt;
    /**
     * This is the length shown in REC_DONE and PLAYING. It is carried from state to state because
     * setState resets it to whatever is passed in.
     */
    private int seconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves RECORDING, the tick stops rescheduling itself, even if it was
            // already queued.
            if (state != RecordState.RECORDING) return;
            // Whole seconds since start, rounded down. For example, 75,400 ms gives 75, which
            // format shows as 1:15.
            seconds = (int) ((SystemClock.elapsedRealtime() - recordStartedAt) / 1000);
            timeView.setText(format(seconds));
            // Refreshing every half second keeps the shown seconds at most about half a second
            // behind the clock.
            handler.postDelayed(this, 500);
        }
    };

    public AudioRecorderPanel(Context context) {
        this(context, null);
    }

    public AudioRecorderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        recordButton = new ImageButton(context);
        recordButton.setOnClickListener(this);
        addView(recordButton);
        timeView = new TextView(context);
        addView(timeView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(this);
        addView(playButton);
        deleteButton = new ImageButton(context);
        deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
        deleteButton.setOnClickListener(this);
        addView(deleteButton);
        // Sets the record icon and hides play and delete before the panel is first shown.
        setState(RecordState.IDLE, 0);
    }

    public void setOnEventListener(OnRecordEventListener listener) {
        this.listener = listener;
    }

    /** Shows the state; seconds is the recording's length. */
    public void setState(RecordState newState, int seconds) {
        state = newState;
        this.seconds = seconds;
        // Leaving RECORDING removes any queued tick. Entering it leaves the posting to
        // startRecording.
        if (newState != RecordState.RECORDING) handler.removeCallbacks(tick);
        recordButton.setImageResource(newState == RecordState.RECORDING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_btn_speak_now);
        // Record is hidden once something is recorded, so delete is the only way back to IDLE.
        recordButton.setVisibility(newState == RecordState.REC_DONE || newState == RecordState.PLAYING ? GONE : VISIBLE);
        playButton.setVisibility(newState == RecordState.REC_DONE ? VISIBLE : GONE);
        deleteButton.setVisibility(newState == RecordState.REC_DONE ? VISIBLE : GONE);
        timeView.setText(newState == RecordState.IDLE ? "" : format(seconds));
    }

    /** Starts recording through the host; the panel shows the timer when it started. */
    public void startRecording(View v) {
        // If there is no listener, or the host reports a failure, the panel stays in its current
        // state and no timer starts.
        if (listener != null && listener.onStartRecord(v)) {
            recordStartedAt = SystemClock.elapsedRealtime();
            setState(RecordState.RECORDING, 0);
            // Posted rather than run directly, so the first refresh happens on the next pass of
            // the main loop.
            handler.post(tick);
        }
    }

    /** Playback ended: back to the recorded state. */
    public void setPlayDone(View v) {
        if (state == RecordState.PLAYING) setState(RecordState.REC_DONE, seconds);
    }

    @Override
    public void onClick(View v) {
        // With no listener attached, every button does nothing, including stop.
        if (listener == null) return;
        if (v == recordButton) {
            if (state == RecordState.RECORDING) {
                listener.onStopRecord(v);
                // Keeps the seconds from the last tick, not a fresh measurement.
                setState(RecordState.REC_DONE, seconds);
            } else {
                // Recording does not start here. The host must call startRecording once it is
                // ready.
                listener.onRecordRequest(v);
            }
        } else if (v == playButton) {
            setState(RecordState.PLAYING, seconds);
            listener.onPlayRecord(v);
        } else if (v == deleteButton) {
            listener.onDeleteRecord(v);
            setState(RecordState.IDLE, 0);
        }
    }

    static String format(int seconds) {
        // Minutes are unpadded and seconds have two digits. For example, 5 gives 0:05 and 600
        // gives 10:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
