/*
 * Presenter that follows the activity feed of one page's flow and reports added or deleted feed
 * items to an attached PageContentView. bindPage must come first: it wraps the page's object id in
 * a Board2 and creates the BinderManager model that attachView needs to fetch the flow. When the
 * fetch returns a flow, a FlowManager is bound to it with this presenter as listener and
 * subscribed to activities. start() releases both the model and the flow manager, and PageFragment
 * calls it from onDestroy as teardown.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.ReferenceFileList;

import java.util.List;

public class PagePresenterImpl implements DocumentService.DocumentEventListener, DocumentService.FolderListener,
        PageContracts.PagePresenter {

    private BinderService3 model;
    private DocumentService flowController;
    private PageContracts.PageContentView view;
    private EntityBase page;
    /**
     * Carries only the page's object id, which is what the BinderManager model is built around.
     */
    private Board2 pageItem;

    @Override
    public void bindPage(EntityBase page) {
        this.page = page;
        pageItem = new Board2();
        pageItem.setObjectId(page.getObjectId());
        model = new BinderManager(pageItem);
    }

    @Override
    public void start() {
        if (model != null) {
            model.release();
            model = null;
        }
        if (flowController != null) {
            flowController.clear();
            flowController = null;
        }
    }

    @Override
    public void attachView(PageContracts.PageContentView view) {
        this.view = view;

        // Without an earlier bindPage, or after start() has released the model, the view is stored
        // but no fetch happens.
        if (model != null) {
            model.fetchFlow(page, new Callbacks.Callback<Flow>() {
                @Override
                public void onCompleted(Flow response) {
                    handleFlow(response);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                public void handleFlow(Flow response) {
                    if (response != null) {
                        loadFlow(response);
                    }
                }
            });
        }
    }

    private void loadFlow(Flow flow) {
        // A later successful fetch clears and replaces the earlier manager before creating a new
        // one.
        if (flowController != null) {
            flowController.clear();
            flowController = null;
        }
        flowController = new FlowManager();
        // This presenter is passed in both listener slots, so flow events and activity changes
        // come back to its methods.
        flowController.bind(flow, this, this, null, null);
        flowController.subscribeActivities(new Callbacks.Callback<List<Feed>>() {
            @Override
            public void onCompleted(List<Feed> response) {
                handleItems(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }

            public void handleItems(List<Feed> response) {

            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onFlowUpdated() {

    }

    @Override
    public void onFlowDeleted() {

    }

    @Override
    public void onReferencesAdded(List<ReferenceFileList> attachments) {

    }

    @Override
    public void onReferencesUpdated(List<ReferenceFileList> attachments) {

    }

    @Override
    public void onReferencesDeleted(List<ReferenceFileList> attachments) {

    }

    @Override
    public void onFlowTodoUpdated() {

    }

    @Override
    public void onActivitiesAdded(List<Feed> addedArray) {
        // Forwards only while a view is attached; changes that arrive after detachView are
        // dropped, and deletions are handled the same way.
        if (view != null) {
            view.onItemsAdded(addedArray);
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> updatedArray) {

    }

    @Override
    public void onActivitiesDeleted(List<Feed> deletedArray) {
        if (view != null) {
            view.onItemsDeleted(deletedArray);
        }
    }
}
