/*
 * Moves the item id and object id between a Group entity and this view object; toEntity creates a
 * new Group on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Group;

public class UserTeamVO extends ObjectItemVO {

    public Group toEntity() {
        Group userTeam = new Group();
        userTeam.setItemId(getItemId());
        userTeam.setObjectId(getObjectId());
        return userTeam;
    }

    public void fromEntity(Group userTeam) {
        setObjectId(userTeam.getObjectId());
        setItemId(userTeam.getItemId());
    }
}
