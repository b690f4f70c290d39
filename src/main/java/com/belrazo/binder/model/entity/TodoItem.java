/*
 * Abstract base for to-do entries. Subclasses supply the creation time, due date, references,
 * title and comment count, while this class reads the shared keyed fields through the EntityBase
 * getters. The assignee and the creator are each cached as a Member built from the stored id and
 * bound to this entity's object id. Each is rebuilt only when its id changes and cleared when the
 * id is empty. hasAttachments depends on the subclass's getReferences.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.List;

public abstract class TodoItem extends EntityBase {
    public static final String KEY_ORDER_NUMBER = "order_number";
    public static final String KEY_TODO_TYPE = "todo_type";
    public static final String KEY_NAME = "name";
    public static final String KEY_NOTE = "note";
    public static final String KEY_ASSIGNEE = "assignee";
    public static final String KEY_MY_REMINDER_TIME = "my_reminder_time";
    public static final String KEY_IS_COMPLETED = "is_completed";
    public static final String KEY_IS_MARKED = "is_marked";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_SEQUENCE = "sequence";

    /**
     * Creator and assignee are cached separately, so a change to one id never rebuilds the other.
     */
    private Member cachedCreator;
    private Member cachedAssignee;

    public abstract long getCreatedTime();

    public abstract long getDueDate();

    public abstract List getReferences();

    public abstract String getTitle();

    public abstract int getCommentCount();

    public double getOrderNumber() {
        // The order number is stored as a string. "2.5" yields 2.5, while an empty or unparsable
        // value such as "abc" falls through to 0.
        String num = super.getString(KEY_ORDER_NUMBER);
        if (!TextUtils.isEmpty(num)) {
            try {
                return Double.valueOf(num);
            } catch (NumberFormatException e) {

            }
        }

        return 0;
    }

    public String getTodoType() {
        return super.getString(KEY_TODO_TYPE);
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public String getNote() {
        return getString(KEY_NOTE);
    }

    public Member getAssignee() {
        String id = getString(KEY_ASSIGNEE);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
            // Example: assignee id "a1" reuses a cached Member for "a1". A different id replaces
            // it, and an empty id clears the cache and returns null.
            if (cachedAssignee == null || !org.apache.commons.lang3.StringUtils.equals(cachedAssignee.getItemId(), id)) {
                cachedAssignee = new Member();
                cachedAssignee.setItemId(id);
                cachedAssignee.setObjectId(objectId);
            }
        } else {
            cachedAssignee = null;
        }

        return cachedAssignee;
    }

    public long getMyReminderTime() {
        return getLong(KEY_MY_REMINDER_TIME);
    }

    public boolean isCompleted() {
        return getBoolean(KEY_IS_COMPLETED);
    }

    public boolean isMarked() {
        return getBoolean(KEY_IS_MARKED);
    }

    public Member getCreator() {
        String id = super.getString(KEY_CREATOR);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
            // Same rule as getAssignee: the cached Member is kept only while its item id equals
            // the stored creator id.
            if (cachedCreator == null || !org.apache.commons.lang3.StringUtils.equals(id, cachedCreator.getItemId())) {
                cachedCreator = new Member();
                cachedCreator.setItemId(id);
                cachedCreator.setObjectId(objectId);
            }
        } else {
            cachedCreator = null;
        }
        return cachedCreator;
    }

    public long getSequence() {
        return getLong(KEY_SEQUENCE);
    }

    public boolean hasAttachments() {
        List items = getReferences();
        // A null reference list counts as no attachments, just like an empty one.
        return items != null && !items.isEmpty();
    }
}
