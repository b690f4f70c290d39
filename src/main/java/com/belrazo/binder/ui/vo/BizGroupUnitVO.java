/*
 * Moves the object id and item id between an OrgUnit entity and this view object; toEntity returns
 * a new OrgUnit holding only those two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.OrgUnit;

public class BizGroupUnitVO extends ObjectItemVO {
  public void fromEntity(OrgUnit bizGroupUnit) {
    setObjectId(bizGroupUnit.getObjectId());
    setItemId(bizGroupUnit.getItemId());
  }

  public OrgUnit toEntity() {
    OrgUnit bizGroupUnit = new OrgUnit();
    bizGroupUnit.setObjectId(getObjectId());
    bizGroupUnit.setItemId(getItemId());
    return bizGroupUnit;
  }
}
