/*
 * Loads and tracks the read statuses for one binder's feed. initialize stores the Board2, and
 * attachView builds a BinderManager for it, registers itself as the change listener and subscribes
 * by the binder's object id. loadReceipts then fetches the feed's statuses and hands them to the
 * view. Of the listener callbacks, only onMemberEnterBinder acts, forwarding a single BinderRef to
 * the view.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

/**
 * Implementation for the read receipts screen
 */
public class ReadReceiptsPresenterImpl implements BinderService3.BinderChangeListener, ReadReceiptsPresenter {

    private Board2 binder;

    /**
     * Null until attachView and again after release; loadReceipts fetches nothing without it.
     */
    private BinderService3 model;
    private ReadReceiptsView view;

    @Override
    public void initialize(Board2 data) {
        binder = data;
    }

    @Override
    public void loadReceipts(Feed feed) {
        if (view != null) {
            view.showLoading();
        }
        if (model != null) {
            model.fetchFeedStatus(feed, new Callbacks.Callback<List<BinderService3.BinderRef>>() {
                @Override
                public void onCompleted(List<BinderService3.BinderRef> response) {
                    if (response != null && view != null) {
                        view.hideLoading();
                        view.showReadStatuses(response);

                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // On error the loading indicator is hidden and no list is shown.
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onBinderLoaded(boolean updated) {

    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {

    }

    @Override
    public void release() {
        // Releasing the manager and setting it to null makes later loadReceipts calls skip the
        // fetch.
        if (model != null) {
            model.release();
            model = null;
        }
    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderAccessFailed(int errorCode, String message) {

    }

    @Override
    public void onMembersAdded(List<Member> members) {

    }

    @Override
    public void onMembersUpdated(List<Member> members) {

    }

    @Override
    public void onMembersDeleted(List<Member> members) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onMemberTyping(Member member, long l) {

    }

    @Override
    public void attachView(ReadReceiptsView view) {
        this.view = view;
        // A new BinderManager is made on every attach from the binder set in initialize.
        // initialize must come first, otherwise binder.getObjectId() is called on a null binder.
        model = new BinderManager(binder);
        model.setBinderChangeListener(this);
        model.subscribeBinderById(binder.getObjectId(), null);
    }

    @Override
    public void detachView() {

    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef ref) {
        if (view != null) {
            view.addReadStatus(ref);
        }
    }
}
