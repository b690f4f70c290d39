/*
 * Wraps one Otto Bus in a singleton and guards registration, so register and unregister can be
 * called repeatedly without Otto throwing. post goes straight to Otto without a lock.
 */
package com.belrazo.binder.ui.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The app's bus for BusEvent, Event and SearchEvent. Otto delivers a posted event to every
 * registered object's public @Subscribe method whose parameter type matches, on the posting
 * thread.
 */
public final class EventBus {
    private static EventBus instance;

    /**
     * ThreadEnforcer.ANY lets register, unregister and post run on any thread instead of only the
     * main one.
     */
    private final Bus bus = new Bus(ThreadEnforcer.ANY);

    /**
     * Otto throws when an object is registered twice or unregistered without being registered,
     * so registrations are tracked by identity and repeated calls do nothing.
     */
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(Object subscriber) {
        // The set check and the Otto call run under one lock, so two threads cannot both register
        // the same subscriber.
        synchronized (registered) {
            if (registered.add(subscriber)) {
                bus.register(subscriber);
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (registered) {
            if (registered.remove(subscriber)) {
                bus.unregister(subscriber);
            }
        }
    }

    public void post(Object event) {
        bus.post(event);
    }
}
