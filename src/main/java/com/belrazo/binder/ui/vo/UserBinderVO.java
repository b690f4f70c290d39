package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Board;

public class UserBinderVO extends ObjectItemVO {

    /**
     * Moves the object id and item id between a Board entity and this view object; toEntity
     * returns a new Board holding only those two ids.
     */
    public void fromEntity(Board userBinder) {
        setObjectId(userBinder.getObjectId());
        setItemId(userBinder.getItemId());
    }

    public Board toEntity() {
        Board userBinder = new Board();
        userBinder.setObjectId(getObjectId());
        userBinder.setItemId(getItemId());
        return userBinder;
    }
}
