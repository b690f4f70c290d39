/*
 * A bubble drawn in a system overlay window that shows how long it has been on screen. You can
 * drag it, it snaps to the nearer side edge, and a tap without a drag asks MeetFloatingManager to
 * go back to full screen. prepareToShow adds it to the WindowManager once and starts a one-second
 * tick on the main looper. release stops the tick and removes the window. Touch handling moves it
 * by editing the shared WindowManager.LayoutParams. getOrientation maps the bubble's centre to one
 * of nine screen cells.
 */
package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The floating meet indicator: a small draggable bubble shown over other apps while a meet runs
 * in the background. It shows the time since it was shown, sticks to the nearest screen side when
 * released, and a tap returns to the full meet screen. {@link #getOrientation()} reports where on
 * the screen it sits (0 NE, 1 NW, 2 W, 3 SW, 4 SE, 5 E, 6 S, 7 N), which picks the transition
 * used when switching back.
 */
public class MeetFloatViewImpl extends LinearLayout {

    /**
     * Tied to the main looper so the tick updates the TextView on the UI thread wherever it was
     * started.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView timeView;
    private final int touchSlop;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * True only after addView succeeded; release removes the view only in that case.
     */
    private boolean attached;
    /**
     * Guards the tick: it stops re-posting once false, and startUpdates uses it to avoid posting a
     * second chain that would tick twice a second.
     */
    private boolean updating;
    /**
     * An elapsedRealtime stamp, so wall-clock changes do not affect the displayed duration.
     */
    private long shownAt;

    private float downRawX, downRawY;
    /**
     * The window position at ACTION_DOWN; moves are applied as offsets from it, not from the last
     * event.
     */
    private int downX, downY;
    private boolean dragging;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!updating) return;
            timeView.setText(formatElapsed(SystemClock.elapsedRealtime() - shownAt));
            // Re-posts itself every 1000 ms for as long as updating stays true.
            handler.postDelayed(this, 1000);
        }
    };

    public MeetFloatViewImpl(Context context) {
        this(context, null);
    }

    public MeetFloatViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC2E7D32);
        bg.setCornerRadius(dp(28));
        setBackground(bg);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        timeView.setText(formatElapsed(0));
        addView(timeView);
        // The system touch slop decides when a press becomes a drag; anything below it still
        // counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Adds the bubble to the window (once) and starts the timer. */
    public void prepareToShow() {
        // Reset on every call, even when already attached, so showing it again restarts the timer
        // from 00:00.
        shownAt = SystemClock.elapsedRealtime();
        if (!attached) {
            windowManager = (WindowManager) getContext().getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlays; older releases use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            // Starts near the top-right corner, 96 dp in from the right edge and 96 dp down.
            params.x = screenWidth() - dp(96);
            params.y = dp(96);
            try {
                windowManager.addView(this, params);
                attached = true;
            } catch (RuntimeException e) {
                // If adding fails, for example because the overlay permission is missing, attached
                // stays false. A later call tries to add again, and the timer still starts.
                attached = false;
            }
        }
        startUpdates();
    }

    public void startUpdates() {
        if (updating) return;
        updating = true;
        handler.post(tick);
    }

    public void stopUpdates() {
        updating = false;
        handler.removeCallbacks(tick);
    }

    /** Removes the bubble from the window. */
    public void release() {
        stopUpdates();
        if (attached && windowManager != null) {
            try {
                // removeViewImmediate detaches it synchronously; errors such as the view already
                // being gone are swallowed so that attached is always reset.
                windowManager.removeViewImmediate(this);
            } catch (RuntimeException ignored) {
            }
        }
        attached = false;
    }

    /** Where the bubble sits: 0 NE, 1 NW, 2 W, 3 SW, 4 SE, 5 E, 6 S, 7 N. */
    @Override
    public int getOrientation() {
        // Reports 0 before the window was ever set up. Width and height are floored at 1 so the
        // centre is defined before layout.
        if (params == null) return 0;
        int cx = params.x + Math.max(getWidth(), 1) / 2;
        int cy = params.y + Math.max(getHeight(), 1) / 2;
        return regionOf(cx, cy, screenWidth(), screenHeight());
    }

    /** The 3x3 screen region of a point, as an orientation code (the centre counts as north). */
    static int regionOf(int x, int y, int width, int height) {
        // For example, a 1080×1920 screen with the point at (900, 200) gives col 2 (900 ≥ 720) and
        // row 0 (200 < 640), so the code is 0 (NE).
        int col = x < width / 3 ? 0 : (x < width * 2 / 3 ? 1 : 2);
        int row = y < height / 3 ? 0 : (y < height * 2 / 3 ? 1 : 2);
        int[][] codes = {
                {1, 7, 0},
                {2, 7, 5},
                {3, 6, 4}};
        return codes[row][col];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an attached window there is no position to move, so normal view handling
        // applies.
        if (params == null || windowManager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) dragging = true;
                if (dragging) {
                    params.x = downX + (int) dx;
                    // Y is clamped at 0 so the bubble cannot be dragged above the top edge; x is
                    // left unclamped while dragging.
                    params.y = Math.max(0, downY + (int) dy);
                    windowManager.updateViewLayout(this, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // stick to the nearer side
                    int center = params.x + getWidth() / 2;
                    // For example, on a 1080 px screen with a 150 px bubble whose centre is at
                    // 700, 700 ≥ 540, so x becomes 930 and the bubble sits flush with the right
                    // edge.
                    params.x = center < screenWidth() / 2 ? 0 : screenWidth() - getWidth();
                    windowManager.updateViewLayout(this, params);
                } else {
                    // A release without a drag counts as a tap. The click is reported first, then
                    // the switch back to the full meet screen is asked for.
                    performClick();
                    MeetFloatingManager.getInstance().switchToFullScreen();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    static String formatElapsed(long millis) {
        // Negative durations show as zero. For example, 65000 ms gives "01:05" and 3725000 ms
        // gives "1:02:05", with hours unpadded and shown only from one hour on.
        long s = Math.max(0, millis / 1000);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private int screenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    private int screenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    private int dp(int v) {
        // Adding 0.5 rounds to the nearest pixel. For example, 12 dp at density 2.75 is 33.0 +
        // 0.5, which truncates to 33.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
