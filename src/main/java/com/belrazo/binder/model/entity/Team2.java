/*
 * Reads a team membership's properties on top of Contact and keeps group and org ids apart.
 * getGroupId2 returns group_id, while the overridden getGroupId returns org_id.
 */
package com.belrazo.binder.model.entity;

public class Team2 extends Contact {

    public Team2() {
        super();
    }

    public Team2(String binderId, String teamId) {
        super(binderId, teamId);
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    public String getGroupId2() {
        return super.getString("group_id");
    }

    @Override
    public String getGroupId() {
        return super.getString("org_id");
    }

    @Override
    public String getGroupName() {
        return super.getString("org_name");
    }
}
