/*
 * Exposes Contact as a concrete type with just its two constructors, adding no behavior.
 */
package com.belrazo.binder.model.entity;

public class SimpleEntity extends Contact {

    public SimpleEntity() {
        super();
    }

    public SimpleEntity(String binderId, String binderMemberID) {
        super(binderId, binderMemberID);
    }

}
