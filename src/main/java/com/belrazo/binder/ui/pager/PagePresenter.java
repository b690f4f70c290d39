package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.api.BinderInteractor;
import com.belrazo.binder.model.api.BinderInteractorImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.api.ContentService;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.api.TransactionSyncImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PagePresenter implements SignatureService.SignatureItemListener, DocumentService.DocumentEventListener, DocumentService.FolderListener, BinderService3.BinderChangeListener, ContentService.ContentListener, PagerPresenter {

    private final static String TAG = PagePresenter.class.getSimpleName();

    protected Board2 binder;
    protected Folder2 openedFolder;
    protected EntityBase page; // current detail page in the pager.
    /**
     * Null while detached; every forwarding method checks it, so events arriving after detachView
     * are dropped.
     */
    protected PagerView pagerView;
    /**
     * Created lazily by reload, shared by the transaction and page branches, and released in
     * cleanup.
     */
    protected BinderInteractor binderInteractor;
    private ContentService contentService;
    private DocumentService documentService;
    private TodoItem2 todo;
    private Transaction transaction;
    private Flow flow;

    protected BinderService3 binderService;
    /**
     * Holds a FileFolderManager bound to the binder; onBinderLoaded uses it to subscribe to
     * sub-folders.
     */
    private SignatureService folderManager;
    private BinderModel binderModel;
    /**
     * Cleared by disableReload and never set back, so once disabled this presenter neither starts
     * reloads nor applies their results.
     */
    private boolean reloadEnabled = true;

    @Override
    public void initialize(PagerParams value) {
        Log.w(TAG, "initialize value=" + value);

        this.binder = value.getBinder();
        this.openedFolder = value.getFolder();
        this.page = value.getPage();
        // A BinderFile passed as the page is replaced by its first Page for later jumpTo calls; a
        // file without a first page stays as given.
        useFirstPage();
        this.transaction = value.getTransaction();
        this.flow = value.getFlow();
        this.todo = value.getTodo();

        // The services are created here, not in attachView, so initialize must come first:
        // attachView calls subscribeBinderById on binderService.
        binderService = new BinderManager();
        binderService.setBinderChangeListener(this);
        folderManager = new FileFolderManager();
        folderManager.init(binder, null, null);
    }

    private void useFirstPage() {
        if (page instanceof BinderFile) {
            Page firstPage = ((BinderFile) page).getFirstPage();
            if (firstPage != null)
                page = firstPage;
        }
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        // Each service is released and nulled only if present, so a second cleanup finds nothing
        // left to release.
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }
        if (documentService != null) {
            documentService.clear();
            documentService = null;
        }
        if (contentService != null) {
            contentService.unsubscribe();
            contentService = null;
        }
        if (folderManager != null) {
            folderManager.clear();
            folderManager = null;
        }
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
        if (binderModel != null) {
            binderModel.release();
            binderModel = null;
        }
    }

    @Override
    public void attachView(PagerView view) {
        pagerView = view;
        // The loading indicator stays until the reload callback in onBinderLoaded hides it.
        pagerView.showLoading();

        // subscribe binder.
        if (!StringUtils.isEmpty(binder.getObjectId()))
            binderService.subscribeBinderById(binder.getObjectId(), null);
    }

    @Override
    public void detachView() {
        // Services stay subscribed; only forwarding to the view stops until another attachView.
        pagerView = null;
    }

    @Override
    public void reload(final AsyncCallback<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}, mFlow={}", reloadEnabled, flow);

        // After disableReload the callback is never invoked.
        if (!reloadEnabled)
            return;
        if (transaction != null) {
            // The content service is reused across reloads but initialised again each time with
            // the current transaction.
            if (contentService == null)
                contentService = new TransactionSyncImpl();
            contentService.init(transaction, this);
            contentService.retrieveAll(new AsyncCallback<List<Reference>>() {

                @Override
                public void onCompleted(List<Reference> response) {
                    List<EntityBase> fileOrPages = new ArrayList<EntityBase>();
                    if (response != null) {
                        for (Reference ref : response) {
                            // References whose original file was deleted contribute nothing; the
                            // rest are expanded by collectPages.
                            if (!ref.isOriginalFileDeleted())
                                fileOrPages.addAll(collectPages(ref));
                        }
                    }
                    // The callback gets the list before the folder load below starts.
                    if (callback != null)
                        callback.onCompleted(fileOrPages);

                    // The first entity's parent folder is loaded with a null callback, so its
                    // result is not handed to the view as a new list.
                    if (!fileOrPages.isEmpty()) {
                        EntityBase entity = fileOrPages.get(0);
                        Folder2 parent = null;
                        if (entity instanceof BinderFile) {
                            parent = ((BinderFile) entity).getParent();
                        } else if (entity instanceof Page) {
                            parent = ((Page) entity).getFile().getParent();
                        }
                        if (parent != null) {
                            if (binderInteractor == null) {
                                binderInteractor = new BinderInteractorImpl();
                                binderInteractor.init(binder, PagePresenter.this);
                            }
                            binderInteractor.loadFolder(parent, null);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null)
                        callback.onError(errCode, errMsg);
                }
            });
        } else if (flow != null) {
            Log.i(TAG, "reload: show flow attachments");
            if (documentService == null)
                documentService = new FlowManager();
            documentService.bind(flow, this, this, null, null);
            // Attachments are read only after the flow subscription succeeds; a failed
            // subscription goes straight to the callback's onError.
            documentService.subscribeFlow(new AsyncCallback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    loadFlowAttachments(callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null)
                        callback.onError(errCode, errMsg);
                }
            });
        } else if (todo != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (binderModel == null)
                binderModel = new BinderModelImpl();
            binderModel.init(todo, new BinderModel.TodoInteractorListener() {
                @Override
                public void onFeedsAdded(List<Feed> feeds) {

                }

                @Override
                public void onFeedsUpdated(List<Feed> feeds) {

                }

                @Override
                public void onFeedsDeleted(List<Feed> feeds) {
                    PagePresenter.this.onActivitiesDeleted(feeds);
                }

                @Override
                public void onAttachmentsAdded(List<Reference> attachments) {

                }

                @Override
                public void onAttachmentsUpdated(List<Reference> attachments) {

                }

                @Override
                public void onAttachmentsDeleted(List<Reference> attachments) {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onStopped() {

                }

                @Override
                public void onRefreshed() {

                }
            });
            // The subscription is requested before the attachments are read. They are reduced to pages
            // just as in the transaction branch.
            binderModel.subscribe(null);

            binderModel.fetchAttachments(new AsyncCallback<List<Reference>>() {

                @Override
                public void onCompleted(List<Reference> response) {
                    List<EntityBase> fileOrPages = new ArrayList<EntityBase>();
                    if (response != null) {
                        for (Reference ref : response) {
                            if (!ref.isOriginalFileDeleted())
                                fileOrPages.addAll(collectPages(ref));
                        }
                    }
                    // Unlike the transaction branch, no folder is loaded after the callback.
                    if (callback != null)
                        callback.onCompleted(fileOrPages);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null)
                        callback.onError(errCode, errMsg);
                }
            });
        } else if (page != null) {
            Log.i(TAG, "reload: show normal pages");
            // The caller's callback is handed to the interactor, which decides what list reaches
            // it.
            if (binderInteractor == null) {
                binderInteractor = new BinderInteractorImpl();
                binderInteractor.init(binder, PagePresenter.this);
            }
            binderInteractor.loadFolder(openedFolder, callback);
        } else {
            // With no source set the callback is never invoked, so hideLoading in onBinderLoaded
            // is not reached either.
            Log.w(TAG, "reload: no opened page!");
        }
    }

    private void loadFlowAttachments(final AsyncCallback<List<EntityBase>> callback) {
        // Does nothing when the document service is gone, for example after cleanup; the callback
        // then never runs.
        if (documentService != null) {
            documentService.subscribeActivities(new AsyncCallback<List<Feed>>() {

                @Override
                public void onCompleted(List<Feed> response) {
                    List<EntityBase> fileOrPages = new ArrayList<>();
                    if (response != null) {
                        for (Feed feed : response) {
                            int type = feed.getType();
                            if (type == 606) {
                                if (!feed.isTodoAttachmentDeleted()) {
                                    Reference ref = feed.getTodoReference();
                                    fileOrPages.addAll(collectPages(ref));
                                }
                            } else if ((type >= 640 && type <= 647) ||
                                    (type >= 720 && type <= 726)) {
                                if (!feed.isFlowAttachmentDeleted()) {
                                    ReferenceFileList ref = feed.getFlowReference();
                                    fileOrPages.addAll(collectPages(ref));
                                }
                            }
                        }
                    }

                    if (callback != null)
                        callback.onCompleted(fileOrPages);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null)
                        callback.onError(errCode, errMsg);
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
        // Each matching feed whose attachment is still present triggers its own addItems call with
        // a null list, so two such feeds cause two calls and the view receives only the signal,
        // not the items.
        if (addedArray != null && !addedArray.isEmpty()) {
            for (Feed feed : addedArray) {
                int type = feed.getType();
                if (type == 606) {
                    if (pagerView != null && !feed.isTodoAttachmentDeleted())
                        pagerView.addItems(null);
                } else if ((type >= 640 && type <= 647) ||
                        (type >= 720 && type <= 726)) {
                    if (pagerView != null && !feed.isFlowAttachmentDeleted())
                        pagerView.addItems(null);
                }
            }
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> updatedArray) {

    }

    @Override
    public void onActivitiesDeleted(List<Feed> deletedArray) {
        if (deletedArray != null && !deletedArray.isEmpty()) {
            for (Feed feed : deletedArray) {
                int type = feed.getType();
                if (type == 606) {
                    // A feed counts as removed if it marks its attachment deleted itself or its
                    // reference reports the original file deleted, as checked by
                    // isAttachmentDeleted.
                    if (pagerView != null && (feed.isTodoAttachmentDeleted() || isAttachmentDeleted(feed)))
                        pagerView.removeItems(null);
                } else if ((type >= 640 && type <= 647) ||
                        (type >= 720 && type <= 726)) {
                    if (pagerView != null && (feed.isFlowAttachmentDeleted() || isAttachmentDeleted(feed)))
                        pagerView.removeItems(null);
                }
            }
        }
    }

    @Override
    public void disableReload() {
        reloadEnabled = false;
    }

    @Override
    public void onBinderLoaded(boolean upToDate) {
        // Ignored after disableReload.
        if (reloadEnabled) {
            // The sub-folder subscription result is only logged; the pager list comes from reload
            // below.
            folderManager.subscribeSubFolders(null, new AsyncCallback<List<Folder2>>() {
                @Override
                public void onCompleted(List<Folder2> folders) {
                    Log.e(TAG, "subscribeSubFolders: completed!");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errCode, errMsg);
                }
            });

            reload(new AsyncCallback<List<EntityBase>>() {
                @Override
                public void onCompleted(List<EntityBase> response) {
                    // Checked again because disableReload may run while the reload is in flight; a
                    // late result is then dropped.
                    if (reloadEnabled) {
                        Log.i(TAG, "reload - onCompleted called with: response = {}", response);

                        if (pagerView != null) {
                            pagerView.hideLoading();
                            pagerView.setListItems(response);

                            // Repeated so a page that is still a BinderFile maps to its first page
                            // if one is available by now.
                            useFirstPage();
                            // jumpTo follows setListItems so the target is already in the view's
                            // list.
                            if (page != null)
                                pagerView.jumpTo(page);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errCode, errMessage);
                    if (pagerView != null)
                        pagerView.hideLoading();
                }
            });
        }
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {

    }

    @Override
    public void onCleared() {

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
    public void onMemberTyping(Member member, long timestamp) {

    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

    }

    @Override
    public void onBinderAccessFailed(int errCode, String errMsg) {

    }

    /**
     * File and page events pass their lists straight to the view; folder and binder changes ask
     * for a full refreshPages instead.
     */
    @Override
    public void onFilesAdded(List<BinderFile> files) {
        if (pagerView != null)
            pagerView.addItems(files);
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        if (pagerView != null)
            pagerView.updateItems(files);
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        if (pagerView != null)
            pagerView.removeItems(files);
    }

    @Override
    public void onFolderChanged(Folder2 currentFolder) {
        if (pagerView != null) {
            pagerView.refreshPages();
        }
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        if (pagerView != null) {
            pagerView.addItems(pages);
        }
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        if (pagerView != null) {
            pagerView.updateItems(pages);
        }
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        if (pagerView != null) {
            pagerView.removeItems(pages);
        }
    }

    @Override
    public void onBinderUpdated() {
        if (pagerView != null) {
            pagerView.refreshPages();
        }
    }

    /**
     * Only the first referenced item counts. A BinderFile becomes its pages, for example three
     * entries for a three-page file, or the file itself when it has none; a Page is added as is;
     * any other type, a deleted reference or an empty list gives an empty result.
     */
    private List<EntityBase> collectPages(Reference ref) {
        List<EntityBase> fileOrPages = new ArrayList<>();
        if (ref != null && !ref.isDeleted()) {
            List<EntityBase> attachments = ref.getReferencedItems();
            if (attachments != null && !attachments.isEmpty()) {
                EntityBase firstRef = attachments.get(0);
                if (firstRef instanceof BinderFile) {
                    List<Page> pages = ((BinderFile) firstRef).getPages();
                    if (pages != null && (!pages.isEmpty())) {
                        fileOrPages.addAll(pages);
                    } else {
                        fileOrPages.add(firstRef);
                    }
                } else if (firstRef instanceof Page) {
                    fileOrPages.add(firstRef);
                }
            }
        }

        return fileOrPages;
    }

    /**
     * Same reduction as the Reference overload, reading getReferenceFiles instead.
     */
    private List<EntityBase> collectPages(ReferenceFileList ref) {
        List<EntityBase> fileOrPages = new ArrayList<>();
        if (ref != null && !ref.isDeleted()) {
            List<EntityBase> attachments = ref.getReferenceFiles();
            if (attachments != null && !attachments.isEmpty()) {
                EntityBase firstRef = attachments.get(0);
                if (firstRef instanceof BinderFile) {
                    List<Page> pages = ((BinderFile) firstRef).getPages();
                    if (pages != null && (!pages.isEmpty())) {
                        fileOrPages.addAll(pages);
                    } else {
                        fileOrPages.add(firstRef);
                    }
                } else if (firstRef instanceof Page) {
                    fileOrPages.add(firstRef);
                }
            }
        }

        return fileOrPages;
    }

    private boolean isAttachmentDeleted(Feed feed) {
        boolean deleted = false;
        Reference todoRef = feed.getTodoReference();
        if (todoRef != null) {
            deleted = todoRef.isOriginalFileDeleted();
        } else {
            ReferenceFileList flowRef = feed.getFlowReference();
            if (flowRef != null) {
                deleted = flowRef.isOriginalFileDeleted();
            }
        }
        return deleted;
    }

    @Override
    public void onItemsAdded(List<Transaction.Step> addedArray) {

    }

    @Override
    public void onItemsUpdated(List<Transaction.Step> updatedArray) {

    }

    @Override
    public void onItemsDeleted(List<Transaction.Step> deletedArray) {

    }

    /**
     * Attachment events pass no items to the view: additions and updates both signal with
     * addItems(null), deletions with removeItems(null).
     */
    @Override
    public void onAttachmentsAdded(List<Reference> attachments) {
        if (pagerView != null)
            pagerView.addItems(null);
    }

    @Override
    public void onAttachmentsUpdated(List<Reference> attachments) {
        if (pagerView != null)
            pagerView.addItems(null);
    }

    @Override
    public void onAttachmentsDeleted(List<Reference> attachments) {
        if (pagerView != null)
            pagerView.removeItems(null);
    }
}
