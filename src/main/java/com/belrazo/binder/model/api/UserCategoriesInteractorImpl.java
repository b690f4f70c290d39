/*
 * Keeps the current user's board categories in step with the server and sends the requests that
 * create, rename, delete and assign them. subscribeCategories registers a listener under a fresh
 * request id, then sends a subscribed RETRIEVE_LIST for the user's "categories" property. The
 * first answer goes through handleCategoriesResponse to the caller's callback, and later pushes go
 * through handleCategoriesUpdate to the listener set by setListener. Both paths, and
 * createCategory's answer, resolve ids through getCategory, so each id maps to one shared
 * BoardCategory. Rename, delete and assign leave the cache alone.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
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
 * Categories are items of the user object, like the category a user board names in its
 * "category" property. One BoardCategory is kept per id.
 */
public class UserCategoriesInteractorImpl implements UserCategoriesInteractor {
    private static final String TAG = UserCategoriesInteractorImpl.class.getSimpleName();

    private final IsdkClient client = ClientProvider.getInstance();
    /**
     * Insertion-ordered cache shared by the subscription handlers and createCategory. It is never
     * cleared, so the same objects survive cleanup and a later subscription, and entries leave it
     * only through a DELETE push.
     */
    private final Map<String, BoardCategory> categoriesById = new LinkedHashMap<>();
    private UserCategoriesListener listener;
    private String requestId;

    @Override
    public void setListener(UserCategoriesListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribeCategories(final AsyncCallback<List<BoardCategory>> callback) {
        // One subscription at a time; an earlier one is ended first.
        unsubscribe();
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent, so it is in
        // place when the answer for that id arrives.
        client.registerListener(requestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                handleCategoriesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String reqId) {
                handleCategoriesUpdate(response);
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(client.getUserId());
        req.setSubscribe(true);
        req.addParam("property", "categories");
        Log.i(TAG, "subscribeCategories(), req={}", req);
        client.sendRequest(req);
    }

    @Override
    public void createCategory(String name, final AsyncCallback<BoardCategory> callback) {
        ApiRequest req = newUserRequest("USER_CREATE_CATEGORY");
        req.addParam("name", name);
        Log.i(TAG, "createCategory(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    String id = data == null ? null : data.getString("id");
                    // The answer carries only the new id. getCategory returns the cached object,
                    // creating it when the subscription has not yet pushed the ADD, so both paths
                    // share one instance. A success with no id completes with null.
                    BoardCategory category = StringUtils.isEmpty(id) ? null : getCategory(id);
                    if (callback != null) {
                        callback.onCompleted(category);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void renameCategory(BoardCategory category, String name, AsyncCallback<Void> callback) {
        ApiRequest req = newUserRequest("USER_UPDATE_CATEGORY");
        // Only the request is sent; the cached category keeps its state until the subscription
        // pushes an UPDATE for it.
        req.addParam("category_id", category.getItemId());
        req.addParam("name", name);
        send(req, callback);
    }

    @Override
    public void deleteCategory(BoardCategory category, AsyncCallback<Void> callback) {
        ApiRequest req = newUserRequest("USER_DELETE_CATEGORY");
        // The category stays in categoriesById until the subscription pushes a DELETE for its id.
        req.addParam("category_id", category.getItemId());
        send(req, callback);
    }

    @Override
    public void assignCategory(Board binder, BoardCategory category, AsyncCallback<Void> callback) {
        ApiRequest req = newUserRequest("USER_ASSIGN_CATEGORY");
        req.addParam("userboard_id", binder.getItemId());
        if (category != null) {
            req.addParam("category_id", category.getItemId());
        }
        send(req, callback);
    }

    @Override
    public void cleanup() {
        // Drops the listener as well as the subscription, but categoriesById is kept.
        unsubscribe();
        listener = null;
    }

    private void unsubscribe() {
        // Guarded, so repeated calls and calls before any subscription do nothing.
        if (StringUtils.isNotEmpty(requestId)) {
            client.unregisterListener(requestId);
            requestId = null;
        }
    }

    private ApiRequest newUserRequest(String type) {
        ApiRequest req = new ApiRequest(type);
        // Each one-shot request gets its own random id and targets the current user object; none
        // of them sets subscribe.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        return req;
    }

    private void send(ApiRequest req, final AsyncCallback<Void> callback) {
        Log.i(TAG, "send(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (callback == null) {
                    return;
                }
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Get-or-create: a new category gets the current user id as object id and the given id as item
     * id before it is cached.
     */
    private BoardCategory getCategory(String id) {
        BoardCategory category = categoriesById.get(id);
        if (category == null) {
            category = new BoardCategory();
            category.setObjectId(client.getUserId());
            category.setItemId(id);
            categoriesById.put(id, category);
        }
        return category;
    }

    private void handleCategoriesResponse(ApiResponse response, AsyncCallback<List<BoardCategory>> callback) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }
        // A new list per answer, in the server's order. A duplicate id appears twice as the same
        // cached object. Cached categories missing from the answer stay in the map but are not
        // listed.
        List<BoardCategory> categories = new ArrayList<>();
        JsonWrapper data = response.getData();
        // A success with no data or no "categories" list completes with an empty list.
        List<JsonWrapper> items = data == null ? null : data.getList("categories");
        if (items != null) {
            for (JsonWrapper item : items) {
                categories.add(getCategory(item.getString("id")));
            }
        }
        if (callback != null) {
            callback.onCompleted(categories);
        }
    }

    private void handleCategoriesUpdate(ApiResponse response) {
        // Failed pushes and pushes without data are dropped without telling anyone.
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS || response.getData() == null) {
            return;
        }
        List<JsonWrapper> items = response.getData().getList("categories");
        if (items == null) {
            return;
        }
        List<BoardCategory> created = new ArrayList<>();
        List<BoardCategory> updated = new ArrayList<>();
        List<BoardCategory> deleted = new ArrayList<>();
        // ADD always yields a category, whether cached or new; UPDATE and DELETE yield one only
        // for ids already cached, and other operations are skipped. For example, [ADD c1, UPDATE
        // c9 (unknown), DELETE c1] gives created [c1], updated [] and deleted [c1].
        for (JsonWrapper item : items) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            if ("ADD".equals(operation)) {
                created.add(getCategory(id));
            } else if ("UPDATE".equals(operation)) {
                BoardCategory category = categoriesById.get(id);
                if (category != null) {
                    updated.add(category);
                }
            } else if ("DELETE".equals(operation)) {
                // Removing from the cache means a later ADD of the same id builds a new object.
                BoardCategory category = categoriesById.remove(id);
                if (category != null) {
                    deleted.add(category);
                }
            }
        }
        // The cache has already changed even with no listener. The listener hears only non-empty
        // lists, in the order created, updated, deleted.
        if (listener != null) {
            if (!created.isEmpty()) {
                listener.onCategoriesCreated(created);
            }
            if (!updated.isEmpty()) {
                listener.onCategoriesUpdated(updated);
            }
            if (!deleted.isEmpty()) {
                listener.onCategoriesDeleted(deleted);
            }
        }
    }
}
