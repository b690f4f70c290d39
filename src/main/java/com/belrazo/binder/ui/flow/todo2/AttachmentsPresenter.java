package com.belrazo.binder.ui.flow.todo2;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsPresenter extends BasePresenter2<AttachmentsView, TodoItem>
        implements BinderModel.TodoInteractorListener, DocumentService.DocumentEventListener {
    private static final String TAG = AttachmentsPresenter.class.getSimpleName();

    private BinderModel attachmentProvider;
    /**
     * Flow provider, set only when the item is a Flow.
     */
    private DocumentService flowProvider;

    /**
     * At most one of flow and binder is set. reloadAttachments chooses its path by checking
     * whether flow is null.
     */
    private Flow flow;
    private TodoItem2 binder;

    @Override
    public void initialize(TodoItem data) {
        if (data instanceof Flow) {
            flow = (Flow) data;
            initFlowProvider();
        } else if (data instanceof TodoItem2) {
            binder = (TodoItem2) data;
            initTodoProvider();
        }

        // Registration is what lets onSubscribeEvent receive bus events.
        EventBus.getInstance().register(this);
    }

    @Override
    public void attachView(AttachmentsView view) {
        super.attachView(view);
        // Loading starts only once a view exists, since the results go straight to
        // view.showAttachments.
        reloadAttachments();
    }

    private void reloadAttachments() {
        if(flow != null) {
            fetchFlowAttachments();
        } else {
            fetchTodoAttachments();
        }
    }

    private void fetchTodoAttachments() {
        if (attachmentProvider != null) {
            attachmentProvider.fetchAttachments(new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                    onTodoAttachmentsFetched((List<Reference>) response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchTodoAttachments: errorCode = {}, message = {}", errorCode, errorMessage);
                }

                public void onTodoAttachmentsFetched(List<Reference> attachments) {
                    Log.i(TAG, "fetchTodoAttachments: success, attachments = {}", attachments);
                    List<EntityBase> allAttachments = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (Reference reference : attachments) {
                            // Deleted references are dropped here. A null, empty or all-deleted
                            // result sends an empty list, which clears the screen instead of
                            // keeping old rows.
                            if (!reference.isDeleted()) {
                                allAttachments.add(reference);
                            }
                        }
                    }

                    // The view may be gone by the time this callback runs.
                    if (view != null) {
                        view.showAttachments(allAttachments);
                    }
                }
            });
        }
    }

    private void fetchFlowAttachments() {
        if (flowProvider != null) {
            flowProvider.subscribeReferences(new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                    // The unchecked cast assumes the flow provider answers with a list of
                    // ReferenceFileList.
                    onFlowAttachmentsFetched((List<ReferenceFileList>) response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, errorMessage);
                }

                public void onFlowAttachmentsFetched(List<ReferenceFileList> attachments) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<EntityBase> allAttachments = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (ReferenceFileList reference : attachments) {
                            if (!reference.isDeleted()) {
                                allAttachments.add(reference);
                            }
                        }
                    }

                    if (view != null) {
                        view.showAttachments(allAttachments);
                    }
                }

            });
        }
    }

    @Override
    public void onFlowUpdated() {
    }

    @Override
    public void onFlowDeleted() {
    }

    @Override
    public void onReferencesAdded(List<ReferenceFileList> attachments) {
        // Every flow reference change reloads the whole list instead of applying the delta, so the
        // argument is not read.
        reloadAttachments();
    }

    @Override
    public void onReferencesUpdated(List<ReferenceFileList> attachments) {
        reloadAttachments();
    }

    @Override
    public void onReferencesDeleted(List<ReferenceFileList> attachments) {
        reloadAttachments();
    }

    @Override
    public void onFlowTodoUpdated() {
    }

    @Override
    public void release() {
        super.release();
        // Both providers are nulled, so any fetch or delete after release does nothing.
        if (attachmentProvider != null) {
            attachmentProvider.release();
            attachmentProvider = null;
        }

        if (flowProvider != null) {
            flowProvider.clear();
            flowProvider = null;
        }

        EventBus.getInstance().unregister(this);
    }

    public void deleteAttachment(EntityBase entity) {
        Log.i(TAG, "deleteAttachment: entity={}", entity);

        if (flowProvider != null && entity instanceof ReferenceFileList) {
            flowProvider.deleteReference((ReferenceFileList) entity, new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                    onDeleteResponse((Void) response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, errorMessage);
                }

                public void onDeleteResponse(Void response) {

                }
            });

            // Returns so that only one provider is asked.
            return;
        }

        if (attachmentProvider != null && entity instanceof Reference) {
            attachmentProvider.deleteAttachment((Reference) entity, new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                    onDeleteResponse((Void) response);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, errorMessage);
                }

                public void onDeleteResponse(Void response) {

                }
            });
        }
    }

    @Override
    public void onFeedsAdded(List<Feed> feeds) {

    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {

    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {

    }

    @Override
    public void onAttachmentsAdded(List<Reference> attachments) {
        reloadAttachments();
    }

    @Override
    public void onAttachmentsUpdated(List<Reference> attachments) {
        reloadAttachments();
    }

    @Override
    public void onAttachmentsDeleted(List<Reference> attachments) {
        reloadAttachments();
    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onStarted() {
    }

    private void initTodoProvider() {
        if(attachmentProvider != null) {
            attachmentProvider.release();
        }
        attachmentProvider = createTodoProvider();
        attachmentProvider.init(binder, this);
    }

    BinderModel createTodoProvider() {
        return new BinderModelImpl();
    }

    private void initFlowProvider() {
        flowProvider = createFlowProvider();
        // This presenter is passed as the listener, so the onReferences callbacks arrive here. The
        // last three arguments are null.
        flowProvider.bind(flow, this, null, null, null);
    }

    /**
     * Package-visible factory for the flow provider.
     */
    DocumentService createFlowProvider() {
        return new FlowManager();
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            // Event id 197 causes a reload, and every other id is ignored.
            case 197:
                reloadAttachments();
                break;

            default:
                break;
        }
    }
}
