/*
 * Carries one event through EventBus. Its id is fixed at construction, while the data object,
 * extra object and bundle can be set or replaced after creation.
 */
package com.belrazo.binder.ui.event;

import android.os.Bundle;

/**
 * An event posted on {@link EventBus}. The id tells subscribers what happened; data is the main
 * object (given to the constructor or set later), extra a second object, and bundle carries
 * arguments such as REQUEST_FROM.
 */
public class BusEvent {
    private final int id;
    private Object data;
    private Object extra;
    private Bundle bundle;

    public BusEvent(int id) {
        // Delegates with null data, so getData returns null until setData is called.
        this(null, id);
    }

    public BusEvent(Object data, int id) {
        this.data = data;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
