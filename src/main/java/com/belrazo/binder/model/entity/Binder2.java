/*
 * Binder entity that reads its stored "name" property through EntityBase.
 */
package com.belrazo.binder.model.entity;

public class Binder2 extends EntityBase {
    public String getName() {
        return super.getString("name");
    }
}
