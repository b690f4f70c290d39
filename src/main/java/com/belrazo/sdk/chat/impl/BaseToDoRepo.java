package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

public class BaseToDoRepo {

    private static final String TAG = MyTodoRepoImpl.class.getSimpleName();
    private BinderService3 binderInteractor;
    /**
     * One instance serves every Flow update, so each Flow path calls bind on it right before
     * acting, and the bind must stay ahead of the update call that follows.
     */
    protected DocumentService binderFlowInteractor;

    public BaseToDoRepo() {
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        binderFlowInteractor = InteractorFactory.getInstance().makeBinderFlowInteractor();
    }

    /**
     * Package-private accessor; it returns null once cleanup has run.
     */
    BinderService3 getBinderInteractor() {
        return binderInteractor;
    }

    /**
     * Flag or unflag the todo
     *
     * @param todo        the todo
     * @param isFlag      if true, flag the todo; otherwise, unflag it
     * @param apiCallback the api call
     */
    public void flagTodo(final Todo todo, final boolean isFlag, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "flagTodo() called with: isFlagged = {}, apiCallback = {}", isFlag, apiCallback);
        final BinderModel interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        final TodoItem binderTodo = ((TodoImpl) todo).getAbsTodo();
        // The change is sent only from the load's success callback, so a failed load ends the call
        // through apiCallback.onError and no update is attempted.
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback() {
            @Override
            public void onCompleted(Object result) {
                // The raw ApiCallback delivers an Object, which is cast to Board2 on the
                // assumption that loadBinder yields one.
                onBinderLoaded((Board2) result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "flagTodo: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                // The raw code is mapped to an SDK code and the message is rebuilt from that SDK
                // code, so the original errorMsg reaches only the log.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

            public void onBinderLoaded(Board2 result) {
                Callbacks.Callback<Void> callback = new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result1) {
                        Log.i(TAG, "flagTodo: success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "flagTodo: marFlagged onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                };
                if (binderTodo instanceof TodoItem2) {
                    interactor.init((TodoItem2) binderTodo, null);
                    interactor.setFlagged(isFlag, callback);
                } else {
                    final Flow binderFlow = (Flow) binderTodo;
                    // Binds the shared flow interactor to this flow with only the flow argument
                    // given, so that updateFlow acts on it.
                    binderFlowInteractor.bind(binderFlow, null, null, null, null);
                    // The flow's current name and note are passed back unchanged alongside the new
                    // flag value.
                    binderFlowInteractor.updateFlow(binderFlow.getName(), null, binderFlow.getNote(), isFlag, callback);
                }
            }
        });
    }

    /**
     * Complete(finish)/Delete finished marker
     *
     * @param todo        the todo
     * @param isCompleted if true, complete(finish) the todo; otherwise, delete finished marker
     * @param apiCallback the api call
     */
    public void completeTodo(final Todo todo, final boolean isCompleted, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "completeTodo() called with: isCompleted = {}, apiCallback = {}", isCompleted, apiCallback);
        final BinderModel interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        final TodoItem binderTodo = ((TodoImpl) todo).getAbsTodo();
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback() {
            @Override
            public void onCompleted(Object result) {
                onBinderLoaded((Board2) result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "completeTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

            public void onBinderLoaded(Board2 result) {
                Callbacks.Callback<Void> callback = new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result1) {
                        Log.i(TAG, "completeTodo success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "completeTodo: onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                };
                if (binderTodo instanceof TodoItem2) {
                    interactor.init((TodoItem2) binderTodo, null);
                    interactor.setCompleted(isCompleted, callback);
                } else {
                    final Flow binderFlow = (Flow) binderTodo;
                    binderFlowInteractor.bind(binderFlow, null, null, null, null);
                    // The flow interactor has a direct setCompleted, so unlike flagTodo no name or
                    // note is passed.
                    binderFlowInteractor.setCompleted(isCompleted, callback);
                }
            }
        });
    }

    /**
     * delete the todo
     *
     * @param todo        the todo
     * @param apiCallback the api call
     */
    public void deleteTodo(final Todo todo, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteTodo() called with apiCallback = {}", apiCallback);
        final BinderModel interactor = InteractorFactory.getInstance().makeTodoProfileInteractor();
        final TodoItem binderTodo = ((TodoImpl) todo).getAbsTodo();
        UserBinderUtils.loadBinder(binderInteractor, todo.getChat().getId(), new ApiCallback() {
            @Override
            public void onCompleted(Object result) {
                onBinderLoaded((Board2) result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteTodo: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

            public void onBinderLoaded(Board2 result) {
                Callbacks.Callback<Void> callback = new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result1) {
                        Log.i(TAG, "deleteTodo success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteTodo: onError() called with: errorCode = {}, message = {}", errorCode, message);
                        int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                    }
                };
                if (binderTodo instanceof TodoItem2) {
                    interactor.init((TodoItem2) binderTodo, null);
                    interactor.deleteTodo(callback);
                } else if (binderInteractor != null) {
                    binderInteractor.deleteTodo((Flow) binderTodo, callback);
                }
            }
        });
    }

    /**
     * Releases the binder interactor and clears the flow interactor, then nulls both; the null
     * checks make a second call do nothing.
     */
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }
        if (binderFlowInteractor != null) {
            binderFlowInteractor.clear();
            binderFlowInteractor = null;
        }
    }
}
