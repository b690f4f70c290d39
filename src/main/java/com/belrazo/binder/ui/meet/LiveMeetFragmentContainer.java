/*
 * A FrameLayout that passes every touch through a gesture detector before normal dispatch, and
 * reports confirmed single taps to an optional listener. It never consumes events itself, so child
 * views get touches exactly as they would without it.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.app.BinderAppDelegate;

/**
 * The container to host the meet fragment hierarchy.
 */
public class LiveMeetFragmentContainer extends FrameLayout {
    private static final String TAG = LiveMeetFragmentContainer.class.getSimpleName();

    /**
     * Created at field initialization with the application context from BinderAppDelegate, not
     * with the view's own context.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(BinderAppDelegate.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (motionEventListener != null)
                motionEventListener.onSingleTap();
            // The return value has no effect, because dispatchTouchEvent ignores the detector's
            // result.
            return false;
        }
    });
    private MotionEventListener motionEventListener;

    public interface MotionEventListener {

        void onSingleTap();
    }

    public LiveMeetFragmentContainer(Context context) {
        super(context);
    }

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Package-private; passing null stops tap reports.
     */
    void setMotionEventListener(MotionEventListener motionListener) {
        this.motionEventListener = motionListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The detector sees each event before the children do. onSingleTapConfirmed fires only
        // after the double-tap timeout passes with no second tap, so a double tap does not report
        // a single tap.
        gestureDetector.onTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
