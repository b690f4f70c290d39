/*
 * Operations the participants presenter calls on its screen: leaving it, showing the current
 * member list, and showing newly invited contacts.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

public interface MeetParticipantsView extends BaseView {
    void goBack();

    void showMembers(List<Member> members);

    void showInvitees(List<SortedContactItem<?>> users);
}
