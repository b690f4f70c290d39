/*
 * Presenter for a to-do's detail screen that deletes the to-do or copies or moves it to another
 * binder. Copying and moving take two steps: copyOrMoveTo records the choice in isMove and asks
 * the view to open a binder picker, and the picked binder later arrives on processEvent as a bus
 * event with id 192. The copy always runs first; for a move the source to-do is then deleted, so
 * if that delete fails the copy remains. Each server call is wrapped in a loading indicator, and
 * errors go to showError with their message.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

/**
 * The presenter for Flow detail view.
 */
public class TodoCopyMovePresenter extends FlowPresenter2<TodoCopyMoveView, Flow> {

    private static final String TAG = TodoCopyMovePresenter.class.getSimpleName();

    /**
     * Set by copyOrMoveTo and read when the copy completes; it keeps its value between picks and
     * is false, meaning copy, if an event arrives before any call.
     */
    private boolean isMove;

    /**
     * Loading is shown only when the interactor exists, so it is always hidden again by one of the
     * callbacks; a failure is only logged.
     */
    public void deleteTodo2() {
        if (accessInteractor != null) {
            showLoading();
            accessInteractor.deleteTodo(flowInfo, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, errorMsg);
                    hideLoading();
                }
            });
        }
    }


    /**
     * open the binder picker for selecting the target binder to copy/move this todo into.
     * @param isMove -- true if the operation is move, else just for copy
     */
    public void copyOrMoveTo(final boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        // Stored before the picker opens because the later bus event carries only the target
        // binder.
        this.isMove = isMove;
        if (mView != null) {
            mView.openBinderPicker(isMove);
        }
    }

    /**
     * process the event from UI
     * @param event the bus event carrying the action and its data
     */
    @Subscribe
    public void processEvent(BusEvent event) {
        // Events with any other id are ignored.
        switch (event.getId()) {
            case 192: {
                showLoading();
                // The event data is cast to Board, so an event with id 192 carrying other data
                // throws a ClassCastException.
                Board targetBinder = (Board) event.getData();
                Log.i(TAG, "ACTION_BINDER_PURE_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (accessInteractor != null) {
                    accessInteractor.copyTodo(flowInfo, targetBinder, new Callbacks.AsyncCallback<Void>() {

                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "copyTodo: success");

                            // isMove is read when the copy completes, not when the event arrives.
                            if (isMove) {
                                // Deletes the source to-do, the same flowInfo that was copied.
                                accessInteractor.deleteTodo(flowInfo, new Callbacks.AsyncCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void response) {
                                        Log.i(TAG, "deletePureTodo onCompleted called with: response = {}", response);
                                        hideLoading();
                                        if (mView != null) {
                                            mView.showMoveSuccess();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, errorMsg);
                                        hideLoading();
                                        showError(errorMsg);
                                    }
                                });
                            } else {
                                // A plain copy ends here and is reported as a forward.
                                hideLoading();
                                if (mView != null) {
                                    mView.showForwardSuccess();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMsg);
                            hideLoading();
                            // Only the error message reaches showError, not the code.
                            showError(errorMsg);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

}
