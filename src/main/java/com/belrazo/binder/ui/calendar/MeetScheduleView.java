/*
 * Declares the screen calls MeetSchedulePresenterImpl makes: showing the proposal, adding invitees
 * from bus event 105, reporting success or an error, and finishing through addToCalendar or
 * onCancel.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

/**
 * The schedule-meet screen, as MeetSchedulePresenterImpl drives it.
 */
public interface MeetScheduleView extends BaseView {

    /**
     * The proposed meet; firstName is the user's, for the default title.
     */
    void showMeetInfo(MeetInfo meetInfo, String firstName);

    void addInvitees(List<SortedContactItem<?>> invitees);

    void showScheduleSuccess();

    /**
     * Adds the scheduled meet to the device calendar, then closes the screen.
     */
    void addToCalendar(Board meet);

    /**
     * Receives the error code and message of the failed schedule request unchanged.
     */
    void showError(int errCode, String message);

    /**
     * Closes the screen.
     */
    void onCancel();
}
