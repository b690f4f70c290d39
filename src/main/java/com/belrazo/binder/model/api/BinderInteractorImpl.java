/*
 * Serves a binder's page viewer. init binds the folder and to-do helpers to one binder and
 * forwards their file, page and folder-change events to the given listener. loadFolder flattens a
 * folder's files into pages. subscribePages keeps one live subscription to a signature file's page
 * list; its request id and the id-to-Page map are shared state that cancelPagesRequest resets
 * before each new subscription and on release. setLocalMode copies the mode into this class and
 * both helpers, so it must come before any request that should be local.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Folders go through a FileFolderManager and to-dos through a FeedServiceImpl, both bound to the
 * binder; the pages of a signature file are a subscribed "pages" list of the file.
 */
public class BinderInteractorImpl implements BinderInteractor {
    private static final String TAG = BinderInteractorImpl.class.getSimpleName();

    /**
     * The shared client delivers each response to the listener registered under that response's
     * request id.
     */
    private final IsdkClient client = ClientProvider.getInstance();
    private final FileFolderManager fileFolderManager = new FileFolderManager();
    private final FeedServiceImpl feedService = new FeedServiceImpl();
    /**
     * Holds the Page objects of the subscribed signature file, keyed by item id, so the first list
     * and later updates hand out the same instances; LinkedHashMap keeps first-seen order.
     */
    private final Map<String, Page> signaturePagesById = new LinkedHashMap<>();
    private SignatureService.SignatureItemListener listener;
    /**
     * Id of the live pages subscription, or null when there is none; set on both the listener
     * registration and the request so the two are tied together.
     */
    private String pagesRequestId;
    /**
     * Read each time subscribePages builds a request; setLocalMode also pushes it into the two
     * helpers.
     */
    private boolean localMode;

    @Override
    public void init(Board2 binder, final SignatureService.SignatureItemListener listener) {
        this.listener = listener;
        feedService.init(binder, null);
        // Folder batches have no place in a page viewer; the item events are passed on.
        fileFolderManager.init(binder, listener == null ? null : new SignatureService.SignatureEventListener() {
            @Override
            public void onFoldersAdded(List<Folder2> folders) {
            }

            @Override
            public void onFoldersUpdated(List<Folder2> folders) {
            }

            @Override
            public void onFoldersDeleted(List<Folder2> folders) {
            }

            @Override
            public void onCleared() {
                listener.onCleared();
            }

            @Override
            public void onFolderChanged(Folder2 folder) {
                listener.onFolderChanged(folder);
            }

            @Override
            public void onFilesAdded(List<BinderFile> files) {
                listener.onFilesAdded(files);
            }

            @Override
            public void onFilesUpdated(List<BinderFile> files) {
                listener.onFilesUpdated(files);
            }

            @Override
            public void onFilesDeleted(List<BinderFile> files) {
                listener.onFilesDeleted(files);
            }

            @Override
            public void onPagesAdded(List<Page> pages) {
                listener.onPagesAdded(pages);
            }

            @Override
            public void onPagesUpdated(List<Page> pages) {
                listener.onPagesUpdated(pages);
            }

            @Override
            public void onPagesDeleted(List<Page> pages) {
                listener.onPagesDeleted(pages);
            }
        }, null);
    }

    @Override
    public void loadFolder(Folder2 folder, final AsyncCallback<List<EntityBase>> callback) {
        // The files arrive through this callback; a null callback is allowed, and the result is
        // then dropped.
        fileFolderManager.subscribeFolder(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                if (callback != null) {
                    // The pager shows pages: each file gives its pages, or itself when it has none.
                    List<EntityBase> pages = new ArrayList<>();
                    for (BinderFile file : files) {
                        List<Page> filePages = file.getPages();
                        // A null page list counts as empty, so the file itself goes in its place;
                        // e.g. file A with pages p1, p2 and file B with none give [p1, p2, B].
                        if (filePages != null && !filePages.isEmpty()) {
                            pages.addAll(filePages);
                        } else {
                            pages.add(file);
                        }
                    }
                    callback.onCompleted(pages);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void subscribePages(final SignatureFile signatureFile, final Callback<List<Page>> callback) {
        // Only one pages subscription lives at a time: the earlier listener is unregistered and
        // its page map cleared before the new id is made.
        cancelPagesRequest();
        // A fresh random id ties this request's first response and its later updates to the
        // listener registered below.
        pagesRequestId = UUID.randomUUID().toString();
        client.registerListener(pagesRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // On failure the callback gets the error and no Page is made or cached.
                if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                List<Page> pages = new ArrayList<>();
                for (JsonWrapper item : getPageItems(response)) {
                    // getPage reuses a cached Page for a known id, so the pages handed out here
                    // are the same objects later updates report.
                    pages.add(getPage(signatureFile, item.getString("id")));
                }
                if (callback != null) {
                    callback.onCompleted(pages);
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    // A failed update is dropped and nobody is told.
                    handlePagesUpdate(signatureFile, getPageItems(response));
                }
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(pagesRequestId);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getItemId());
        // Subscribing asks for later changes, which arrive through onUpdate under the same request
        // id.
        req.setSubscribe(true);
        if (localMode) {
            req.setLocal(true);
        }
        // Asks for the file's "pages" list, the same key getPageItems reads from each response.
        req.addParam("property", "pages");
        Log.i(TAG, "subscribePages(), req={}", req);
        client.sendRequest(req);
    }

    /**
     * A missing data object or a missing "pages" list both give an empty list, so callers loop
     * without null checks.
     */
    private static List<JsonWrapper> getPageItems(ApiResponse response) {
        JsonWrapper data = response.getData();
        List<JsonWrapper> items = data == null ? null : data.getList("pages");
        return items == null ? new ArrayList<JsonWrapper>() : items;
    }

    /**
     * Makes and caches a Page the first time an id is seen, with the file's object id and the page
     * id as its item id.
     */
    private Page getPage(SignatureFile file, String id) {
        Page page = signaturePagesById.get(id);
        if (page == null) {
            page = new Page();
            page.setObjectId(file.getObjectId());
            page.setItemId(id);
            signaturePagesById.put(id, page);
        }
        return page;
    }

    /**
     * Sorts each change by its operation into three batches; e.g. ADD p3, UPDATE p1, DELETE p2
     * gives onPagesAdded([p3]), then onPagesUpdated([p1]), then onPagesDeleted([p2]). Updates and
     * deletes of ids not in the map are skipped, and other operations are ignored.
     */
    private void handlePagesUpdate(SignatureFile file, List<JsonWrapper> items) {
        List<Page> added = new ArrayList<>();
        List<Page> updated = new ArrayList<>();
        List<Page> deleted = new ArrayList<>();
        for (JsonWrapper item : items) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            if ("ADD".equals(operation)) {
                // ADD goes through getPage, so a repeated ADD of a known id reports the cached
                // Page again rather than a new one.
                added.add(getPage(file, id));
            } else if ("UPDATE".equals(operation)) {
                Page page = signaturePagesById.get(id);
                if (page != null) {
                    updated.add(page);
                }
            } else if ("DELETE".equals(operation)) {
                // Removing the entry means a later ADD of the same id makes a new Page.
                Page page = signaturePagesById.remove(id);
                if (page != null) {
                    deleted.add(page);
                }
            }
        }
        // Empty batches send no event; with no listener the map still changes.
        if (listener != null) {
            if (!added.isEmpty()) {
                listener.onPagesAdded(added);
            }
            if (!updated.isEmpty()) {
                listener.onPagesUpdated(updated);
            }
            if (!deleted.isEmpty()) {
                listener.onPagesDeleted(deleted);
            }
        }
    }

    private void cancelPagesRequest() {
        if (StringUtils.isNotEmpty(pagesRequestId)) {
            client.unregisterListener(pagesRequestId);
            pagesRequestId = null;
        }
        // Cleared even when no request was live, so each subscription starts with no cached Page.
        signaturePagesById.clear();
    }

    @Override
    public void createTodo(String title, List<String> mentionedUserIds, Callback<TodoItem2> callback) {
        feedService.createTodo(title, null, mentionedUserIds, callback);
    }

    @Override
    public void setLocalMode(boolean local, Callback<Void> callback) {
        // Only requests sent after this call use the new mode; a live pages subscription keeps the
        // mode it was made with. The callback completes at once with null.
        localMode = local;
        fileFolderManager.localMode = local;
        feedService.localMode = local;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void release() {
        // The subscription is ended first, so its listener is unregistered before the helpers are
        // cleared.
        cancelPagesRequest();
        fileFolderManager.clear();
        feedService.cleanup();
        // handlePagesUpdate reads this field, so nulling it stops page events from reaching the
        // old listener.
        listener = null;
    }
}
