/*
 * Pairs an object id with an item id and gives the pair value equality, so it can serve as a key
 * in hash-based collections.
 */
package com.belrazo.binder.ui.vo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ObjectItemVO {

    private String objectId;
    private String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Equal only when both ids match, with two nulls counting as a match; hashCode uses the same
     * two fields, so equal pairs hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectItemVO entityVO = (ObjectItemVO) o;
        return new EqualsBuilder().append(objectId, entityVO.objectId)
                .append(itemId, entityVO.itemId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(objectId)
                .append(itemId)
                .toHashCode();
    }
}
