package com.belrazo.binder.ui.team;

import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.ObjectItemVO;

/**
 * Presenter for TeamDetailsFragment. It is initialized with the "vo" item, attached in
 * onViewCreated, then told of resume and view destruction, and cleaned up in onDestroy.
 */
public interface TeamDetailsPresenter extends BasePresenter<TeamDetailsView, ObjectItemVO> {

    /**
     * The view is resumed and the presenter should be prepared for the view
     */
    void onViewResumed();

    /**
     * Change the team name.
     *
     * @param name name of the team
     */
    void renameTeam(String name);

    /**
     * Handle the request to delete the team from the team menu.
     */
    void checkDeleteTeam();

    /**
     * Delete the team.
     */
    void deleteTeam();

    /**
     * Leave the team
     */
    void leaveTeam();

    /**
     * Remove the team member from team
     *
     * @param member the member to be removed
     */
    void removeTeamMember(Team2 member);

    /**
     * Set the team member as a team owner
     *
     * @param member the member to become the team owner
     */
    void setTeamOwner(Team2 member);

    /**
     * Call a contact.
     *
     * @param contact the contact to be called
     */
    void callMember(Team2 contact);
}
