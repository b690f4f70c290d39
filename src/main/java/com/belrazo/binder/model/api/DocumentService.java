/*
 * Declares the contract for working on one bound flow. bind hands over the flow and the four
 * listener types declared here, and must precede everything else. The subscribe methods deliver a
 * first result through their AsyncCallback, while pushed changes arrive through the listener
 * passed to bind for that kind of data. The remaining methods act on the bound flow, its comments,
 * checklists, tasks and references; most report only success or failure through an
 * AsyncCallback<Void>.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Task;

import java.util.List;

/**
 * One flow (a to-do, a shared file or another work item) of a binder: its subscription, comments,
 * checklists, references and settings. Implemented by FlowManager; bind comes first.
 */
public interface DocumentService {

    /**
     * Changes of the flow itself and of its references.
     */
    public interface DocumentEventListener {
        void onFlowUpdated();

        void onFlowDeleted();

        void onFlowTodoUpdated();

        /**
         * A single call can carry several references at once, so a listener should handle a list
         * of any length rather than assume one entry.
         */
        void onReferencesAdded(List<ReferenceFileList> references);

        void onReferencesUpdated(List<ReferenceFileList> references);

        void onReferencesDeleted(List<ReferenceFileList> references);
    }

    /**
     * Changes of the flow's activities (its feeds).
     */
    public interface FolderListener {
        void onActivitiesAdded(List<Feed> activities);

        void onActivitiesUpdated(List<Feed> activities);

        void onActivitiesDeleted(List<Feed> activities);
    }

    /**
     * Changes of the flow's checklists.
     */
    public interface DocumentListener {
        void onChecklistsAdded(List<Binder2> checklists);

        void onChecklistsUpdated(List<Binder2> checklists);

        void onChecklistsDeleted(List<Binder2> checklists);
    }

    /**
     * Changes of the tasks of one checklist.
     */
    public interface PageListener {
        void onChecklistTasksAdded(List<Task> tasks);

        void onChecklistTasksUpdated(List<Task> tasks);

        void onChecklistTasksDeleted(List<Task> tasks);
    }

    /**
     * The parameter names differ from the listener type names: activityCallback is the
     * FolderListener that receives feed changes, checklistCallback is the DocumentListener for
     * checklists, and checklistTaskCallback is the PageListener for the tasks of a checklist.
     */
    void bind(Flow flow, DocumentEventListener callback, FolderListener activityCallback,
              DocumentListener checklistCallback, PageListener checklistTaskCallback);

    void subscribeFlow(AsyncCallback<Void> callback);

    void subscribeReferences(AsyncCallback<List<ReferenceFileList>> callback);

    void subscribeActivities(AsyncCallback<List<Feed>> callback);

    void subscribeChecklists(AsyncCallback<List<Binder2>> callback);

    /**
     * The checklist argument selects whose tasks are loaded; changes to those tasks are later
     * pushed to the PageListener given to bind.
     */
    void subscribeChecklistTasks(Binder2 checklist, AsyncCallback<List<Task>> callback);

    void subscribeChecklistTemplates(AsyncCallback<List<Checklist>> callback);

    void createChecklistTemplate(String name, String[] subTasks, AsyncCallback<Void> callback);

    void updateTextMessage(Message2 comment, String text, String rich, List<String> mentions,
                           AsyncCallback<Void> callback);

    void deleteTextMessage(Message2 comment, AsyncCallback<Void> callback);

    void setBookmarked(boolean marked, AsyncCallback<Void> callback);

    void setDueDate(long newTime, AsyncCallback<Void> callback);

    void makeTodo(boolean todo, String name, List<String> mentions, AsyncCallback<Void> callback);

    void updateFlow(String name, List<String> mentions, String note, boolean marked, AsyncCallback<Void> callback);

    /**
     * Unlike most methods here, the callback carries a Binder2 result rather than Void.
     */
    void createChecklist(String name, List<String> mentions, AsyncCallback<Binder2> callback);

    void updateChecklist(Binder2 checklist, String name, List<String> mentions, AsyncCallback<Void> callback);

    void deleteChecklist(Binder2 checklist, AsyncCallback<Void> callback);

    void createChecklistTask(Binder2 checklist, String name, List<String> mentions, AsyncCallback<Void> callback);

    void updateChecklistTask(Task task, String name, List<String> mentions, boolean completed,
                             AsyncCallback<Void> callback);

    /**
     * Takes both the owning checklist and the task, while updateChecklistTask takes only the task.
     */
    void deleteChecklistTask(Binder2 checklist, Task task, AsyncCallback<Void> callback);

    void createReferences(List<BinderFile> files, List<Page> pages, AsyncCallback<Void> callback);

    void deleteReference(ReferenceFileList references, AsyncCallback<Void> callback);

    /**
     * The callback carries the resulting Reference, and the parent folder is passed explicitly
     * rather than taken from the bound flow.
     */
    void uploadResourceFile(Folder2 parent, String filePath, String fileName, AsyncCallback<Reference> callback);

    void setCompleted(boolean completed, AsyncCallback<Void> callback);

    void setFlagged(boolean marked, AsyncCallback<Void> callback);

    void setReminderMe(long newTime, AsyncCallback<Void> callback);

    void assignTo(Contact assignee, AsyncCallback<Void> callback);

    void clear();
}
