/*
 * Backs the binder info editor by wrapping a BinderService3 interactor built as a BinderManager.
 * initialize stores the Board, creates the interactor, registers a change listener that re-renders
 * the view on load and update, and registers with the EventBus; attachView then subscribes to the
 * binder, and detachView releases the interactor and unregisters. Calls must come in that order
 * with non-null data, since attachView and setDescription throw when no interactor exists. A
 * successful rename or cover upload posts a BusEvent carrying the binder and the new value.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

import java.util.List;

public class BinderInfoEditPresenterImpl extends BasePresenter2<BinderInfoEditView, Board>
        implements BinderInfoEditPresenter {
    private static final String logTag = BinderInfoEditPresenterImpl.class.getSimpleName();
     /**
      * Each call builds a new BinderManager; initialize calls it once per non-null Board.
      */
     BinderService3 createInteractor() {
        return new BinderManager();
    }
    private BinderService3 interactor;
    /**
     * Starts as an empty Board and is replaced only by non-null data in initialize; the listener
     * renders this instance, not a copy from the interactor.
     */
    private Board binder = new Board();

    @Override
    public void initialize(Board data) {
        // Returning early leaves interactor null and skips the EventBus registration, so a later
        // attachView or setDescription throws IllegalStateException.
        if(data == null) {
            Log.w(logTag, "initialize(), no data");
            return;
        }
        this.binder = data;
        interactor = createInteractor();
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderLoaded(boolean self) {
                if(view != null) {
                    view.showBinder(binder);
                }
            }
            @Override
            public void onBinderUpToDate() {}
            @Override
            public void onMembersAdded(List<Member> members) {}
            @Override
            public void onMembersDeleted(List<Member> members) {}
            @Override
            public void onMembersUpdated(List<Member> members) {}
            @Override
            public void onBinderThumbnailUpdated() {}
            @Override
            public void onBinderUpdated() {
                if(view != null) {
                    view.showBinder(binder);
                }
            }

            @Override
            public void onBinderDeleted() {}

            @Override
            public void onMemberTyping(Member member, long features) {}

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {}

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {}

            @Override
            public void onBinderAccessFailed(int errorCode, String errorMessage) {}
        });

        // Matched by the unregister call in detachView.
        EventBus.getInstance().register(this);
    }

    @Override
    public void attachView(BinderInfoEditView view) {
        // The view is stored before the checks, so a failed check still leaves it assigned.
        this.view = view;

        if(interactor == null)
            throw new IllegalStateException("mInteractor must not be null");
        if(this.view == null)
            throw new IllegalStateException("mView must not be null");

        // Subscribing starts the load that triggers onBinderLoaded; no completion callback is
        // passed.
        interactor.subscribeBinder(binder, null);

    }

    @Override
    public void detachView() {
        view = null;

        // Releasing and clearing the interactor means getDescription returns null afterwards and
        // setDescription throws until initialize runs again.
        if(interactor != null) {
            interactor.release();
            interactor = null;
        }
        EventBus.getInstance().unregister(this);
    }


    @Override
    public void setDescription(String description) {
        if(interactor == null)
            throw new IllegalStateException("mInteractor must not be null");
        // No callback is passed, so success and failure go unreported here.
        interactor.updateDescription(description, null);
    }

    @Override
    public void setName(final String newName) {
        // Unlike setDescription, there is no interactor check here. On success a BusEvent with
        // code 136 is posted with the new name as extra; errors are ignored.
        interactor.renameBinder(newName, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void out) {
                BusEvent busEvent = new BusEvent(binder, 136);
                busEvent.setExtra(newName);
                EventBus.getInstance().post(busEvent);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {}
        });
    }

    @Override
    public void setCover(final String coverPath, String coverName) {
        // An empty or null path skips the upload without any error. On success a BusEvent with
        // code 165 carries the local path; on failure the error goes to the view, whose showError
        // only reacts to code 2050.
        if(!TextUtils.isEmpty(coverPath))
            interactor.uploadBoardCover(coverPath, coverName, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void out) {
                    BusEvent busEvent = new BusEvent(binder, 165);
                    busEvent.setExtra(coverPath);
                    EventBus.getInstance().post(busEvent);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(view != null)
                        view.showError(errorCode, errorMessage);
                }
            });
    }

    @Override
    public String getDescription() {
        // Reads from the interactor's binder rather than the stored field, and returns null while
        // no interactor exists.
        return interactor != null ? interactor.getBinder().getDescription() : null;
    }
}
