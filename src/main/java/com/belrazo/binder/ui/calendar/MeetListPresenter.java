/*
 * Presenter contract behind the calendar meet list: it opens, joins and calls meets, sends leave
 * messages, reports the selected date, syncs calendar and header selections, and is started and
 * stopped with the screen.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BasePresenter;

import java.util.Date;

public interface MeetListPresenter extends BasePresenter<MeetListView, Void> {
    void openMeet(Board meet);

    void joinMeet(Board meet);

    void sendLeaveMessage(Board meet, InviteesVO invitees);

    Date getSelectedDate();

    void startCall(Board board);

    void selectCalendarItem(int gridIndex, boolean fromUser);

    void selectMeetHeader(int index, boolean fromUser);

    void clearSelection();

    void start();

    void stop();
}
