package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A to-do is a flow of its binder, so the to-do requests go through a FlowManager bound to a Flow
 * with the to-do's object and item ids. Deleting and copying go through the binder's BinderManager.
 */
public class BinderModelImpl implements BinderModel {
    private static final String TAG = BinderModelImpl.class.getSimpleName();

    /**
     * Only createComment uses the client directly; every other request goes through a manager.
     */
    private final IsdkClient client = ClientProvider.getInstance();
    /**
     * Bound to the to-do's flow in init, so every delegating method assumes init has already run.
     */
    private final FlowManager flowManager = new FlowManager();
    /**
     * Kept from init. updateTitle and updateNote read its name, note and marked flag, and
     * fetchAttachments returns its references, so these use the object as it was last handed in.
     */
    private TodoItem2 todo;
    /**
     * Holds only the object and item ids; it is the handle given to BinderManager for deleting and
     * copying.
     */
    private Flow flow;
    /**
     * Read through BinderModelImpl.this in every anonymous listener, so setting it to null in
     * release silences all of them at once.
     */
    private TodoInteractorListener listener;

    @Override
    public void init(TodoItem2 todo, TodoInteractorListener listener) {
        this.todo = todo;
        this.listener = listener;
        // The flow carries just the to-do's object id and item id, which is all the manager and
        // BinderManager get to address the to-do.
        flow = new Flow();
        flow.setObjectId(todo.getObjectId());
        flow.setItemId(todo.getItemId());
        // The first listener handles flow and reference events, the second handles activity
        // events; the last two parameters get no listener.
        flowManager.bind(flow, new DocumentService.DocumentEventListener() {
            @Override
            public void onFlowUpdated() {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onRefreshed();
                }
            }

            @Override
            public void onFlowDeleted() {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onStopped();
                }
            }

            // A change to the flow's to-do fields is reported the same way as any flow change, as
            // onRefreshed.
            @Override
            public void onFlowTodoUpdated() {
                onFlowUpdated();
            }

            // Flow references are converted by toReferences before they reach the listener, so the
            // listener only ever sees References.
            @Override
            public void onReferencesAdded(List<ReferenceFileList> references) {
                // Each handler checks the listener on every event, because release may have
                // cleared it after binding.
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onAttachmentsAdded(toReferences(references));
                }
            }

            @Override
            public void onReferencesUpdated(List<ReferenceFileList> references) {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onAttachmentsUpdated(toReferences(references));
                }
            }

            @Override
            public void onReferencesDeleted(List<ReferenceFileList> references) {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onAttachmentsDeleted(toReferences(references));
                }
            }
        }, new DocumentService.FolderListener() {
            @Override
            public void onActivitiesAdded(List<Feed> activities) {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onFeedsAdded(activities);
                }
            }

            @Override
            public void onActivitiesUpdated(List<Feed> activities) {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onFeedsUpdated(activities);
                }
            }

            @Override
            public void onActivitiesDeleted(List<Feed> activities) {
                if (BinderModelImpl.this.listener != null) {
                    BinderModelImpl.this.listener.onFeedsDeleted(activities);
                }
            }
        }, null, null);
    }

    /**
     * A reference list of the flow stands for the to-do attachment with the same ids.
     */
    private static List<Reference> toReferences(List<ReferenceFileList> references) {
        // Keeps order and copies only the two ids. Example: lists with ids (o1, i1) and (o1, i2)
        // give two References with the same pairs; an empty input gives an empty list. The input
        // list must not be null, since the loop reads it directly.
        List<Reference> result = new ArrayList<>();
        for (ReferenceFileList ref : references) {
            Reference reference = new Reference();
            reference.setObjectId(ref.getObjectId());
            reference.setItemId(ref.getItemId());
            result.add(reference);
        }
        return result;
    }

    @Override
    public void subscribe(final Callback<Void> callback) {
        // The flow subscription comes first. If it fails, nothing else is subscribed and the error
        // goes only to the callback, not to the listener.
        flowManager.subscribeFlow(new AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // References follow once the flow itself is subscribed; activities are subscribed
                // by loadComments, whose callback gets the first list.
                flowManager.subscribeReferences(null);
                // onStarted fires before the caller's callback, so the listener already knows the
                // subscription is live when the caller continues.
                if (listener != null) {
                    listener.onStarted();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void release() {
        // Clearing the manager first and then dropping the listener means any event that still
        // arrives stops at the null checks.
        flowManager.clear();
        listener = null;
    }

    @Override
    public void setCompleted(boolean completed, Callback<Void> callback) {
        // The state setters pass their arguments unchanged to the flow manager, which addresses
        // the to-do through the bound flow.
        flowManager.setCompleted(completed, callback);
    }

    @Override
    public void setFlagged(boolean flagged, Callback<Void> callback) {
        flowManager.setFlagged(flagged, callback);
    }

    @Override
    public void setDueDate(long dueTime, Callback<Void> callback) {
        flowManager.setDueDate(dueTime, callback);
    }

    @Override
    public void setRemindMe(long reminderTime, Callback<Void> callback) {
        flowManager.setReminderMe(reminderTime, callback);
    }

    @Override
    public void assignTodo(Contact assignee, Callback<Void> callback) {
        flowManager.assignTo(assignee, callback);
    }

    @Override
    public void updateTitle(String title, Callback<Void> callback) {
        // One updateFlow call carries name, note and marked flag together, so the note and flag
        // sent here come from the stored to-do.
        flowManager.updateFlow(title, null, todo.getNote(), todo.isMarked(), callback);
    }

    @Override
    public void updateNote(String note, AsyncCallback<Void> callback) {
        // Mirrors updateTitle: the stored name and marked flag go along with the new note.
        flowManager.updateFlow(todo.getName(), null, note, todo.isMarked(), callback);
    }

    @Override
    public void deleteTodo(AsyncCallback<Void> callback) {
        // Deletion is a binder-level request, so it goes through a BinderManager for the to-do's
        // binder, with the flow naming the item.
        newBinderManager().deleteTodo(flow, callback);
    }

    @Override
    public void copyTodo(Board dstBinder, AsyncCallback<Void> callback) {
        newBinderManager().copyTodo(flow, dstBinder, callback);
    }

    private BinderManager newBinderManager() {
        // Only the object id is set; the to-do's object id doubles as its binder's id. A new
        // manager is built on each call and not kept.
        Board2 binder = new Board2();
        binder.setObjectId(todo.getObjectId());
        return new BinderManager(binder);
    }

    /**
     * Sent like the flow's other comment requests; the answer carries the new comment's id.
     */
    @Override
    public void createComment(String text, List<String> mentions, String filePath, long duration,
                              final Callback<Message2> callback) {
        // Unlike the other comment calls, this builds its request here. It is addressed by the
        // to-do's object and item ids and carries a random request id.
        ApiRequest req = new ApiRequest("CREATE_FLOW_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getItemId());
        // Every field is optional: empty text, a null or empty mention list and an empty path are
        // all left out. Example: text "ok" with no path gives a text comment; a path with duration
        // 5000 and no text gives a voice comment carrying only path and duration.
        if (!StringUtils.isEmpty(text)) {
            req.addParam("text", text);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.addParam("mentioned_user_ids", mentions);
        }
        if (!StringUtils.isEmpty(filePath)) {
            req.addParam("path", filePath);
            // duration is sent only together with a path, so it is ignored for text comments.
            req.addParam("duration", duration);
        }
        Log.i(TAG, "createComment(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // On success the callback always gets onCompleted, with null when the answer has
                // no data or no id, so callers must handle a null comment.
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    Message2 comment = null;
                    JsonWrapper data = response.getData();
                    if (data != null && !StringUtils.isEmpty(data.getString("id"))) {
                        // The returned comment holds only ids: the to-do's object id and the new
                        // comment's item id. Its text and other fields are not filled in.
                        comment = new Message2();
                        comment.setObjectId(todo.getObjectId());
                        comment.setItemId(data.getString("id"));
                    }
                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateComment(Message2 comment, String text, List<String> mentions, Callback<Void> callback) {
        // Edits go to the flow manager as a text message update carrying the new text and
        // mentions.
        flowManager.updateTextMessage(comment, text, null, mentions, callback);
    }

    @Override
    public void deleteComment(Message2 comment, AsyncCallback<Void> callback) {
        flowManager.deleteTextMessage(comment, callback);
    }

    @Override
    public void loadComments(Callback<List<Feed>> callback) {
        // Loading comments subscribes to the flow's activities. The callback gets the first list,
        // and later changes arrive through the folder listener as onFeeds events.
        flowManager.subscribeActivities(callback);
    }

    @Override
    public void createAttachments(List<EntityBase> attachments, Callback<Void> callback) {
        // Only BinderFile and Page entities are kept, in input order, split into two lists;
        // anything else is dropped silently. Example: [file A, page P, other X, file B] gives
        // files [A, B] and pages [P].
        List<BinderFile> files = new ArrayList<>();
        List<Page> pages = new ArrayList<>();
        for (EntityBase entity : attachments) {
            if (entity instanceof BinderFile) {
                files.add((BinderFile) entity);
            } else if (entity instanceof Page) {
                pages.add((Page) entity);
            }
        }
        flowManager.createReferences(files, pages, callback);
    }

    @Override
    public void deleteAttachment(Reference attachment, Callback<Void> callback) {
        // Turns the attachment back into a reference list with the same ids, the reverse of
        // toReferences.
        ReferenceFileList references = new ReferenceFileList();
        references.setObjectId(attachment.getObjectId());
        references.setItemId(attachment.getItemId());
        flowManager.deleteReference(references, callback);
    }

    /**
     * Read from the to-do's own reference list; no request is sent.
     */
    @Override
    public void fetchAttachments(AsyncCallback<List<Reference>> callback) {
        // The callback never receives an error here, and a null callback means nothing happens.
        if (callback != null) {
            callback.onCompleted(todo.getReferences());
        }
    }
}
