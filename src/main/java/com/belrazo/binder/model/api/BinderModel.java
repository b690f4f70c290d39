package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

/**
 * One to-do of a binder: its state, comments and attachments. Implemented by BinderModelImpl;
 * init comes first.
 */
public interface BinderModel extends Callbacks {

    /**
     * Changes of the to-do while subscribed.
     */
    interface TodoInteractorListener {
        /**
         * Feeds are the to-do's activities; loadComments returns the same type, so these added,
         * updated and deleted lists can be applied to the list it produced.
         */
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsDeleted(List<Feed> feeds);

        /**
         * Attachments arrive as References; in BinderModelImpl they carry only the object and item
         * ids, which are enough to match entries already shown.
         */
        void onAttachmentsAdded(List<Reference> attachments);

        void onAttachmentsUpdated(List<Reference> attachments);

        void onAttachmentsDeleted(List<Reference> attachments);

        /**
         * The subscription is in place.
         */
        void onStarted();

        /**
         * The to-do was deleted; no further changes come.
         */
        void onStopped();

        /**
         * The to-do itself changed.
         */
        void onRefreshed();
    }

    /**
     * The listener may be null.
     */
    void init(TodoItem2 todo, TodoInteractorListener listener);

    /**
     * Subscribes to the to-do and its activities; changes go to the listener given to init.
     */
    void subscribe(Callback<Void> callback);

    /**
     * Ends the session; in BinderModelImpl the listener given to init is dropped here, so it gets
     * no events afterwards.
     */
    void release();

    void setCompleted(boolean completed, Callback<Void> callback);

    void setFlagged(boolean flagged, Callback<Void> callback);

    void setDueDate(long dueTime, Callback<Void> callback);

    void setRemindMe(long reminderTime, Callback<Void> callback);

    void assignTodo(Contact assignee, Callback<Void> callback);

    void updateTitle(String title, Callback<Void> callback);

    void updateNote(String note, AsyncCallback<Void> callback);

    void deleteTodo(AsyncCallback<Void> callback);

    void copyTodo(Board dstBinder, AsyncCallback<Void> callback);

    /**
     * A text comment, or a voice comment when filePath is given.
     */
    void createComment(String text, List<String> mentions, String filePath, long duration,
                       Callback<Message2> callback);

    void updateComment(Message2 comment, String text, List<String> mentions, Callback<Void> callback);

    void deleteComment(Message2 comment, AsyncCallback<Void> callback);

    /**
     * The callback receives the current comments as feeds; later changes reach the listener's
     * onFeeds methods.
     */
    void loadComments(Callback<List<Feed>> callback);

    /**
     * Attaches files and pages; other entities are left out.
     */
    void createAttachments(List<EntityBase> attachments, Callback<Void> callback);

    void deleteAttachment(Reference attachment, Callback<Void> callback);

    /**
     * Unlike loadComments, this yields the attachments known when it is called and sets up no
     * subscription.
     */
    void fetchAttachments(AsyncCallback<List<Reference>> callback);
}
