/*
 * Saves a task's note through a BinderModel, showing progress while the asynchronous update runs.
 * On success it closes the view; on failure it shows the error message. initialize must run before
 * updateNote, and release drops the updater.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

public class TaskCommentEditPresenterImpl extends BasePresenter2<TaskCommentEditView, TodoItem2>
        implements TaskCommentEditPresenter {

    private final static String TAG = TaskCommentEditPresenterImpl.class.getSimpleName();

    private TodoItem2 entity;
    private BinderModel noteUpdater = null;

    /**
     * Creates the note updater.
     */
    BinderModel createNoteUpdater() {
        return new BinderModelImpl();
    }

    @Override
    public void initialize(TodoItem2 data) {
        entity = data;
        noteUpdater = createNoteUpdater();
        // Binds the model to the task whose note it will update.
        noteUpdater.init(entity, null);
    }

    @Override
    public void release() {
        super.release();
        // Clean up the updater.
        if (noteUpdater != null) {
            noteUpdater.release();
            // Cleared after release; updateNote needs a non-null updater, so it must not be called
            // after this point.
            noteUpdater = null;
        }
    }

    @Override
    public void updateNote(String note) {
        Log.i(TAG, "updateNote called with: note = {}", note);
        showProgress();
        noteUpdater.updateNote(note, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                hideProgress();
                // The view can be detached before the callback fires, so close only runs while a
                // view is attached.
                if (view != null) {
                    view.close();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }
}
