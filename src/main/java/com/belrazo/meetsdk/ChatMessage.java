package com.belrazo.meetsdk;

/**
 * A message of the meet chat.
 */
public interface ChatMessage {

    /**
     * Null when the sender is no longer in the meet.
     */
    MeetRoster getSender();
}
