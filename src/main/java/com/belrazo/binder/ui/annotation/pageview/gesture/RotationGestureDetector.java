package com.belrazo.binder.ui.annotation.pageview.gesture;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation: while two pointers are down it reports the angle the line
 * between them has turned since the second finger came down.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotate(RotationGestureDetector detector);
    }

    private final OnRotationGestureListener listener;
    private float startAngle;
    private float angle;
    private boolean rotating;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees turned, counter-clockwise positive, in (-180, 180].
     */
    public float getAngle() {
        return angle;
    }

    static float angleOf(MotionEvent e) {
        double dx = e.getX(1) - e.getX(0);
        double dy = e.getY(1) - e.getY(0);
        return (float) Math.toDegrees(Math.atan2(-dy, dx));
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = angleOf(event);
                    angle = 0;
                    rotating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    float a = angleOf(event) - startAngle;
                    while (a > 180) {
                        a -= 360;
                    }
                    while (a <= -180) {
                        a += 360;
                    }
                    angle = a;
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
            default:
                break;
        }
        return true;
    }
}
