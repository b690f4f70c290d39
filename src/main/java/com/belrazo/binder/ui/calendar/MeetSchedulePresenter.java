/*
 * Contract between the schedule fragment and its presenter: a BasePresenter typed with
 * MeetScheduleView and a Long start time, plus submitMeet for the edited meet, invitees, optional
 * board and members.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

public interface MeetSchedulePresenter extends BasePresenter<MeetScheduleView, Long> {
    void submitMeet(MeetInfo meetInfo, List<SortedContactItem<?>> invitees,
                    final Board binder, final List<Member> binderMembers);
}
