/*
 * Shows the newest checklist of a Flow with its tasks in a ChecklistView, and turns the view's
 * edits into asynchronous create, update and delete calls on a DocumentService, which is a
 * FlowManager by default. initialize has to run with a non-null Flow before attachView, because
 * every server-facing method does nothing while dataManager is null; release clears the manager
 * and leaves the event bus. The manager also reports changes back through the listener methods,
 * which reload the checklist or forward the changes to the view. A batch of edits is tracked
 * through pendingCount: each queued call raises it, and the shared completion callback lowers it
 * and reports the batch's result when it reaches zero. Checklist templates loaded on attach decide
 * whether a newly created checklist's name is also saved as a template.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.vo.TaskItem;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Presenter to handle checklist model and view
 */
public class ChecklistPresenter extends BasePresenter2<ChecklistView, Flow> implements DocumentService.PageListener, DocumentService.DocumentListener, ChecklistEditPresenter {
    private static final String TAG = ChecklistPresenter.class.getSimpleName();

    /**
     * Null until initialize receives a non-null Flow, and again after release; each method that
     * talks to the server checks it first and silently does nothing while it is null.
     */
    private DocumentService dataManager;
    /**
     * Set to the last element of the most recent non-empty subscribeChecklists response; change
     * notifications are matched against it by reference, and a null value lets onChecklistsAdded
     * trigger a reload.
     */
    private Binder2 currentChecklist;
    /**
     * Filled by the template subscription started in attachView; while it is still null,
     * hasTemplate answers false for every name.
     */
    private List<Checklist> templates;
    private Flow feed;
    /**
     * Number of server calls still outstanding in the current save batch, shared by
     * updateChecklist, createTasks and the callbacks from newCompletionCallback.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Package-private factory used by initialize to obtain the manager.
     */
    DocumentService createDataManager() {
        return new FlowManager();
    }

    @Override
    public void initialize(final Flow data) {
        // Registration happens even when data is null, so the unregister in release always has a
        // matching register.
        EventBus.getInstance().register(this);
        if (data != null) {
            this.feed = data;
            this.dataManager = createDataManager();
            // This presenter is passed as both the page listener and the document listener, so the
            // manager's change notifications arrive in the onChecklists and onChecklistTasks
            // methods below.
            dataManager.bind(data, null, null, this, this);
        }
    }

    @Override
    public void release() {
        super.release();
        if (null != dataManager) {
            // The manager is cleared before the reference is dropped, so no further notifications
            // are delivered to this presenter.
            dataManager.clear();
            dataManager = null;
        }
        currentChecklist = null;
        templates = null;
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void attachView(ChecklistView checklistView) {
        super.attachView(checklistView);
        view = checklistView;

        // The checklist is loaded first, and the template subscription is then started alongside
        // it; neither waits for the other.
        subscribeChecklists();

        if (null != dataManager) {
            // The templates are only stored for hasTemplate. Errors are ignored, so any earlier
            // template list stays in place.
            dataManager.subscribeChecklistTemplates(new Callbacks.Callback<List<Checklist>>() {
                @Override
                public void onCompleted(List<Checklist> response) {
                    onTemplatesLoaded(response);
                }

                public void onTemplatesLoaded(List<Checklist> response) {
                    templates = response;
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
    }

    @Override
    public void discard() {
        // Discarding unsaved edits is done by reloading the checklist from the manager, so the
        // view is redrawn from the stored data.
        Log.i(TAG, "reload");
        subscribeChecklists();
    }

    private void subscribeChecklists() {
        Log.i(TAG, "subscribeChecklists");
        if (null != dataManager) {
            // This progress is hidden by the empty branch or by onError; otherwise it stays up
            // until subscribeChecklistTasks finishes.
            showProgress();
            dataManager.subscribeChecklists(new Callbacks.Callback<List<Binder2>>() {
                @Override
                public void onCompleted(List<Binder2> response) {
                    onChecklistsLoaded(response);
                }

                public void onChecklistsLoaded(List<Binder2> response) {
                    if (null != response && !response.isEmpty()) {
                        // Only the last checklist is shown: for a response of three checklists,
                        // the one at index 2 becomes currentChecklist.
                        Binder2 checklist = response.get(response.size() - 1);
                        currentChecklist = checklist;
                        subscribeChecklistTasks(checklist);
                    } else {
                        // A null or empty response shows an empty checklist, and currentChecklist
                        // keeps whatever value it had before.
                        hideProgress();
                        if (null != view) {
                            ((ChecklistView) view).showChecklist(null, null);
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "subscribeChecklists errorCode = {}, message = {}", i, s);
                    hideProgress();
                }
            });
        }
    }

    private void subscribeChecklistTasks(final Binder2 checklist) {
        Log.i(TAG, "subscribeChecklistTasks");
        if (null != dataManager) {
            // The loaded checklist and its tasks reach the view together, in a single
            // showChecklist call once the tasks arrive.
            showProgress();
            dataManager.subscribeChecklistTasks(checklist, new Callbacks.Callback<List<Task>>() {
                @Override
                public void onCompleted(List<Task> response) {
                    onChecklistTasksLoaded(response);
                }

                public void onChecklistTasksLoaded(List<Task> response) {
                    hideProgress();
                    if (null != view) {
                        ((ChecklistView) view).showChecklist(checklist, response);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "subscribeChecklistTasks errorCode = {}, message = {}", i, s);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void createChecklist(final String checklistName, final List<String> mentionedUserIds, final List<TaskItem> addTasks) {
        // The tasks are created only after the checklist exists, because createTasks needs the
        // Binder2 returned here. With no tasks, the save is reported complete at once; otherwise
        // the callback of the last task reports it.
        if (null != dataManager) {
            showProgress();
            dataManager.createChecklist(checklistName, mentionedUserIds, new Callbacks.Callback<Binder2>() {
                @Override
                public void onCompleted(Binder2 binder) {
                    onChecklistCreated(binder);
                }

                public void onChecklistCreated(Binder2 binder) {
                    if (null != addTasks && !addTasks.isEmpty()) {
                        createTasks(binder, addTasks);
                    } else {
                        //no tasks, then call complete
                        hideProgress();
                        if (null != view) {
                            ((ChecklistView) view).onSaveCompleted();
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "createCheckList errorCode = {}, message = {}", i, s);
                    hideProgress();
                }
            });
        }

        // This runs as soon as the create call has been issued, without waiting for its result, so
        // a template can be registered even if the checklist creation fails.
        createChecklistIfNew(checklistName, addTasks);
    }

    /**
     * Uses the shared completion callback, so the caller must already have counted this call in
     * pendingCount.
     */
    private void updateChecklistName(final Binder2 checklist, final String newChecklistName, final List<String> mentionedUserIds) {
        if (null != dataManager) {
            showProgress();
            dataManager.updateChecklist(checklist, newChecklistName, mentionedUserIds, newCompletionCallback());
        }
    }

    @Override
    public void deleteChecklist(final Binder2 checklist) {
        if (null != dataManager && null != checklist) {
            // Deletion shows no progress, and an error is only logged, so the view hears only
            // about success.
            dataManager.deleteChecklist(checklist, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onDeleteCompleted(aVoid);
                }

                public void onDeleteCompleted(Void aVoid) {
                    if (null != view) {
                        ((ChecklistView) view).onChecklistDeleted();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "deleteChecklist errorCode = {}, message = {}", i, s);
                }
            });

        }
    }

    @Override
    public void updateChecklist(Binder2 checklist, final String newChecklistName, final List<String> mentionedUserIds, List<TaskItem> addTasks, List<TaskItem> updateTasks, List<TaskItem> deleteTasks) {
        // A null checklist or an empty name returns without notifying the view at all.
        if (null == checklist || TextUtils.isEmpty(newChecklistName)) {
            return;
        }

        //check if checklist name changed
        if (!TextUtils.equals(checklist.getName(), newChecklistName)) {
            // Every call is counted before it is issued, so each decrement in the shared callback
            // has a matching increment. For example, a renamed checklist with two added tasks and
            // one deleted task raises the counter to 4, and the fourth callback reports the
            // result.
            pendingCount.incrementAndGet();
            updateChecklistName(checklist, newChecklistName, mentionedUserIds);
        }

        if (null != addTasks && !addTasks.isEmpty()) {
            for (TaskItem task : addTasks) {
                pendingCount.incrementAndGet();
                addTask(checklist, task);
            }
        }

        if (null != updateTasks && !updateTasks.isEmpty()) {
            for (TaskItem task : updateTasks) {
                pendingCount.incrementAndGet();
                saveTask(task);
            }
        }

        if (null != deleteTasks && !deleteTasks.isEmpty()) {
            for (TaskItem task : deleteTasks) {
                pendingCount.incrementAndGet();
                deleteTask(checklist, task);
            }
        }

        // Reached with a zero counter when nothing changed, meaning the same name and no task
        // lists, and no earlier batch is still pending; the view is then told directly because no
        // callback will fire.
        if (pendingCount.get() == 0) {
            if (null != view) {
                view.onSaveCompleted();
            }
        }
    }

    private void createTasks(Binder2 checklist, List<TaskItem> addTasks) {
        // Nothing is counted for a missing checklist or an empty list, so the caller's progress is
        // ended only by its own branches.
        if (null == checklist || null == addTasks || addTasks.isEmpty()) {
            return;
        }

        for (TaskItem task : addTasks) {
            pendingCount.incrementAndGet();
            addTask(checklist, task);
        }
    }

    /**
     * The counter is not touched here; callers raise it before calling.
     */
    private void addTask(Binder2 checklist, TaskItem task) {
        if (null != dataManager) {
            showProgress();
            dataManager.createChecklistTask(checklist, task.getTaskName(), task.getMentionedUserIds(), newCompletionCallback());
        }
    }

    @Override
    public void saveTask(TaskItem task) {
        if (null != dataManager) {
            showProgress();
            dataManager.updateChecklistTask(task.getTask(), task.getTaskName(), task.getMentionedUserIds(), task.isDone(), newCompletionCallback());
        }
    }

    @Override
    public void deleteTask(Binder2 checklist, TaskItem task) {
        if (null != dataManager) {
            showProgress();
            dataManager.deleteChecklistTask(checklist, task.getTask(), newCompletionCallback());
        }
    }

    protected Callbacks.Callback<Void> newCompletionCallback() {
        // Successes and failures both lower the counter. The batch result comes from whichever
        // call brings it to zero or below: with three pending calls, if the first fails (an error
        // is shown and the count becomes 2) and the other two succeed, the view gets
        // onSaveCompleted.
        return new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                onTaskCompleted(aVoid);
            }

            public void onTaskCompleted(Void aVoid) {
                Log.i(TAG, "onCompleted called with: response = {}", aVoid);
                int pc = pendingCount.decrementAndGet();
                // Checking for less than or equal, rather than equal, also ends the progress if
                // the counter has dropped below zero.
                if (pc <= 0) {
                    hideProgress();
                    if (null != view) {
                        (view).onSaveCompleted();
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", i, s);
                showError(s);
                int pc = pendingCount.decrementAndGet();
                if (pc <= 0) {
                    hideProgress();
                    if (null != view) {
                        (view).onSaveFailed();
                    }
                }
            }
        };
    }

    @Override
    public void onChecklistsAdded(List<Binder2> addedArray) {
        Log.i(TAG, "onChecklistsCreated");
        // A reload happens only while no checklist is shown, so a checklist already on screen is
        // not replaced by a newly added one.
        if (null == currentChecklist) {
            discard();
        }
    }

    @Override
    public void onChecklistsUpdated(List<Binder2> updatedArray) {
        Log.i(TAG, "onChecklistsUpdated");

        for (Binder2 checklist : updatedArray) {
            // Reference comparison, so a match needs the manager to deliver the same instance that
            // subscribeChecklists stored.
            if (checklist == currentChecklist) {
                if (null != view) {
                    view.onChecklistUpdated();
                }
            }
        }
    }

    @Override
    public void onChecklistsDeleted(List<Binder2> deletedArray) {
        Log.i(TAG, "onChecklistsDeleted");
        for (Binder2 pack : deletedArray) {
            // Matched by reference against the shown checklist, as in onChecklistsUpdated.
            if (pack == currentChecklist) {
                if (null != view) {
                    view.onChecklistRemoved();
                }
            }
        }
    }

    @Override
    public void onChecklistTasksAdded(List<Task> addedArray) {
        Log.i(TAG, "onChecklistTasksCreated");
        // Task notifications are forwarded as they are, without checking which checklist they
        // belong to.
        if (null != view) {
            ((ChecklistView) view).onTasksAdded(addedArray);
        }
    }

    @Override
    public void onChecklistTasksUpdated(List<Task> updatedArray) {
        Log.i(TAG, "onChecklistTasksUpdated");
        if (null != view) {
            ((ChecklistView) view).onTasksUpdated(updatedArray);
        }
    }

    @Override
    public void onChecklistTasksDeleted(List<Task> deletedArray) {
        Log.i(TAG, "onChecklistTasksDeleted");
        if (null != view) {
            ((ChecklistView) view).onTasksDeleted(deletedArray);
        }
    }

    @Override
    public void setTaskCompleted(TaskItem task, boolean complete) {
        // Only the done flag is changed, with null name and mentions. The call stays outside
        // pendingCount, so no save result is reported to the view.
        if (null != dataManager) {
            showProgress();
            dataManager.updateChecklistTask(task.getTask(), null, null, complete, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onTaskCompletionChanged(aVoid);
                }

                public void onTaskCompletionChanged(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError(int i, String s) {
                    hideProgress();
                    Log.e(TAG, "completedChecklistTask onError: errorCode = {}, message = {}", i, s);
                }
            });
        }
    }

    @Override
    public void createTask(Binder2 checklist, String taskName, List<String> mentionedUserIds) {
        // A single task created outside any batch: pendingCount is not touched and nothing but the
        // progress indicator is updated.
        if (null != dataManager) {
            showProgress();
            dataManager.createChecklistTask(checklist, taskName, mentionedUserIds, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onTaskCreated(aVoid);
                }

                public void onTaskCreated(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError(int i, String s) {
                    hideProgress();
                }
            });
        }
    }

    private void createChecklistIfNew(String name, List<TaskItem> addTasks) {
        // Builds the template's subtask names in the order of the tasks; for example, tasks "A"
        // and "B" give {"A", "B"}. With no tasks, null is passed as the subtask array.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (!hasTemplate(name)) {
            String[] subTasks = null;
            if (null != addTasks && !addTasks.isEmpty()) {
                subTasks = new String[addTasks.size()];
                for (int i = 0; i < addTasks.size(); i++) {
                    subTasks[i] = addTasks.get(i).getTaskName();
                }
            }

            createTemplate(name, subTasks);
        }
    }

    private void createTemplate(String name, String[] cl) {
        if (null != dataManager) {
            // Runs without a progress indicator, and its result is not used.
            dataManager.createChecklistTemplate(name, cl, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onTemplateCreated(aVoid);
                }

                public void onTemplateCreated(Void aVoid) {
                }

                @Override
                public void onError(int i, String s) {
                    // No error handling for template
                }
            });
        }
    }

    private boolean hasTemplate(String name) {
        // A linear scan for an exact name match; TextUtils.equals also accepts null names.
        boolean ret = false;
        if (null != templates) {
            for (Checklist cl : templates) {
                if (TextUtils.equals(cl.getName(), name)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only events posted to the bus between initialize and release arrive here. Ids other than
        // 196 are ignored, and the event data is cast to Checklist without a type check.
        switch (event.getId()) {
            // a checklist template was selected
            case 196: {
                final Checklist template = (Checklist) event.getData();
                if (null != view && null != template) {
                    view.showTemplate(template);
                }
                break;
            }
        }
    }
}
