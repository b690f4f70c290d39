package com.belrazo.binder.ui.flow.todo2;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.isdk.response.ApiResponse;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TodoPresenter extends FlowPresenter2<TodoView, TodoItem2> implements BinderModel.TodoInteractorListener {
    private static final String TAG = TodoPresenter.class.getSimpleName();

    /**
     * Null until the first notifyFlowRefresh. After that it is replaced on every refresh, so
     * callbacks from an earlier action may belong to an interactor that has since been released.
     */
    private BinderModel todoInteractor;
    /**
     * Written by copyOrMoveTo and read only when a copy triggered by event 180 completes, where
     * true means the original is deleted after copying.
     */
    private boolean moving;

    /**
     * When true, baseObject's title is used as the object id of the binder to search, and the
     * matching binder to-do replaces baseObject before anything is shown.
     */
    private boolean fromMyTodoList = false;

    @Override
    public void attachView(TodoView view) {
        super.attachView(view);
    }

    @Override
    public void onBinderLoaded(boolean isUpdated) {
        // The superclass work runs first, so baseObject and the other inherited state are in place
        // before the lookup or refresh below.
        super.onBinderLoaded(isUpdated);

        if (fromMyTodoList) {
            //Load the todos of the binder and look up the real Binder todo
            //with the same sequence
            final TodoService2 binderTodoListInteractor = new TodoServiceImpl2();
            // This Board2 only carries the object id taken from baseObject.getTitle(); it is
            // handed to the service with a null second argument before retrieveAllTodos is called.
            final Board2 binderObject = new Board2();
            binderObject.setObjectId(baseObject.getTitle());
            binderTodoListInteractor.setListener(binderObject, null);
            binderTodoListInteractor.retrieveAllTodos(new Callbacks.Callback<List<TodoItem>>() {
                @Override
                public void onCompleted(List<TodoItem> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    boolean exists = false;
                    for (TodoItem item : response) {
                        if (item instanceof TodoItem2) {
                            TodoItem2 todo2 = (TodoItem2) item;
                            if (todo2.getSequence() == baseObject.getSequence()) {
                                baseObject = todo2;
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists) {
                        notifyFlowRefresh();
                    } else {
                        Log.e(TAG, "Can't find the real BinderTodo");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failed lookup is only logged, which also leaves the view empty and the
                    // interactor unbuilt.
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            // Outside the my-to-do-list path, the baseObject already loaded by the flow is shown
            // directly.
            notifyFlowRefresh();
        }
    }

    /**
     * Order matters: the view shows the current baseObject, the interactor is then rebuilt around
     * that object, and comments load through the new interactor.
     */
    private void notifyFlowRefresh() {
        // The view may be detached. The interactor and comments are still set up so that a later
        // attach finds them ready.
        if (view != null) {
            view.showTodo(baseObject);
        }

        //init the binder todo interactor.
        initTodoInteractor();
        loadComments();
    }

    /*****
     * Binder Todo interactor listener
     ****/
    @Override
    public void onAttachmentsAdded(List<Reference> references) {
        // Add, update and delete of attachments all trigger the same full refresh. The reference
        // lists are only logged.
        Log.i(TAG, "onAttachmentsCreated: attachments={}", references);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsUpdated(List<Reference> references) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", references);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsDeleted(List<Reference> references) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", references);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    /**
     * The to-do's activities (its comments) go to the thread as the flow's activities do.
     */
    @Override
    public void onFeedsAdded(List<Feed> feeds) {
        // Feed callbacks are relayed to the flow's activity handlers, so this presenter keeps no
        // list of its own.
        onActivitiesAdded(feeds);
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        onActivitiesUpdated(feeds);
    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {
        onActivitiesDeleted(feeds);
    }

    @Override
    public void onRefreshed() {
        // Both a hidden progress indicator and a refreshed attachment list follow a refresh.
        if (view != null) {
            view.hideProgress();
            view.refreshAttachments();
        }
    }

    @Override
    public void onStopped() {
        // The interactor reporting a stop closes the screen.
        if (view != null) {
            view.closeView();
        }
    }

    /**
     * The reminder time is shown here.
     */
    @Override
    public void onStarted() {
        if (view != null) {
            // The reminder time is read from the current baseObject at the moment the interactor
            // reports it has started.
            view.setReminderTime(baseObject.getMyReminderTime());
        }
    }

    @Override
    public void completeTodo(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        // Loading is shown before the null check. Both callback branches hide it again, using the
        // view rather than hideLoading().
        showLoading();

        if (todoInteractor != null) {
            todoInteractor.setCompleted(isCompleted, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideLoading();
                    }

                    // 188: marked done, 189: marked undone
                    BusEvent evt = new BusEvent(isCompleted ? 188 : 189);
                    // The event carries whichever baseObject instance is current when the call
                    // completes, which may be the item swapped in by the my-to-do-list lookup.
                    evt.setData(baseObject);
                    EventBus.getInstance().post(evt);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void flagTodo(final boolean isFlag) {
        Log.i(TAG, "flagTodo: isFlag={}", isFlag);
        showLoading();

        if (todoInteractor != null) {
            // Loading is hidden and the outcome handled by the inherited createCallback, which is
            // given the result type and this class's tag.
            todoInteractor.setFlagged(isFlag, createCallback(Void.class, TAG));
        }
    }

    /**
     * This is a package-private factory, so a subclass in the same package can supply another
     * BinderModel. initTodoInteractor calls it on every refresh.
     */
    BinderModel createTodoInteractor() {
        return new BinderModelImpl();
    }

    private void initTodoInteractor() {
        if (baseObject != null) {
            // The previous interactor is released before its reference is overwritten, so each
            // refresh leaves a single live interactor.
            if (todoInteractor != null) {
                todoInteractor.release();
            }
            todoInteractor = createTodoInteractor();
            // The order is init with the item and this listener, then subscribe. The interactor's
            // own calls then work on the item given at init time.
            todoInteractor.init(baseObject, this);
            todoInteractor.subscribe(null);
        } else {
            // Without a base object the old interactor, if any, is kept and nothing is released.
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);

        // This only records the mode and switches the view. The copy itself starts later, when
        // event 180 arrives with the target board.
        moving = isMove;
        if (view != null) {
            view.showMoveMode(isMove);
        }

    }

    @Override
    public void deleteTodo() {
        Log.i(TAG, "delete");

        if (todoInteractor != null) {
            showLoading();
            todoInteractor.deleteTodo(createCallback(Void.class, TAG));
        }
    }

    @Subscribe
    public void processEvent(BusEvent event) {
        // Only id 180 is handled here; every other bus event falls through the switch untouched.
        switch (event.getId()) {
            // copy or move the todo to another binder
            case 180: {
                showLoading();
                // The event data must be a Board; any other type makes this cast throw
                // ClassCastException.
                final Board targetBinder = (Board) event.getData();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (todoInteractor != null) {
                    todoInteractor.copyTodo(targetBinder, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "copyTodo: success");
                            // The mode is whatever copyOrMoveTo last stored, read when the copy
                            // completes rather than when the event arrived.
                            if (moving) {
                                // a move is a copy followed by deleting the original
                                todoInteractor.deleteTodo(new Callbacks.Callback<Void>() {
                                    @Override
                                    public void onCompleted(Void response) {
                                        Log.i(TAG, "onCompleted called with: response = {}", response);
                                        hideLoading();
                                        if (view != null) {
                                            view.closeView();
                                            // A successful move closes the view and shows the
                                            // moved feedback.
                                            view.showMoved();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                                        // If the delete fails, the copy already sits in the target
                                        // binder and the original stays. The user only sees the
                                        // error message.
                                        hideLoading();
                                        showErrorMessage(message);
                                    }
                                });
                            } else {
                                // For a plain copy the screen stays open and only the copy result
                                // is shown.
                                hideLoading();
                                if (view != null) {
                                    view.showCopyResult();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
                            hideLoading();
                            showErrorMessage(message);
                        }
                    });
                }
                break;
            }
        }
    }

    public void deleteAttachment(Reference ref) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", ref);
        if (view != null) {
            // Unlike the other actions, this calls view.showLoading directly. Its hiding is left
            // to the inherited createCallback.
            view.showLoading();
        }
        if (todoInteractor != null) {
            todoInteractor.deleteAttachment(ref, createCallback(Void.class, TAG));
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> assignees) {
        if (todoInteractor != null) {
            // A text comment carries the text and assignee ids with no file, so the duration is 0.
            // The outcome is only logged.
            todoInteractor.createComment(text, assignees, null, 0, new Callbacks.Callback<Message2>() {

                @Override
                public void onCompleted(Message2 response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendMediaMessage(String filePath, long duration, String note) {
        if (todoInteractor != null) {
            // A media comment carries the file path and duration with no text or assignees. The
            // outcome is only logged.
            todoInteractor.createComment(null, null, filePath, duration, new Callbacks.Callback<Message2>() {
                @Override
                public void onCompleted(Message2 response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }


    @Override
    public void uploadFile(Folder2 folder, String path) {
        // An empty or null path is rejected before any upload starts.
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }
        if (fileImportInteractor != null) {
            // The upload's display name is the last segment of the path, as File.getName returns
            // it.
            final File f = new File(path);
            ApiResponse<BinderFile> response = fileImportInteractor.uploadResourceFile(null, path, f.getName(), true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile file) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    if (view != null) {
                        // The importing alert is dismissed on both success and error.
                        view.dismissImportingAlert();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.dismissImportingAlert();
                    }

                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                }
            });
            // The response returned when the upload is started goes to the inherited handler
            // straight away, while the callback above reports the later outcome.
            handleCreateFileResponse2(response);
        }
    }

    /**
     * Create a series of attachments for the new todo item
     *
     * @param files   A list of binder files
     * @param pages   A list of binder pages
     */
    @Override
    protected void createReferences(List<BinderFile> files, List<Page> pages) {
        // Without an interactor, both lists are dropped silently.
        if (todoInteractor != null) {
            List<EntityBase> refs = new ArrayList<>();
            // Files are added before pages and each keeps its order. A null list counts as empty,
            // so two nulls or two empty lists end at the check below.
            if (files != null && !files.isEmpty()) {
                for (BinderFile file : files) {
                    refs.add(file);
                }
            }

            if (pages != null && !pages.isEmpty()) {
                for (Page page : pages) {
                    refs.add(page);
                }
            }

            if (refs.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
                return;
            }

            todoInteractor.createAttachments(refs, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    public void updateComment(Feed feed, String text, List<String> list) {
        if (feed != null && todoInteractor != null) {
            // The comment entity comes from the feed. A null feed or missing interactor makes this
            // a no-op.
            todoInteractor.updateComment(feed.getTodoComment(), text, list, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo updateTodoComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void deleteComment(Feed feed) {
        if (feed != null && todoInteractor != null) {
            // The comment entity is again taken from the feed, with the same null guards as
            // updateComment.
            todoInteractor.deleteComment(feed.getTodoComment(), new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }


    @Override
    public void assignTodo(final Contact newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, baseObject={}", newAssignee, baseObject);
        if (todoInteractor != null && baseObject != null) {
            // A change exists when unassigning a current assignee, or when the new contact does
            // not equal the current one. For example, null over Bob is a change, Bob over Bob is
            // not, and null over null is not, so no request is sent for those.
            boolean changed = false;
            if (newAssignee == null && baseObject.getAssignee() != null) {
                changed = true;
            }
            if (!changed && newAssignee != null && !newAssignee.equals(baseObject.getAssignee())) {
                changed = true;
            }

            Log.i(TAG, "assignTo: changed={}", changed);
            if (changed) {
                todoInteractor.assignTodo(newAssignee, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "assignTo: success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        } else {
            // This branch runs only when the interactor or baseObject is missing.
            Log.i(TAG, "assignTo: assignee is not changed!");
        }
    }

    @Override
    public void setRemindMe(long timeInMillis) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timeInMillis);
        if (todoInteractor != null) {
            // The outcome is only logged. Any view update is left to the interactor's listener
            // callbacks.
            todoInteractor.setRemindMe(timeInMillis, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    private void loadComments() {
        if (todoInteractor != null) {
            // On success the comment feeds go to the view, while errors are ignored. This runs
            // right after initTodoInteractor in notifyFlowRefresh.
            todoInteractor.loadComments(new Callbacks.Callback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    if (view != null) {
                        view.showFeeds(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void setDueDate(long dueTime) {
        if (todoInteractor != null) {
            todoInteractor.setDueDate(dueTime, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    // Success hides loading, while an error is only logged.
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateTodo(String name, List<String> mentionedUserIds) {
        if (todoInteractor != null) {
            // Only the new title is sent to the interactor, and success needs no view work here.
            todoInteractor.updateTitle(name, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateName errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateTodoDescription(String des) {
        if (todoInteractor != null) {
            // The description is stored as the to-do's note, and only failures are logged.
            todoInteractor.updateNote(des, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateNote errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Must be set before sync finishes to take effect in onBinderLoaded.
     */
    public void setFromMyTodoList(final boolean fromMytodoList) {
        // This only sets the flag. Its effect comes through onBinderLoaded.
        this.fromMyTodoList = fromMytodoList;
    }
}
