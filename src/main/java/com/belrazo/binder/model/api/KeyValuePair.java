/*
 * Wraps an entity record and reads its "key" and "value" fields as strings through
 * EntityBase.getString.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.EntityBase;

public class KeyValuePair extends EntityBase {

    public String getKey()
    {
        return getString("key");
    }

    public String getValue()
    {
        return getString("value");
    }

}
