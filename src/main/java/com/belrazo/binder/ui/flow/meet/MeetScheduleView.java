/*
 * Callbacks through which the presenter drives the meeting edit screen: showing the meeting, its
 * details, invitees and members, reporting a newly created meeting, and closing.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

public interface MeetScheduleView extends BaseView {

    void showMeet(Board meetVO, boolean bAutoRecording);
    void showMeetInfo(MeetInfo vo, boolean isManual);
    void showInvitees(List<SortedContactItem<?>> inviteeList);
    void onMeetCreated(Board newMeet);
    void showMembers(List<Member> members);
    void close();
}
