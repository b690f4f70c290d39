/*
 * Holds one process-wide MeetFlags that meet screens read and write directly; nothing here resets
 * it, so values set in one session remain until changed.
 */
package com.belrazo.binder.feature;

/**
 * Switches of the running meet session that the meet screens share.
 */
public class SessionFlags {

    private static SessionFlags instance;

    /**
     * Final, so getMeetFlags always returns the same object and a change through any reference is
     * seen everywhere.
     */
    private final MeetFlags meetFlags = new MeetFlags();

    /**
     * primaryEnabled and secondaryEnabled are on until suspended; audioOn and videoOn are the
     * media the user chose to join with.
     */
    public static class MeetFlags {
        public boolean primaryEnabled = true;
        public boolean secondaryEnabled = true;
        public boolean audioOn;
        public boolean videoOn;

        @Override
        public String toString() {
            return "MeetFlags{primaryEnabled=" + primaryEnabled + ", secondaryEnabled=" + secondaryEnabled
                    + ", audioOn=" + audioOn + ", videoOn=" + videoOn + '}';
        }
    }

    public static SessionFlags getInstance() {
        if (instance == null) {
            synchronized (SessionFlags.class) {
                if (instance == null) {
                    instance = new SessionFlags();
                }
            }
        }
        return instance;
    }

    public MeetFlags getMeetFlags() {
        return meetFlags;
    }
}
