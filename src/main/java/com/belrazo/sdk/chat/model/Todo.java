/*
 * A Parcelable chat to-do with a creator, an optional assignee, due and created times, and flagged
 * and completed states.
 */
package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

public interface Todo extends Parcelable {

    String getTitle();

    User getCreator();

    /**
     * Null when nobody is assigned.
     */
    User getAssignee();

    long getDueTime();

    long getCreatedTime();

    Chat getChat();

    boolean isFlagged();

    boolean isCompleted();
}
