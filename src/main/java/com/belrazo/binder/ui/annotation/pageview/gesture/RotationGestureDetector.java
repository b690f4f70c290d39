/*
 * Turns a touch stream into rotate calls without measuring any angle: the listener receives only
 * the detector. A rotation starts when a second pointer lands and ends when any pointer lifts or
 * the gesture is cancelled.
 */
package com.belrazo.binder.ui.annotation.pageview.gesture;

import android.view.MotionEvent;

/**
 * Detects a two-finger gesture: while two pointers are down, each move is reported to the
 * listener.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotate(RotationGestureDetector detector);
    }

    private final OnRotationGestureListener listener;
    private boolean rotating;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger landing does not start a rotation, but it also does not end one
                // already in progress.
                if (event.getPointerCount() == 2) {
                    rotating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With three fingers down, moves keep being reported as long as the rotation began
                // at two.
                if (rotating && event.getPointerCount() >= 2) {
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            // Lifting any one pointer ends the rotation, even if two still remain; a new second
            // touch is needed to resume.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
            default:
                break;
        }
        // Always consumes the event, whether or not a rotation is active.
        return true;
    }
}
