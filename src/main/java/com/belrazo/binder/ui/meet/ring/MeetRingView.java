/*
 * Callbacks the ring presenter uses to end the ring, open a meet or show the waiting room.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.BaseView;

public interface MeetRingView extends BaseView {

    void dismissRing();

    void closeRing();

    void onMeetEnded();

    void openMeet();

    void showCall(Board2 data, String meetingKey);

}
