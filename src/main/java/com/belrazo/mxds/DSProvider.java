package com.belrazo.mxds;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

/**
 * the ds provider is client side shared screen feature object.
 * Which can share local shared view for other.
 * And also can join other's DS conference.
 */
public interface DSProvider {
    /**
     * create a screen sharing conference
     */
    abstract void StartDSConference();

    /**
     * start capture self content for conference.
     * @param view  view to be captured
     */
    abstract void StartCapture(View view);

    /**
     * stop capture screen
     */
    abstract void StopCapture();

    /**
     * update view container for drawing attendee screen
     * @param container
     * container for drawing attendee screen.
     */
    abstract void UpdateSharedView(View container);

    /**
     * refresh sharing view after the view has been loaded
     */
    abstract void refreshSharing();

    /**
     * get attendee bitmap to frame the screen region
     * @return attendee bitmap
     */
    abstract Bitmap getAttendeeBitmap();

    /**
     * get the role of attendee
     * @return if attendee is presenter
     */
    abstract boolean isPresenter();

    /**
     * pause capture attendee screen
     */
    abstract void PauseCatpure();

    /**
     * resume capture attendee screen
     */
    abstract void resumeCapture();

    /**
     * join a screen sharing conference
     * @param container  container for drawing conference screen
     */
    abstract void JoinDSConference(ViewGroup container);

    /**
     * quit screen sharing conference
     */
    abstract void QuitDSConference();
}
