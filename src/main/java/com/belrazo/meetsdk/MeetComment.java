/*
 * A meet chat entry: who posted it and its creation time.
 */
package com.belrazo.meetsdk;

/**
 * A chat message posted in a meet.
 */
public interface MeetComment {

    MeetRoster getRoster();

    long getCreatedTime();
}
