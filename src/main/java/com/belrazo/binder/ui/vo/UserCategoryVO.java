package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BoardCategory;

public class UserCategoryVO extends ObjectItemVO {

    /**
     * Copies the object id and item id from a BoardCategory entity into this view object; toEntity
     * builds a new BoardCategory holding only those two ids.
     */
    public void fromEntity(BoardCategory userCategory) {
        setObjectId(userCategory.getObjectId());
        setItemId(userCategory.getItemId());
    }

    public BoardCategory toEntity() {
        BoardCategory userCategory = new BoardCategory();
        userCategory.setObjectId(getObjectId());
        userCategory.setItemId(getItemId());
        return userCategory;
    }
}
