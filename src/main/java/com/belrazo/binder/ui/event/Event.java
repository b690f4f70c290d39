/*
 * Carries a message code, two integer arguments and an optional payload from a sender; the
 * constructor is private, so instances come only from the static obtain factories.
 */
package com.belrazo.binder.ui.event;

public class Event {
    private int what;
    public int arg1;
    public int arg2;
    public Object data;

    private Object source;

    private Event(Object source, int what) {
        this.source = source;
        this.what = what;
    }

    public int getWhat() {
        return what;
    }

    public static Event obtain(Object from, int what, Object data){
        return obtain(from,what,0,0,data);
    }

    public static Event obtain(Object from, int what,int arg1,int arg2,Object data){
        Event event = new Event(from,what);
        event.arg1 = arg1;
        event.arg2 = arg2;
        event.data = data;

        return event;
    }
}
