package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import java.util.ArrayList;
import java.util.List;

public class Flow extends TodoItem {
    private final static String TAG = Flow.class.getSimpleName();
    /**
     * Zero means not read yet; once a non-zero type is cached, later changes to base_object_type
     * are not seen by this instance.
     */
    private int baseObjectType = 0;

    /**
     * The created time for flow
     */
    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /**
     * The total received comments for message
     */
    public int getTotalComments() {
        return super.getInt("total_comments");
    }

    public int getChecklistCount() {
        return super.getInt("checklist_count");
    }

    /**
     * The flag of the todo bookmarked or not
     */
    public boolean isBookmarked() {
        return super.getBoolean("is_bookmarked");
    }

    /**
     * Return the due date of the flow.
     */
    @Override
    public long getDueDate() {
        return super.getLong("due_date");
    }

    public int getBaseObjectType() {
        // A stored type of 0 is never cached, so it is read again on every call.
        if(baseObjectType == 0) {
            baseObjectType = super.getInt("base_object_type");
        }
        return baseObjectType;
    }

    /**
     * Maps base_object_type to a handle class: for example, type 20 with base_object "p7" yields a
     * Page with item id p7 and this objectId. An empty base_object id, or a type that matches no
     * case, returns null, and a new handle is made on every call.
     */
    public EntityBase getBaseObject() {
        String itemId = super.getString("base_object");

        if(!org.apache.commons.lang3.StringUtils.isEmpty(itemId)) {
            switch (getBaseObjectType()) {
                case 10: {
                    Message2 message = new Message2();
                    message.setItemId(itemId);
                    message.setObjectId(objectId);
                    return message;
                }

                case 20: {
                    Page page = new Page();
                    page.setItemId(itemId);
                    page.setObjectId(objectId);
                    return page;
                }

                case 30: {
                    PositionComment pc = new PositionComment();
                    pc.setItemId(itemId);
                    pc.setObjectId(objectId);
                    return pc;
                }

                case 40: {
                    TodoItem2 todo = new TodoItem2();
                    todo.setItemId(itemId);
                    todo.setObjectId(objectId);
                    return todo;
                }

                case 50: {
                    SignatureFile file = new SignatureFile();
                    file.setItemId(itemId);
                    file.setObjectId(objectId);
                    return file;
                }

                case 60: {
                    Board board = new Board();
                    board.setItemId(itemId);
                    // Board handles take their object id from the signed-in user id, not from this flow's
                    // objectId, unlike every other case here.
                    board.setObjectId(ClientProvider.getInstance().getUserId());
                    return board;
                }

                case 70: {
                        BinderFile file = new BinderFile();
                        file.setItemId(itemId);
                        file.setObjectId(objectId);
                        return file;
                }

                case 80: {
                    Transaction trans = new Transaction();
                    trans.setItemId(itemId);
                    trans.setObjectId(objectId);
                    return trans;
                }
            }
        }

        return null;
    }

    /**
     * Makes one Feed per id, in stored order; a missing activities list gives an empty list.
     */
    public List<Feed> getActivities() {
        List<Feed> activities = new ArrayList<Feed>();
        ArrayList<String> activityIDs = super.getStringList("activities");
        if (activityIDs != null) {
            for (String id : activityIDs) {
                Feed feed = new Feed();
                feed.setItemId(id);
                feed.setObjectId(objectId);
                activities.add(feed);
            }
        }
        return activities;
    }

    @Override
    public List<ReferenceFileList> getReferences() {
        List<ReferenceFileList> references = new ArrayList<>();
        ArrayList<String> refIDs = super.getStringList("references");
        if (refIDs != null) {
            for (String id : refIDs) {
                ReferenceFileList ref = new ReferenceFileList();
                ref.setItemId(id);
                ref.setObjectId(objectId);
                // getReferenceFiles runs for every reference. A reference is kept only when its
                // original file is not marked deleted and that call returned a non-empty list.
                List<EntityBase> files = ref.getReferenceFiles();
                if(!ref.isOriginalFileDeleted()){
                    if(files != null && !files.isEmpty()){
                        references.add(ref);
                    }
                }
            }
        }
        return references;
    }

    /**
     * Returns null when last_checklist is empty; otherwise it makes a new Binder2 handle on each
     * call, with no caching.
     */
    public Binder2 getLastChecklist() {
        Binder2 lastChecklist = null;
        String checklistId = super.getString("last_checklist");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(checklistId)) {
            lastChecklist = new Binder2();
            lastChecklist.setItemId(checklistId);
            lastChecklist.setObjectId(objectId);
        }
        return lastChecklist;
    }

    public int getTotalCompletedActions() {
        return super.getInt("total_completed_actions");
    }

    public int getTotalActions() {
        return super.getInt("total_actions");
    }

    @Override
    public String getTitle() {
        // A flow's title is the stored board_id value, not a title property.
        return super.getString("board_id");
    }

    public boolean isPureFlowTodo() {
        // Calls equals on getTodoType(), so that value must be non-null here.
        return getTodoType().equals("pure_flow_todo");
    }

    public boolean isFlowTodo() {
        return super.getBoolean("flow_is_todo");
    }

    @Override
    public int getCommentCount() {
        int count = 0;
        // The base object is rebuilt on each call, so every count costs a property read and a new
        // handle.
        EntityBase base = getBaseObject();
        if (base instanceof Page) {
            count = ((Page) base).getCommentsCount();
        } else {
            count = getTotalComments();
        }
        return count;
    }

    /**
     * A deleted flow keeps answering for its id; is_deleted tells it is gone.
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean hasReminder() {
        // A reminder time of zero or below counts as no reminder.
        return getMyReminderTime() > 0;
    }

    /**
     * Items of a deleted flow can no longer be changed.
     */
    public boolean isReadOnly() {
        return isDeleted();
    }
}
