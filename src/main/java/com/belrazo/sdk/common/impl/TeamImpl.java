/*
 * Wraps a Group as a Team. The id, the name, the members and the owner are read once in the
 * constructor, and each Team2 entry becomes a UserImpl. Parcelling writes only the group's item id
 * and object id. Reading them back builds a fresh Group that holds just those two ids and runs the
 * constructor again, so the name, members and owner of the rebuilt team are whatever that bare
 * Group returns.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class TeamImpl implements Team {

    private final List<User> members;
    private final String teamId;
    private final String teamName;
    private final User owner;
    /**
     * The group is kept after construction only so that writeToParcel can read its ids.
     */
    private final Group userTeam;

    public TeamImpl(Group userTeam) {
        this.userTeam = userTeam;
        // userTeam must not be null, because getId() is called on it directly.
        this.teamId = userTeam.getId();
        this.teamName = userTeam.getName();
        // Members are loaded before the owner is looked up. Both walk the same getMembers() list.
        this.members = loadMembers();
        this.owner = findOwner();
    }

    @Override
    public String getTeamId() {
        return teamId;
    }

    @Override
    public List<User> getMembers() {
        return members;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public String getTeamName() {
        return teamName;
    }

    private List<User> loadMembers() {
        List<User> users = new ArrayList<>();
        if (userTeam != null) {
            List<Team2> members = userTeam.getMembers();
            // Members become UserImpl instances one per Team2 entry, in list order. Passing a
            // Team2 to UserImpl's Contact constructor means Team2 is used as a Contact.
            for (Team2 teamMember : members) {
                User user = new UserImpl(teamMember);
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Returns a new UserImpl for the first member flagged as owner, or null if no member is
     * flagged. It is a separate instance from the matching entry in members, but it wraps the same
     * Team2, and UserImpl.equals compares that wrapped object.
     */
    private User findOwner() {
        List<Team2> members = userTeam.getMembers();
        for (Team2 teamMember : members) {
            if (teamMember.isOwner()) {
                UserImpl user = new UserImpl(teamMember);
                return user;
            }
        }

        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The item id is written before the object id, and createTeam reads them back in that same
        // order.
        dest.writeString(userTeam.getItemId());
        dest.writeString(userTeam.getObjectId());
    }

    public static final Parcelable.Creator<TeamImpl> CREATOR = new Parcelable.Creator<TeamImpl>() {
        @Override
        public TeamImpl createFromParcel(Parcel source) {
            return createTeam(source);
        }

        @Override
        public TeamImpl[] newArray(int size) {
            return createTeamArray(size);
        }
    };

    private static TeamImpl createTeam(Parcel in) {
        // Only the two ids are set on the new Group, so it has no name or member data of its own.
        Group userTeam = new Group();
        userTeam.setItemId(in.readString());
        userTeam.setObjectId(in.readString());
        TeamImpl team = new TeamImpl(userTeam);
        return team;
    }

    private static TeamImpl[] createTeamArray(int size) {
        return new TeamImpl[size];
    }
}
