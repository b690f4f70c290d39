/*
 * Task entity with a name and completed flag read from sdk properties.
 */
package com.belrazo.binder.model.entity;

public class Task extends EntityBase{

    public String getName() {
        return super.getString("name");
    }

    public boolean isCompleted() {
        return super.getBoolean("is_completed");
    }
}
