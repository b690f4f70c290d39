/*
 * Callbacks the meet list presenter uses to drive its screen: it pushes the calendar days and the
 * grouped meet list with their starting positions, asks for scrolls on either side, starts calls,
 * shows progress, errors and a leave-message prompt, and reads the selected date back.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.BinderDateItem;
import com.belrazo.binder.ui.vo.MeetingDateVO;

import java.util.Date;
import java.util.List;

public interface MeetListView extends BaseView {
    /**
     * position is the row the list scrolls to once it has been laid out with these items.
     */
    void showMeetList(List<BinderDateItem> meets, int position);

    void showCalendarDays(List<MeetingDateVO> listDays, int position);

    void onMeetsReset(List<Board> meets);

    void onMeetsAdded(List<Board> meets);

    void startCall(Member peer);

    void startSessionCall(String sessionKey);

    void startMeetCall(Board userBinder);

    void showLeaveMessage(InviteesVO invitees);

    void smoothScrollToCalendarPosition(int position);

    void scrollToCalendarPosition(int position);

    void scrollToMeetPosition(int position);

    void refreshMeetList();

    Date getSelectedDate();

    void setTitle(String title);

    void showStarting();

    void showConnecting();

    void showNetworkError();
}
