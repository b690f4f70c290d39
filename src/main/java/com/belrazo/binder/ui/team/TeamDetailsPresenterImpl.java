/*
 * Loads one team from a BinderService2 and feeds it to a TeamDetailsView, while also listening to
 * that service for group changes. initialize captures the team id and registers the listener, and
 * attachView starts the load. The loaded or updated Group is cached in team for later checks such
 * as checkDeleteTeam. Every view call is guarded because the view may detach while a load is still
 * running.
 */
package com.belrazo.binder.ui.team;

import com.belrazo.binder.model.api.BinderService2;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserTeamsInteractorImpl;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.vo.ObjectItemVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Presenter of a team's details: it loads the team (from the "vo" item's id) and its members,
 * follows the team's changes, and answers the screen's team actions. Renaming, deleting, leaving
 * and member changes have no model operation yet; they report {@link #ERROR_UNSUPPORTED}
 * through the view's failure callbacks.
 */
public class TeamDetailsPresenterImpl implements TeamDetailsPresenter, BinderService2.ChangeListener {

    /** Error code of a team action the model cannot carry out. */
    public static final int ERROR_UNSUPPORTED = 501;

    private final BinderService2 teams;
    private TeamDetailsView view;
    private String teamId;
    /**
     * The last group loaded or reported as changed for teamId; null until then.
     */
    private Group team;

    public TeamDetailsPresenterImpl() {
        this(new UserTeamsInteractorImpl());
    }

    /**
     * Package-private, so a different BinderService2 can be supplied in place of the default.
     */
    TeamDetailsPresenterImpl(BinderService2 teams) {
        this.teams = teams;
    }

    @Override
    public void initialize(ObjectItemVO data) {
        // Without an item id, teamId stays null and every load reports 404.
        teamId = data == null ? null : data.getItemId();
        // Change listening starts here, before any view attaches, but updates reach a view only
        // while one is attached.
        teams.addListener(this);
    }

    @Override
    public void attachView(TeamDetailsView view) {
        this.view = view;
        // Each attach reloads, so a re-created view gets fresh team data.
        load();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        view = null;
        teams.addListener(null);
    }

    @Override
    public void onViewResumed() {
        // Shows the cached team again without reloading; does nothing before the first load has
        // completed.
        if (team != null && view != null) view.showTeamInfo(team);
    }

    private void load() {
        if (teamId == null) {
            if (view != null) view.onLoadFailed(404);
            return;
        }
        teams.loadGroup(teamId, new Callbacks.Callback<Group>() {
            @Override
            public void onCompleted(Group response) {
                // Cached even when the view is gone, so onViewResumed and checkDeleteTeam can use
                // it later.
                team = response;
                if (view == null) return;
                if (response == null) {
                    view.onLoadFailed(404);
                    return;
                }
                view.showTeamInfo(response);
                List<Team2> members = response.getMembers();
                // A group without a member list gives the view an empty list instead of null.
                view.setMembers(members == null ? new ArrayList<Team2>() : members);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) view.onLoadFailed(errorCode);
            }
        });
    }

    @Override
    public void renameTeam(String name) {
        if (view != null) view.onUpdateFailed(ERROR_UNSUPPORTED);
    }

    /** A team with members besides the user cannot be deleted; otherwise the user confirms. */
    @Override
    public void checkDeleteTeam() {
        if (view == null || team == null) return;
        // The count includes the user, so 1 means the user is alone and deleting may be confirmed,
        // while 2 or more shows the not-empty alert.
        if (team.getMembersCount() > 1) {
            view.showTeamNotEmptyAlert();
        } else {
            view.confirmDeleteTeam(team);
        }
    }

    @Override
    public void deleteTeam() {
        if (view != null) view.onOperationFailed(ERROR_UNSUPPORTED);
    }

    @Override
    public void leaveTeam() {
        if (view != null) view.onOperationFailed(ERROR_UNSUPPORTED);
    }

    @Override
    public void removeTeamMember(Team2 member) {
        if (view != null) view.onOperationFailed(ERROR_UNSUPPORTED);
    }

    @Override
    public void setTeamOwner(Team2 member) {
        if (view != null) view.onOperationFailed(ERROR_UNSUPPORTED);
    }

    @Override
    public void callMember(Team2 contact) {
        // A null contact is ignored.
        if (view != null && contact != null) view.startCall(contact);
    }

    // ---- team changes ----

    private boolean isMine(Collection<Group> groups) {
        // When a group matches, it also replaces the cached team, so later checks see the newest
        // data.
        if (groups == null || teamId == null) return false;
        for (Group g : groups) {
            if (g != null && teamId.equals(g.getId())) {
                team = g;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onGroupsAdded(Collection<Group> binders) {
    }

    @Override
    public void onGroupsUpdated(Collection<Group> binders) {
        // Only changes to this presenter's own team reach the view, which gets the new group and
        // its full member list.
        if (isMine(binders) && view != null) {
            view.onTeamUpdated(team);
            view.setMembers(team.getMembers());
        }
    }

    @Override
    public void onGroupsRemoved(Collection<Group> binders) {
        // Removal of this team is reported through onTeamDeleted; other removals are ignored.
        if (isMine(binders) && view != null) view.onTeamDeleted();
    }
}
