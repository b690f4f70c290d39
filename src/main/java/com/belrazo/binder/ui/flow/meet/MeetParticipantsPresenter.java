/*
 * Presenter contract for the participants screen, bound to a MeetParticipantsView and initialized
 * with the meet's Board.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BasePresenter;

import java.util.List;

public interface MeetParticipantsPresenter extends BasePresenter<MeetParticipantsView, Board> {
    void removeMembers(List<Member> removeMembers);
}
