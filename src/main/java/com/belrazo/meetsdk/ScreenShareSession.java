/*
 * Screen share of a meet. Callers stop or force-end the share through callbacks, refresh its info
 * and get a Fragment to show it, while the listener reports that the share ended or was lost.
 */
package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

/**
 * The screen share of a meet, as presenter or as attendee.
 */
public interface ScreenShareSession {

    interface ScreenShareListener {
        void onScreenShareStopped(ScreenShareSession session);

        /**
         * The share was lost because of the error.
         */
        void onScreenShareDisconnected(ScreenShareSession session, MeetError error);
    }

    void refreshSharingInfo();

    void stopShare(ActionCallback<Void> callback);

    void forceEndShare(ActionCallback<Void> callback);

    Fragment createScreenShareFragment();
}
