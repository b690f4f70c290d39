/*
 * Loads binders and creates binders through a BinderApi, and posts binder actions on the shared
 * EventBus. initialize registers on the bus and creates the repository, and release undoes both.
 * Attaching a view shows loading and starts a load. Results reach the view through showBinders or
 * showBinder, and failures through hideLoading or showError.
 */
package com.belrazo.binder.ui.select.binder;

import android.os.Bundle;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

import java.util.Collection;

public class SelectBinderPresenterImpl extends BasePresenter2<SelectBinderView, Void>
        implements SelectBinderPresenter {
    private static final String TAG = SelectBinderPresenterImpl.class.getSimpleName();

    /**
     * Set in initialize and cleared in release. loadBinders and createBinder dereference it, so
     * they work only between those two calls.
     */
    private BinderApi binderRepository;

    @Override
    public void initialize(Void data) {
        EventBus.getInstance().register(this);
        binderRepository = createRepository();
    }

    /**
     * Called only from initialize. A subclass in this package can return a different BinderApi.
     */
    BinderApi createRepository() {
        return new BinderApiImpl();
    }

    @Override
    public void release() {
        super.release();

        if (binderRepository != null) {
            binderRepository.reset();
            binderRepository = null;
        }

        EventBus.getInstance().unregister(this);
    }

    @Override
    public void attachView(SelectBinderView view) {
        // The view is stored before showLoading, because the callbacks below go through view.
        super.attachView(view);
        this.view.showLoading();
        loadBinders();
    }

    @Override
    public void loadBinders() {
        // A completed load hides loading and hands the collection to the view. The fragment then
        // fills its list from it.
        binderRepository.retrieveBinders(true, new Callbacks.Callback() {
            @Override
            public void onCompleted(final Object response) {
                handleBinders((Collection<Board>) response);
            }

            public void handleBinders(final Collection<Board> response) {
                view.hideLoading();
                view.showBinders(response);
            }

            // A failure only logs and hides loading. The list on screen stays as it was and no
            // error reaches the view.
            @Override
            public void onError(final int errorCode, String error) {
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, error);
                view.hideLoading();
            }

        });
    }

    @Override
    public void openBinderAction(Board binder, Bundle bundle) {
        // The bundle must be non-null. A missing action_id reads as 0, and the whole bundle
        // travels with the event as its bundle.
        int action_id = bundle.getInt("action_id");
        BusEvent event = new BusEvent(binder, action_id);
        event.setBundle(bundle);
        EventBus.getInstance().post(event);
    }

    @Override
    public void createBinder(String binderName) {
        // Each callback path calls hideProgress, so the progress indicator ends on both success
        // and failure.
        showProgress();
        binderRepository.createBinder(binderName, new Callbacks.Callback() {
            @Override
            public void onCompleted(final Object response) {
                onBinderCreated((Board) response);
            }

            public void onBinderCreated(final Board response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // The new binder goes to showBinder, which selects it and reloads the list.
                hideProgress();
                // Jump to newly created binder
                view.showBinder(response);
            }

            @Override
            public void onError(final int errorCode, String error) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, error);
                hideProgress();
                view.showError(errorCode, error);
            }
        });
    }

}
