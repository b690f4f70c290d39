/*
 * Keeps one lazily created instance that decides whether a meet may start the ring screen and
 * remembers the meet currently ringing. startRing launches the ring only when ring calls are
 * enabled, the board is a meet and the user is not its owner, choosing UC for call-flag meets and
 * NORMAL otherwise. The ring activity sets the last meet in onCreate and clears it in onDestroy.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.feature.PagerParams;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.util.Log;

public class MeetRingManager {

    private static final String TAG = MeetRingManager.class.getSimpleName();

    /**
     * Volatile with double-checked locking in getInstance, so threads never see a partly built
     * instance.
     */
    private volatile static MeetRingManager instance = null;

    /**
     * Written from the ring activity and readable from other threads, so volatile keeps reads
     * current.
     */
    private volatile Board lastMeet;

    private MeetRingManager() {
    }

    public static MeetRingManager getInstance() {
        if (instance == null) {
            synchronized (MeetRingManager.class) {
                if (instance == null) {
                    instance = new MeetRingManager();
                }
            }
        }
        return instance;
    }

    public void startRing(Board meetBinder) {
        if (!PagerParams.getInstance().getFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (meetBinder != null && meetBinder.isMeet()) {
            if (meetBinder.isOwner()) {
              Log.w(TAG, "startRing: you are meet host");
            } else {
              // The ring type is chosen from the call flag, matching the one-to-one versus meet
              // layout chosen in the ring screen.
              ActivityNavigator.navigateToRing(BinderAppDelegate.getContext(), meetBinder, meetBinder.hasCallFlag() ? RingType.UC : RingType.NORMAL);
            }
        } else {
            Log.w(TAG, "startRing: not a meet");
        }
    }

    public enum RingType {
        NORMAL,
        UC,
    }

    public Board getLastMeet() {
        return lastMeet;
    }

    public void setLastMeet(Board meet) {
        Log.i(TAG, "setLastRingCall: meet={}", meet);
        lastMeet = meet;
    }

}
