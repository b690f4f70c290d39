/*
 * Holds one Otto bus for the whole process, built with ThreadEnforcer.ANY so posting and
 * registering are allowed from any thread, behind static methods. The methods keep a list of
 * registered targets beside the bus, so a target is registered or unregistered at most once
 * however often the calls repeat. The nested event classes all carry an integer id fixed at
 * construction and an optional tag. They differ only in their public payload fields, and Otto
 * delivers each one to subscribers by its class.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.SessionRoster;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;

public final class MeetEventBus {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    /**
     * Membership is tested with equals through indexOf, so two targets that compare equal count as
     * one registration. This list must change only together with the bus, as register and
     * unregister do.
     */
    private static ArrayList<Object> registeredTargets = new ArrayList<>();

    private static Bus getBus() {
        return bus;
    }

    /**
     * Posts an event to the registered targets.
     */
    public static void post(final Object event) {
        getBus().post(event);
    }

    /**
     * Registers the target with the bus unless it is already registered.
     */
    public static void register(final Object target) {
        // A target already in the list is skipped, so a repeated register never reaches the bus a
        // second time.
        if (registeredTargets.indexOf(target) == -1) {
            getBus().register(target);
            registeredTargets.add(target);
        }
    }

    public static void unregister(final Object target) {
        // Otto rejects unregistering an object it does not hold, so this check turns a second or
        // stray unregister into a no-op.
        if (registeredTargets.indexOf(target) != -1) {
            getBus().unregister(target);
            registeredTargets.remove(target);
        }
    }

    /**
     * Common base for the events below. The id cannot change after construction, while the tag can
     * be set at any time after the event is built.
     */
    private static class BaseEvent {
        private int eventId;
        private Object tag;

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }

        public int getEventId() {
            return eventId;
        }

        protected BaseEvent(int id) {
            this.eventId = id;
        }
    }

    public static class PairEvent extends BaseEvent {
        public Object first;
        public Object second;

        protected PairEvent(int id) {
            super(id);
        }
    }

    public static class QuadEvent extends BaseEvent {
        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadEvent(int id) {
            super(id);
        }
    }

    public static class SingleEvent extends BaseEvent {
        public Object payload;

        public SingleEvent(int id) {
            super(id);
        }
    }

    public static class EntityEvent extends BaseEvent {
        public SessionRoster entity;
        public Object payload;

        public EntityEvent(int id) {
            super(id);
        }
    }

    public static class BareEvent extends BaseEvent {
        public BareEvent(int id) {
            super(id);
        }
    }

    public static class PayloadEvent extends BaseEvent {
        public Object payload;

        public PayloadEvent(int id) {
            super(id);
        }
    }

    public static class MarkerEvent extends BaseEvent {
        public MarkerEvent(int id) {
            super(id);
        }
    }

    public static class DataEvent extends BaseEvent {
        public Object payload;

        public DataEvent(int id) {
            super(id);
        }
    }
}
