/*
 * Lists the calls a team details screen must accept. In TeamDetailsPresenterImpl the error codes
 * are 404 when there is no team id or no group, the service's code when a load fails, and
 * ERROR_UNSUPPORTED for team actions.
 */
package com.belrazo.binder.ui.team;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * A team's details screen, as {@link TeamDetailsPresenter} drives it: the team and its members
 * (and their live changes), the outcome of renaming, deleting or leaving the team, and calls.
 */
public interface TeamDetailsView extends BaseView {

    void showTeamInfo(Group team);

    void setMembers(List<Team2> items);

    void onMembersAdded(List<Team2> items);

    void onMembersUpdated(List<Team2> items);

    void onMembersDeleted(List<Team2> items);

    void onTeamUpdated(Group team);

    void onLoadFailed(int errorCode);

    void onUpdateFailed(int code);

    void onOperationFailed(int errorCode);

    void showTeamNotEmptyAlert();

    void confirmDeleteTeam(Group team);

    void onTeamDeleted();

    void onTeamLeft();

    /**
     * Takes a Contact; the presenter passes a Team2 member here.
     */
    void startCall(Contact peer);

    void showConnecting();

    void showStarting();

    void openLiveMeet();

    void showErrorAlert();
}
