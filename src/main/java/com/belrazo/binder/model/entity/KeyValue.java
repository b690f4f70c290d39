/*
 * Entity with a key and a value read from sdk properties.
 */
package com.belrazo.binder.model.entity;

/**
 * key:value pair
 */

public class KeyValue extends EntityBase{
    public String getKey() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }
}
