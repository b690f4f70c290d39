package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

public class TodoItem2 extends TodoItem {
    private final static String TAG = TodoItem2.class.getSimpleName();

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public long getDueDate() {
        return super.getLong("due_date");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    @Override
    public String getTitle() {
        // The title is read from the binder_id property.
        return super.getString("binder_id");
    }

    @Override
    public int getCommentCount() {
        // comment_count is read as a long and narrowed to int.
        return (int)super.getLong("comment_count");
    }

    @Override
    public List<Reference> getReferences() {
        // Keeps only references whose original file is not deleted and that resolve to at least
        // one item; each check reads properties of the new Reference.
        List<Reference> items = new ArrayList<>();
        ArrayList<String> referenceIds = super.getStringList("todo_references");
        if(referenceIds != null) {
            for(String referenceId : referenceIds) {
                Reference reference = new Reference();
                reference.setItemId(referenceId);
                reference.setObjectId(this.objectId);
                List<EntityBase> files = reference.getReferencedItems();
                if(!reference.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    items.add(reference);
                }
            }
        }
        return items;
    }

    @Override
    public boolean equals(Object object) {
        boolean ret = super.equals(object);
        if (!ret) {
            // otherwise compare sequence numbers only
            if (object instanceof TodoItem2) {
                ret = (getSequence() == ((TodoItem2) object).getSequence());
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Only an open to-do can be given an assignee.
     */
    public boolean isAssignable() {
        return !isCompleted();
    }
}
