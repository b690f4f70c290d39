/*
 * Keeps a process-wide singleton, shared by the waiting-room fragment and its overlay, that holds
 * a one-shot join timer. showMinimized saves the fragment's bundle and adds a 60dp window in the
 * top-right corner, and tapping that window removes it and restarts WaitingRoomFragment with the
 * saved bundle. startJoinTimer posts one task a minute later that runs MeetManager's precondition
 * check and then calls the registered timeout listener. cancelJoinTimer removes that task. A
 * non-null handler marks the timer as started.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;

/**
 * Manages the minimized waiting room overlay and the join timeout.
 */
public class WaitingRoomManager {
    /**
     * Created lazily by getInstance and never reset.
     */
    private static WaitingRoomManager instance;
    private View overlayView;
    /**
     * Non-null from startJoinTimer until cancelJoinTimer. It is built with the calling thread's
     * Looper, so the timer must be started on a thread that has one, such as the main thread.
     */
    private Handler handler;
    private WaitingRoomTimeoutListener timeoutListener;
    private WindowManager windowManager;
    private boolean minimized;
    private ImageView statusImage;
    /**
     * Saved on minimize and replayed unchanged into the fragment the overlay opens.
     */
    private Bundle bundle;

    private WaitingRoomManager() {
    }

    /**
     * The lock is taken only while the instance is still null, so later calls return the shared
     * object without synchronizing.
     */
    public static WaitingRoomManager getInstance() {
        if (instance == null) {
            synchronized (WaitingRoomManager.class) {
                if (instance == null) {
                    instance = new WaitingRoomManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call inflates and adds a new overlay view, which hideMinimized later removes.
     */
    public void showMinimized(Bundle bundle) {
        this.bundle = bundle;
        WindowManager.LayoutParams layoutParams;
        // From Android O on, windows over other apps must use TYPE_APPLICATION_OVERLAY, and older
        // releases use TYPE_SYSTEM_ALERT. Both are 60dp squares that never take input focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(ActivityUtils.dipToPixels(BinderAppDelegate.getContext(), 60),
                    ActivityUtils.dipToPixels(BinderAppDelegate.getContext(), 60), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(ActivityUtils.dipToPixels(BinderAppDelegate.getContext(), 60),
                    ActivityUtils.dipToPixels(BinderAppDelegate.getContext(), 60), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        overlayView = LayoutInflater.from(BinderAppDelegate.getContext()).
                inflate(R.layout.layout_waiting_room_minimize, null);
        statusImage = (ImageView) overlayView.findViewById(R.id.waiting_room_minimize_status);
        statusImage.setImageResource(R.drawable.waiting);
        // The overlay is removed before the activity starts, so tapping it cannot leave a stray
        // bubble over the reopened screen.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMinimized();
                ActivityUtils.startFragmentInActivity(BinderAppDelegate.getContext(), ActivityNavigator.getActivityClass(8),
                        WaitingRoomFragment.class.getName(), WaitingRoomManager.this.bundle);
            }
        });
        // Fetched once from the application context and reused for both adding and removing the
        // overlay.
        if (windowManager == null) {
            windowManager = (WindowManager) BinderAppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.addView(overlayView, layoutParams);
    }

    /**
     * Does nothing when no overlay is shown. Errors from removeView are ignored, and overlayView
     * is only cleared after a removal that succeeds.
     */
    public void hideMinimized() {
        minimized = false;
        try {
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The delay is 60000 ms, one minute. The handler is not cleared when the task runs, so after a
     * timeout further calls do nothing until cancelJoinTimer resets it.
     */
    public void startJoinTimer() {
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The alert listener's onCancel does nothing, so dismissing any alert from
                    // this check has no further effect here.
                    MeetManager.getInstance().checkMeetPreconditions(new MXAlertDialog.AlertListener() {
                        @Override
                        public void onCancel() {
                        }
                    });

                    // Notifies only the single listener registered last, which may be null if none
                    // was set.
                    if (timeoutListener != null) {
                        timeoutListener.onTimeout();
                    }
                }
            }, 60000);
        }
    }

    /**
     * Removes every pending callback and clears the handler, so the next startJoinTimer posts a
     * fresh one-minute task.
     */
    public void cancelJoinTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void setTimeoutListener(WaitingRoomTimeoutListener waitingJoinTimeOutListener) {
        this.timeoutListener = waitingJoinTimeOutListener;
    }

    public interface WaitingRoomTimeoutListener {
        void onTimeout();
    }
}
