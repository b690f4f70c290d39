/*
 * Keeps one lazily inflated floating meet indicator and moves the user between it and the
 * full-screen meet panel. showFloatingView() checks the activity, the meet state and the overlay
 * permission. It then remembers the panel id, shows the view through show() and ensureFloatView(),
 * and picks an exit animation from the last recorded orientation. switchToFullScreen() records the
 * view's orientation and hands control back, either to an SDK listener or to one of three
 * navigator routes, before removeViews() releases the view. The four instance fields are shared by
 * all of these paths.
 */
package com.belrazo.binder.ui.meet.floating;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.recording.MeetRecordingFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

/**
 * Process-wide owner of the single floating meet indicator. At most one float view exists;
 * ensureFloatView() creates it lazily and removeViews() drops it.
 */
public class MeetFloatingManager {

    private static final String TAG = MeetFloatingManager.class.getSimpleName();

    // The singleton instance
    private static MeetFloatingManager instance;

    // The floating view
    private MeetFloatViewImpl floatView;

    /**
     * Panel id set by showFloatingView() and passed to the navigator in switchToFullScreen();
     * removeViews() does not clear it, so it keeps its last value.
     */
    private int panelId;
    /**
     * Last orientation reported by the float view. switchToFullScreen() captures it, and the next
     * switch to floating uses it to pick the exit animation. Starts at 0.
     */
    private int mFloatingOrientation = 0;

    /**
     * Set true only after show() passes its checks; cleared by switchToFullScreen() and
     * removeViews(), and reported by isFloating().
     */
    private boolean mIsFloatingActive;

    private MeetFloatingManager() {
    }

    /**
     * The outer check avoids taking the lock once the instance exists; the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static MeetFloatingManager getInstance() {
        if (instance == null) {
            synchronized (MeetFloatingManager.class) {
                if (instance == null) {
                    instance = new MeetFloatingManager();
                }
            }
        }
        return instance;
    }

    public boolean isFloating() {
        return mIsFloatingActive;
    }

    /**
     *  Switch from normal view to floating view.
     */
    public void showFloatingView(int panelId, Activity activity) {
        if (activity == null) {
            Log.w(TAG, "switchToFloating(), <activity> cannot be null!");
            return;
        }

        // Returns without showing when no meet is in progress, when
        // isSpeakerNotificationsEnabled() is true (logged as the meet UI being active), or when
        // overlays cannot be drawn.
        if (!MeetManager.isMeetInProgress() || MeetManager.getInstance().isSpeakerNotificationsEnabled()
                || !KeyboardUtils.canDrawOverlays(activity)) {
            Log.i(TAG, "switchToFloating: meet in-progress={}", MeetManager.isMeetInProgress());
            Log.i(TAG, "switchToFloating: meet ui active={}", MeetManager.getInstance().isSpeakerNotificationsEnabled());
            Log.w(TAG, "switchToFloating(), the meet is ended.");
            return;
        }

        Log.i(TAG, "switchToFloating(), mFloatingOrientation={}", mFloatingOrientation);

        // Panel to restore when switching back to full screen
        this.panelId = panelId;

        showFloating();

        // Maps the orientation captured at the last switchToFullScreen() to an exit animation with
        // no enter animation. After a fresh start mFloatingOrientation is 0, which gives
        // zoom_out_to_north_east; a value outside 0 to 7 matches no case and keeps the default
        // transition.
        switch(mFloatingOrientation){
            case 2:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_west);
                break;
            case 5:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_east);
                break;
            case 6:
                activity.overridePendingTransition(0, R.anim.zoom_in_from_south);
                break;
            case 7:
                activity.overridePendingTransition(0, R.anim.zoom_in_from_north);
                break;
            case 3:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                break;
            case 4:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                break;
            case 1:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                break;
            case 0:
                activity.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                break;
        }

    }


    /**
     *  Switch from floating view to normal view.
     */
    public void switchToFullScreen() {
        Log.d(TAG, "switchToFullScreen()");
        mIsFloatingActive = false;

        // Must run before removeViews(), which nulls floatView and would make
        // currentOrientation() fall back to 0.
        mFloatingOrientation = currentOrientation();

        // The provider name selects between the SDK callback path and the app's own navigation.
        String appName = BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName();
        // In the SDK user agent, a switch-to-normal listener must be registered. Without one this
        // throws a RuntimeException before removeViews() is reached.
        if ("Belrazo SDK".equals(appName)) {
            MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager
                    .getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (controller != null && controller.getSwitchToNormalViewActionListener() != null) {
                controller.getSwitchToNormalViewActionListener().onAction(floatView, null);
            } else {
                throw new RuntimeException("MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
            }
        } else {
            // Picks the route by which session exists: CallSessionManager's first, then
            // CallManager's, otherwise the third route. Each route receives the saved panel id and
            // orientation.
            CallSession callSession = CallSessionManager.getInstance().getCallSession();
            if (callSession != null) {
                ActivityNavigator.navigateToLiveMeetPanel(BinderAppDelegate.getContext(), panelId,mFloatingOrientation);
            } else if (CallManager.getInstance().getCallSession() != null){
                ActivityNavigator.navigateToLiveMeetPanelSecond(BinderAppDelegate.getContext(), panelId, mFloatingOrientation);
            } else {
                ActivityNavigator.navigateToLiveMeetPanelThird(BinderAppDelegate.getContext(), panelId, mFloatingOrientation);
            }
        }

        // Remove the floating view
        removeViews();
    }

    /**
     * hide() and stop() both end in removeViews() and differ in nothing else.
     */
    public void hide() {
        removeViews();
    }

    public void stop() {
        hide();
    }

    public void showFloating() {
        show();
    }

    /**
     * Calling this again with no view held only clears the flag.
     */
    public void removeViews() {
        Log.d(TAG, "removeViews()");

        mIsFloatingActive = false;

        // The view is hidden, its updates are stopped and it is released before the reference is
        // dropped, so the next show() inflates a new one.
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            floatView.stopUpdates();
            floatView.release();
            floatView = null;
        }
    }

    /**
     * Does nothing while the binder model is not ready; otherwise it opens MeetRecordingFragment
     * with isRecording under "key_is_recording".
     */
    public void showRecordingPanel(boolean isRecording) {
        if (BinderAppDelegate.isBinderModelReady()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_is_recording", isRecording);
            ActivityUtils.startFragmentActivity(BinderAppDelegate.getContext(), ActivityNavigator.getActivityClass(8),
                    MeetRecordingFragment.class.getName(), bundle, null);
        }
    }

    /**
     * Inflates only when no view is held, so repeated show() calls reuse the same view until
     * removeViews() drops it.
     */
    private void ensureFloatView() {
        if (floatView == null) {
            LayoutInflater inflater = LayoutInflater.from(BinderAppDelegate.getContext());
            // Inflate a layout from xml resource
            floatView = (MeetFloatViewImpl) inflater.inflate(R.layout.layout_meet_indicator, null);
        }
    }

    /**
     * Falls back to 0 when no view is held, which showFloatingView() turns into the north-east
     * animation.
     */
    private int currentOrientation() {
        return floatView == null ? 0 : floatView.getOrientation();
    }

    /**
     * Repeats the overlay and meet-UI checks because showFloating() is public and can be reached
     * without showFloatingView()'s guards. The floating flag is set only after both checks pass.
     */
    private void show() {
        if (!KeyboardUtils.canDrawOverlays(BinderAppDelegate.getContext())) {
            Log.w(TAG, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
            return;
        }
        if (MeetManager.getInstance().isSpeakerNotificationsEnabled()) {
            Log.w(TAG, "show: ignore, meet ui is active.");
            return;
        }

        Log.i(TAG, "show");
        mIsFloatingActive = true;
        ensureFloatView();
        floatView.prepareToShow();
        floatView.setVisibility(View.VISIBLE);
    }
}
