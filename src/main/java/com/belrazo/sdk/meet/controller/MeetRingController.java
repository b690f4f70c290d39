/*
 * Lets the host app switch ringing on and off, and take over the acceptance of a ringing meet
 * through a listener of its own.
 */
package com.belrazo.sdk.meet.controller;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.meet.model.Meet;

/**
 * Rings the user when a meet he is invited to starts.
 */
public interface MeetRingController extends BaseController {

    void setMeetRingEnabled(boolean enabled);

    /**
     * Called when the user accepts a ringing meet, in place of the built-in join.
     */
    void setAcceptActionListener(ActionListener<Meet> listener);
}
