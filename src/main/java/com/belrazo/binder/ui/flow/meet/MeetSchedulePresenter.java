/*
 * Declares what the meeting edit screen asks of its presenter: saving edits together with invitee
 * changes, deleting the meeting, detecting unsaved edits and checking write permission.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

public interface MeetSchedulePresenter extends BasePresenter<MeetScheduleView, Board> {


    void saveMeet(MeetInfo vo, List<SortedContactItem<?>> allInviteeMember, List<SortedContactItem<?>> inviteeList, List<Member> listRemoveInvitee);

    void deleteMeet();

    boolean hasChanged(MeetInfo meetInfo);

    boolean canWrite();

}
