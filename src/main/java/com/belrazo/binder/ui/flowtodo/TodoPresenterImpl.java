package com.belrazo.binder.ui.flowtodo;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.TodoService;
import com.belrazo.binder.model.api.TodoServiceImpl;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The presenter for TodoList.
 *
 */
public class TodoPresenterImpl extends BasePresenter2<TodoListView, Void> implements TodoPresenter {
    private static final String TAG = TodoPresenterImpl.class.getSimpleName();

    /**
     * Created by initialize through createInteractor and set to null by release; attachView and
     * refresh use it without a null check.
     */
    TodoService todoInteractor;

    /**
     * The single live binder subscription; syncBinder cancels the previous one before making a new
     * one, and cancelPending releases it and sets the field to null.
     */
    private BinderService3 binderSync;

    private Map<String, Board> userBinderCache = new HashMap<>();

    private List<TodoItem> dismissedTodos = new ArrayList<>();

    TodoService createInteractor() {
        return new TodoServiceImpl();
    }

    @Override
    public void initialize(Void data) {
        todoInteractor = createInteractor();
    }

    @Override
    public void release() {
        // The interactor is dropped and any binder sync is released, so no subscription outlives
        // the presenter.
        todoInteractor = null;
        cancelPending();
    }

    @Override
    public void cancelPending() {
        if (binderSync != null) {
            binderSync.release();
            binderSync = null;
        }
    }

    @Override
    public void attachView(TodoListView view) {
        super.attachView(view);
        // The interactor is reset, then loading starts at once so a newly attached view is filled
        // without waiting for a swipe.
        todoInteractor.reset();
        refresh();
    }

    @Override
    public void refresh() {
        userBinderCache.clear();
        showProgress();
        todoInteractor.fetchTodos(new Callbacks.Callback() {
            @Override
            public void onCompleted(Object resp) {
                handleTodos((List<TodoItem>) resp);
            }

            public void handleTodos(List<TodoItem> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);

                // A fresh list is built rather than filtering the response in place. Example: a
                // fetch of A, B and C with B dismissed shows A and C.
                List<TodoItem> newFeedList = new ArrayList<>();
                for (TodoItem todo : response) {
                    if (dismissedTodos != null && dismissedTodos.contains(todo)) {
                        continue;
                    }
                    newFeedList.add(todo);
                }
                hideProgress();
                // The view may have been detached before the fetch returned, so the result is
                // dropped in that case.
                if (view != null) {
                    view.showTodos(newFeedList);
                    view.stopRefreshing();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // Errors still hide progress and stop the swipe spinner, so the indicator does not
                // stay on after a failed load.
                hideProgress();
                showError(message);
                if (view != null) {
                    view.stopRefreshing();
                }
            }
        });
    }

    @Override
    public void openTodo(TodoItem todo) {
        syncBinder(todo, new Callbacks.Callback() {
            @Override
            public void onCompleted(Object result) {
                onBinderSynced((String) result);
            }

            public void onBinderSynced(final String binderId) {

                findTodoFeed(todo, binderId, new Callbacks.Callback() {
                    @Override
                    public void onCompleted(Object result) {
                        openFeed((Feed) result);
                    }

                    public void openFeed(Feed feed) {
                        // Builds a Board2 for the synced binder id and shows the feed only when
                        // that binder has a user board.
                        Board2 binderObject = new Board2();
                        binderObject.setObjectId(binderId);
                        Board userBinder = binderObject.getUserBoard();
                        if (userBinder != null) {
                            if (view != null) {
                                view.showBinderFeed(userBinder, feed);
                            } else {
                                Log.e(TAG, "Open binder from todo list: userBinder is null");
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        markTodoDismissed(todo);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                cancelPending();
            }
        });
    }

    @Override
    public void openBinderTodo(TodoItem2 todo) {
        syncBinder(todo, new Callbacks.Callback() {
            @Override
            public void onCompleted(Object result) {
                onBinderSynced((String) result);
            }

            public void onBinderSynced(final String response) {

                findTodoFeed(todo, response, new Callbacks.Callback() {
                    @Override
                    public void onCompleted(Object response) {
                        if (view != null) {
                            view.showBinderTodo(todo);
                        } else {
                            Log.e(TAG, "Open binder from todo list: userBinder is null");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        markTodoDismissed(todo);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    private void syncBinder(final TodoItem todo, final Callbacks.Callback callback) {
        TodoPresenterImpl.this.showProgress();

        // Sync binder now
        cancelPending();
        final String binderId = todo.getTitle();
        binderSync = new BinderManager();
        // The listener is registered before subscribeBinderById, so any load result from the
        // subscription has a receiver.
        binderSync.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean upToDate) {
                if (upToDate) {
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }

            }

            @Override
            public void onBinderLoadFailed(int state, String error) {
                binderSync.release();
                hideProgress();
                // Mark the Todo as dismissed
                markTodoDismissed(todo);
            }

            @Override
            public void onBinderUpToDate() {
                if (callback != null) {
                    callback.onCompleted(binderId);
                }
                hideProgress();
            }

            @Override
            public void onBinderAccessFailed(int state, String error) {
                binderSync.release();
                hideProgress();
                // Mark the Todo as dismissed
                markTodoDismissed(todo);
            }

            @Override
            public void onMembersAdded(List<Member> arrayList) {

            }

            @Override
            public void onMembersUpdated(List<Member> arrayList) {

            }

            @Override
            public void onMembersDeleted(List<Member> arrayList) {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onMemberTyping(Member member, long l) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }
        });
        // The sync state delivered on success is not acted on here; completion is signalled only
        // through the listener above.
        binderSync.subscribeBinderById(binderId, new Callbacks.Callback() {
            @Override
            public void onCompleted(Object result) {
                onSynced((ModelEnums.SyncState) result);
            }

            public void onSynced(final ModelEnums.SyncState state) {
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                // Mark the Todo as dismissed
                markTodoDismissed(todo);
            }
        });
    }

    private void findTodoFeed(TodoItem todo, String binderId, final Callbacks.Callback callback) {
        final FeedService binderFeedsInteractor = new FeedServiceImpl();
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binderId);
        binderFeedsInteractor.init(binderObject, null);

        binderFeedsInteractor.fetchFeeds(new Callbacks.Callback() {
            @Override
            public void onCompleted(Object resp) {
                findMatchingFeed((Collection<Feed>) resp);
            }

            public void findMatchingFeed(Collection<Feed> response) {
                Feed findFeed = null;
                for (Feed binderFeed : response) {
                    if (binderFeed.isTodoFeed() && binderFeed.getTodo() != null
                            && binderFeed.getTodo().getSequence() == todo.getSequence()) {
                        findFeed = binderFeed;
                        break;
                    }
                }
                if (findFeed != null) {
                    if (callback != null) {
                        callback.onCompleted(findFeed);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(0, "Can not find feed");
                    }
                }
                // Progress is hidden and the feed service cleaned up after the callback has run,
                // whether or not a match was found.
                hideProgress();
                binderFeedsInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                binderFeedsInteractor.cleanup();
                cancelPending();
            }
        });

    }

    private void markTodoDismissed(TodoItem todo) {
        if (view != null) {
            view.showDeletedAlert();
        }
        dismissedTodos.add(todo);
        cancelPending();
    }
}
