package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.TodoService2;
import com.belrazo.binder.model.api.TodoServiceImpl2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

import java.util.List;

public class TodoCreationPresenterImpl extends BasePresenter2<TodoCreationView, Board> implements TodoCreationPresenter {
    private static final String TAG = TodoCreationPresenterImpl.class.getSimpleName();

    private TodoService2 todoService;
    private Board binder;
    private BinderService3 membersSync;

    /**
     * Package-private factories called from initialize. A subclass in this package can override
     * them to supply other implementations.
     */
    BinderService3 createMembersSync() {
        return new BinderManager();
    }

    TodoService2 createTodoService() {
        return new TodoServiceImpl2();
    }

    @Override
    public void initialize(Board data) {
        this.binder = data;
        todoService = createTodoService();
        // The board must be non-null, since getBinder() is called on it immediately. A null
        // listener is passed.
        todoService.setListener(binder.getBinder(), null);
        membersSync = createMembersSync();
    }

    @Override
    public void attachView(TodoCreationView view) {
        super.attachView(view);

        // The listener is registered before subscribeBinder below, so the load callback that
        // starts the member and bot fetches has a receiver.
        membersSync.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> members) {

            }

            @Override
            public void onMembersUpdated(List<Member> members) {
                // The view can be null here, so each callback checks it before calling into it.
                if (TodoCreationPresenterImpl.this.view != null) {
                    TodoCreationPresenterImpl.this.view.refresh();
                }
            }

            @Override
            public void onMembersDeleted(List<Member> members) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderLoaded(boolean status) {
                // release sets membersSync to null, so a load event that arrives afterwards skips
                // both fetches.
                if (membersSync != null) {
                    // Each member-list result replaces the view's mention candidates. Errors leave
                    // the candidates as they were.
                    membersSync.subscribeMembers(new Callbacks.Callback<List<Member>>() {
                        @Override
                        public void onCompleted(List<Member> response) {
                            if (TodoCreationPresenterImpl.this.view != null) {
                                TodoCreationPresenterImpl.this.view.updateMembers(response);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });

                    membersSync.fetchBots(new Callbacks.Callback<List<Bot>>() {
                        @Override
                        public void onCompleted(List<Bot> response) {
                            if (TodoCreationPresenterImpl.this.view != null) {
                                TodoCreationPresenterImpl.this.view.updateBots(response);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
                // Runs whatever the load status is, because canWrite reads membersSync at this
                // point.
                if (TodoCreationPresenterImpl.this.view != null) {
                    TodoCreationPresenterImpl.this.view.updateInputVisibility();
                }
            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderAccessFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onMemberTyping(Member member, long accessed) {

            }
        });

        // Subscribes with a null second argument. Loading, and with it every view update above,
        // follows from this call.
        membersSync.subscribeBinder(binder, null);
    }

    @Override
    public void release() {
        super.release();
        // Each service is set to null after it is released, so a second release call does nothing
        // more.
        if (null != todoService) {
            todoService.detach();
            todoService = null;
        }
        if (null != membersSync) {
            membersSync.release();
            membersSync = null;
        }
    }

    @Override
    public void addTodo(String name, List<String> mentionedUserIds) {
        Log.i(TAG, "addTodo called with: name = {}", name);
        todoService.createTodo(name, null, mentionedUserIds, new Callbacks.Callback<TodoItem2>() {
            @Override
            public void onCompleted(TodoItem2 response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                // showError comes from BasePresenter2 and is the only feedback when creation
                // fails.
                showError(errorMessage);
            }
        });
    }

    @Override
    public boolean canWrite() {
        // False before initialize, after release, and when the user may not write to the binder.
        return membersSync != null ? membersSync.canWrite() : false;
    }
}
