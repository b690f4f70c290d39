/*
 * Holds a feature switch's boolean value and whether it may be overridden; only the value has a
 * getter.
 */
package com.belrazo.binder.ui.flags.model;

public class Flag {

    protected boolean value = false;
    protected boolean overridable = true;

    public Flag(boolean value, boolean overridable) {
        this.value = value;
        this.overridable = overridable;
    }

    public boolean getValue() {
        return this.value;
    }
}
