/*
 * Defines the operations the meet fragment asks for: load the invitees passed in the arguments,
 * start a meet with a topic, binder, agenda, personal-room flag, media config and invitees, join a
 * meet by ID, and show a personal room tip.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.call.AudioCallStarter.CallConfig;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

public interface MeetJoinPresenter extends BasePresenter<CalendarMeetView, List<ObjectItemVO>> {
    void loadInvitees(List<ObjectItemVO> argInvitees);

    void startMeet(String strMeetName, Board binder, String strAgenda, boolean personalMeet, CallConfig config, List<SortedContactItem<?>> invitees);

    void joinMeet(String strMeetId);

    void showPersonalMeetTip(String text);
}
