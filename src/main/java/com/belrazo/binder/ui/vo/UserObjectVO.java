/*
 * Moves the item id and object id between a Contact entity and this view object; toEntity creates
 * a new Contact on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Contact;

public class UserObjectVO extends ObjectItemVO {
    public Contact toEntity() {
        Contact object = new Contact();
        object.setItemId(getItemId());
        object.setObjectId(getObjectId());
        return object;
    }

    public void fromEntity(Contact userObject) {
        setObjectId(userObject.getObjectId());
        setItemId(userObject.getItemId());
    }
}
